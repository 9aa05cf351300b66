// Stand-in for the outside library type ConnectCustomItemsDao: DAO over the custom items of connected clients.
package com.chemaxon.ijc.db.dao.schema.api;

/**
 * A client's custom items, one per (user, type).
 */
public interface ConnectCustomItemsDao {

    void addCustomItem(ConnectCustomItemDto item);

    /** The user's item of the type; null when there is none. */
    ConnectCustomItemDto getCustomItem(String ownerName, String type);

    void updateCustomItem(ConnectCustomItemDto item);
}
