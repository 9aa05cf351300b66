/*
 * Holds a user's custom item as four strings, each set once in the constructor without null checks
 * and returned unchanged by its getter.
 */
package com.im.ijcs.api.ddl.dto;

/**
 * A custom item of a user, stored by (username, type).
 */
public final class ConnectCustomItemInfo {

    private final String id;
    private final String username;
    private final String type;
    /**
     * Kept as an opaque string; nothing here parses or validates it.
     */
    private final String data;

    public ConnectCustomItemInfo(String id, String username, String type, String data) {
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
