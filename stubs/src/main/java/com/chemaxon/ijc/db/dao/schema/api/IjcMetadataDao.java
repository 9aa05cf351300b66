// Stand-in for the outside library type IjcMetadataDao: DAO over the schema items of the metadata tables.
package com.chemaxon.ijc.db.dao.schema.api;

import com.im.commons.Pair;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Schema items (schema, entities, fields, relationships, data trees), their order and the
 * metadata tables themselves.
 */
public interface IjcMetadataDao {

    /** Stores a new item, placed last among its parent's items. */
    void addIJCSchemaItem(String schemaId, String parentId, String itemId, String genericType, String implType,
            String config);

    /** Overwrites the stored item. */
    void updateIJCSchemaItem(String schemaId, String parentId, String itemId, String genericType, String implType,
            String xml);

    /** Deletes the item and returns the number of rows deleted, 0 when there was none. */
    int deleteIJCSchemaItem(String schemaId, String parentId, String itemId);

    /** Sets the order index of each given item under the parent. */
    void updateIJCItemsOrder(String schemaId, String parentId, List<Pair<String, Integer>> itemIdToNewIndex);

    /** The items of a schema by generic type, every generic type the service reads being present. */
    Map<String, List<IjcSchemaDto>> getAllIJCSchemaItems(String schemaId);

    /** The schema item of every stored schema, by schema id. */
    Map<String, IjcSchemaDto> getAllSchemas();

    /** Restriction type (e.g. VISIBILITY) to item id to role names; never null. */
    Map<String, Map<String, Set<String>>> getRestrictionsForSchemaItems(String schemaId);

    /** Drops every metadata table. */
    void dropDatabaseArtifacts();
}
