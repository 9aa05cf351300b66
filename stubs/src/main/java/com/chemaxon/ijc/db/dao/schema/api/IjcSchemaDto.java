// Stand-in for the outside library type IjcSchemaDto: one stored schema item (row of IJC_SCHEMA).
package com.chemaxon.ijc.db.dao.schema.api;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One schema item: its schema, parent, ids, types and XML data.
 */
public final class IjcSchemaDto {

    private final String schemaId;
    private final String parentId;
    private final String itemId;
    private final String genericType;
    private final String implType;
    private final String data;

    IjcSchemaDto(String schemaId, String parentId, String itemId, String genericType, String implType, String data) {
        this.schemaId = schemaId;
        this.parentId = parentId;
        this.itemId = itemId;
        this.genericType = genericType;
        this.implType = implType;
        this.data = data;
    }

    /** Groups the items by parent id, keeping their order; a null list gives an empty map. */
    public static Map<String, List<IjcSchemaDto>> createMapByParentId(List<IjcSchemaDto> items) {
        Map<String, List<IjcSchemaDto>> map = new LinkedHashMap<>();
        if (items != null) {
            for (IjcSchemaDto item : items) {
                map.computeIfAbsent(item.getParentId(), k -> new ArrayList<>()).add(item);
            }
        }
        return map;
    }

    public String getParentId() {
        return parentId;
    }

    public String getItemId() {
        return itemId;
    }

    public String getImplType() {
        return implType;
    }

    /** The item XML. */
    public String getData() {
        return data;
    }
}
