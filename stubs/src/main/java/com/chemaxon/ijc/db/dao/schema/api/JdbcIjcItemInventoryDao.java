// Stand-in for the outside library's JDBC implementation of IjcItemInventoryDao, over IJC_ITEM_INVENTORY.
package com.chemaxon.ijc.db.dao.schema.api;

import static com.chemaxon.ijc.db.dao.schema.api.MetaTables.INVENTORY;

import java.util.List;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Per-user inventory, one row per (schema id, item id, user, inventory type).
 */
final class JdbcIjcItemInventoryDao implements IjcItemInventoryDao {

    private final JdbcTemplate template;

    JdbcIjcItemInventoryDao(JdbcTemplate template) {
        this.template = template;
    }

    @Override
    public List<IjcItemInventoryDto> getUserInventoryForUser(String schemaId, String username, String inventoryType) {
        return MetaTables.ready(template).query("SELECT ITEM_ID, DATA FROM " + INVENTORY
                + " WHERE SCHEMA_ID = ? AND USERNAME = ? AND INVENTORY_TYPE = ? ORDER BY ITEM_ID",
                (rs, i) -> new IjcItemInventoryDto(rs.getString("ITEM_ID"), rs.getString("DATA")),
                schemaId, username, inventoryType);
    }
}
