package com.im.ijcs.api.ddl.dto;

/**
 * An item stored as XML in the schema items table (schema, entities, fields, relationships, data
 * trees); the XML is read back with {@link InfoUtils#unmarshall(String, Class)}. User items are
 * {@link ItemPersistentInfo} but not schema items, so the DDL service routes them to the custom-items
 * persister.
 */
public interface SchemaItemPersistentInfo extends ItemPersistentInfo {

    /** The item serialised as XML. */
    String getAsXml();

    /** The generic type under which the item is stored ("SCHEMA", "ENTITY", "FIELD", ...). */
    String getGenericType();

    /**
     * The implementation type stored with the item. RelationshipInfo maps its v1 value to v2 on
     * construction.
     */
    String getImplType();
}
