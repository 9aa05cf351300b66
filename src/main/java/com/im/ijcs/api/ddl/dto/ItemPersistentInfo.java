package com.im.ijcs.api.ddl.dto;

/**
 * An item of the model that is stored in the metadata tables: the schema items (see
 * {@link SchemaItemPersistentInfo}) and the user items (views, lists, queries, scripts, ...).
 */
public interface ItemPersistentInfo {

    /**
     * UserItemInfo declares the same two methods but does not extend this interface.
     */
    String getId();

    String getName();
}
