// Stand-in for the outside library type IjcItemInventoryDao: DAO over the per-user item inventory.
package com.chemaxon.ijc.db.dao.schema.api;

import java.util.List;

/**
 * Per-user entries about items, such as persisted data tree sorts.
 */
public interface IjcItemInventoryDao {

    /** The user's entries of the inventory type in the schema. */
    List<? extends IjcItemInventoryDto> getUserInventoryForUser(String schemaId, String username,
            String inventoryType);
}
