// Stand-in for the outside library type ConnectCustomItemDto: one custom item of a connected client (row of IJC_CONNECT_CUSTOM_ITEMS).
package com.chemaxon.ijc.db.dao.schema.api;

/**
 * A client's custom item: id, owner, type and data.
 */
public final class ConnectCustomItemDto {

    private final String id;
    private final String username;
    private final String type;
    private final String data;

    public ConnectCustomItemDto(String id, String username, String type, String data) {
        this.id = id;
        this.username = username;
        this.type = type;
        this.data = data;
    }

    public String getId() {
        return id;
    }

    public String getUsername() {
        return username;
    }

    public String getType() {
        return type;
    }

    public String getData() {
        return data;
    }
}
