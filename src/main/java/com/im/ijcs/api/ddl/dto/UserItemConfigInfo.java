package com.im.ijcs.api.ddl.dto;

/**
 * A user item with its stored contents, as the custom-items persister writes it.
 */
public interface UserItemConfigInfo extends UserItemInfo {

    /** The stored contents of the item; null for an item read without them ({@link ViewInfo}). */
    String getConfig();

    /** The size stored with the item (-1 where no size applies). */
    int getSize();
}
