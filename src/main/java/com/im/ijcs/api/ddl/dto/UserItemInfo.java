package com.im.ijcs.api.ddl.dto;

/**
 * A user item of a schema (view, list, query, script, python script, export template), stored
 * through the custom-items persister.
 */
public interface UserItemInfo {

    /**
     * Not an ItemPersistentInfo, although both interfaces declare getId and getName.
     */
    String getId();

    String getName();

    String getDescription();

    String getImplType();

    /** The fixed generic type of the item kind, as stored in the custom-items rows. */
    String getGenericType();

    String getOwner();

    /** The sharing code (see DFSharing). */
    int getSharing();
}
