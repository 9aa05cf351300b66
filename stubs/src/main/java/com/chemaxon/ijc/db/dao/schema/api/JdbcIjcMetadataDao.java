// Stand-in for the outside library's JDBC implementation of IjcMetadataDao, over IJC_SCHEMA and IJC_ITEM_RESTRICTIONS.
package com.chemaxon.ijc.db.dao.schema.api;

import static com.chemaxon.ijc.db.dao.schema.api.MetaTables.RESTRICTIONS;
import static com.chemaxon.ijc.db.dao.schema.api.MetaTables.SCHEMA_ITEMS;

import com.google.common.collect.ImmutableList;
import com.im.commons.Pair;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowCallbackHandler;

/**
 * Schema items, one row per (schema id, item id), ordered within their parent.
 */
final class JdbcIjcMetadataDao implements IjcMetadataDao {

    /** Generic types always present in {@link #getAllIJCSchemaItems}. */
    private static final List<String> GENERIC_TYPES = ImmutableList.of("SCHEMA", "ENTITY", "FIELD", "RELATIONSHIP",
            "DATATREE");
    private static final String COLUMNS = "SCHEMA_ID, PARENT_ID, ITEM_ID, GENERIC_TYPE, IMPL_TYPE, DATA";

    private final JdbcTemplate template;

    JdbcIjcMetadataDao(JdbcTemplate template) {
        this.template = template;
    }

    private JdbcTemplate jdbc() {
        return MetaTables.ready(template);
    }

    private static IjcSchemaDto toDto(ResultSet rs) throws SQLException {
        return new IjcSchemaDto(rs.getString("SCHEMA_ID"), rs.getString("PARENT_ID"), rs.getString("ITEM_ID"),
                rs.getString("GENERIC_TYPE"), rs.getString("IMPL_TYPE"), rs.getString("DATA"));
    }

    @Override
    public void addIJCSchemaItem(String schemaId, String parentId, String itemId, String genericType,
            String implType, String config) {
        JdbcTemplate jdbc = jdbc();
        Integer order = parentId == null
                ? jdbc.queryForObject("SELECT COALESCE(MAX(ITEM_ORDER) + 1, 0) FROM " + SCHEMA_ITEMS
                        + " WHERE SCHEMA_ID = ? AND PARENT_ID IS NULL", Integer.class, schemaId)
                : jdbc.queryForObject("SELECT COALESCE(MAX(ITEM_ORDER) + 1, 0) FROM " + SCHEMA_ITEMS
                        + " WHERE SCHEMA_ID = ? AND PARENT_ID = ?", Integer.class, schemaId, parentId);
        jdbc.update("INSERT INTO " + SCHEMA_ITEMS + " (" + COLUMNS + ", ITEM_ORDER) VALUES (?, ?, ?, ?, ?, ?, ?)",
                schemaId, parentId, itemId, genericType, implType, config, order);
    }

    @Override
    public void updateIJCSchemaItem(String schemaId, String parentId, String itemId, String genericType,
            String implType, String xml) {
        jdbc().update("UPDATE " + SCHEMA_ITEMS + " SET PARENT_ID = ?, GENERIC_TYPE = ?, IMPL_TYPE = ?, DATA = ?"
                + " WHERE SCHEMA_ID = ? AND ITEM_ID = ?", parentId, genericType, implType, xml, schemaId, itemId);
    }

    @Override
    public int deleteIJCSchemaItem(String schemaId, String parentId, String itemId) {
        return jdbc().update("DELETE FROM " + SCHEMA_ITEMS + " WHERE SCHEMA_ID = ? AND ITEM_ID = ?",
                schemaId, itemId);
    }

    @Override
    public void updateIJCItemsOrder(String schemaId, String parentId, List<Pair<String, Integer>> itemIdToNewIndex) {
        List<Object[]> args = new ArrayList<>();
        for (Pair<String, Integer> p : itemIdToNewIndex) {
            args.add(new Object[]{p.second, schemaId, parentId, p.first});
        }
        if (!args.isEmpty()) {
            jdbc().batchUpdate("UPDATE " + SCHEMA_ITEMS + " SET ITEM_ORDER = ?"
                    + " WHERE SCHEMA_ID = ? AND PARENT_ID = ? AND ITEM_ID = ?", args);
        }
    }

    @Override
    public Map<String, List<IjcSchemaDto>> getAllIJCSchemaItems(String schemaId) {
        Map<String, List<IjcSchemaDto>> byType = new LinkedHashMap<>();
        for (String type : GENERIC_TYPES) {
            byType.put(type, new ArrayList<>());
        }
        jdbc().query("SELECT " + COLUMNS + " FROM " + SCHEMA_ITEMS + " WHERE SCHEMA_ID = ? ORDER BY ITEM_ORDER, SEQ",
                (RowCallbackHandler) rs -> byType.computeIfAbsent(rs.getString("GENERIC_TYPE"),
                        k -> new ArrayList<>()).add(toDto(rs)), schemaId);
        return byType;
    }

    @Override
    public Map<String, IjcSchemaDto> getAllSchemas() {
        Map<String, IjcSchemaDto> schemas = new LinkedHashMap<>();
        jdbc().query("SELECT " + COLUMNS + " FROM " + SCHEMA_ITEMS + " WHERE GENERIC_TYPE = ? ORDER BY SEQ",
                (RowCallbackHandler) rs -> schemas.put(rs.getString("SCHEMA_ID"), toDto(rs)), "SCHEMA");
        return schemas;
    }

    @Override
    public Map<String, Map<String, Set<String>>> getRestrictionsForSchemaItems(String schemaId) {
        Map<String, Map<String, Set<String>>> restrictions = new LinkedHashMap<>();
        restrictions.put("VISIBILITY", new LinkedHashMap<>());
        jdbc().query("SELECT RESTRICTION_TYPE, ITEM_ID, ROLE_NAME FROM " + RESTRICTIONS + " WHERE SCHEMA_ID = ?",
                (RowCallbackHandler) rs -> restrictions
                        .computeIfAbsent(rs.getString("RESTRICTION_TYPE"), k -> new LinkedHashMap<>())
                        .computeIfAbsent(rs.getString("ITEM_ID"), k -> new LinkedHashSet<>())
                        .add(rs.getString("ROLE_NAME")), schemaId);
        return restrictions;
    }

    @Override
    public void dropDatabaseArtifacts() {
        MetaTables.dropAll(template);
    }
}
