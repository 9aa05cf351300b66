// Stand-in for the outside library type IjcItemInventoryDto: one per-user inventory entry (row of IJC_ITEM_INVENTORY).
package com.chemaxon.ijc.db.dao.schema.api;

/**
 * A per-user entry about one item, such as the persisted sort of a data tree.
 */
public final class IjcItemInventoryDto {

    private final String itemId;
    private final String data;

    IjcItemInventoryDto(String itemId, String data) {
        this.itemId = itemId;
        this.data = data;
    }

    public String getItemId() {
        return itemId;
    }

    public String getData() {
        return data;
    }
}
