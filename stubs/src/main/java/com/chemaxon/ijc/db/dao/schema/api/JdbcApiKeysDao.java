// Stand-in for the outside library's JDBC implementation of ApiKeysDao, over IJC_API_KEYS and IJC_API_KEY_ROLES.
package com.chemaxon.ijc.db.dao.schema.api;

import static com.chemaxon.ijc.db.dao.schema.api.MetaTables.API_KEYS;
import static com.chemaxon.ijc.db.dao.schema.api.MetaTables.API_KEY_ROLES;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowCallbackHandler;

/**
 * API keys, one row per id, with their roles in a second table.
 */
final class JdbcApiKeysDao implements ApiKeysDao {

    private final JdbcTemplate template;

    JdbcApiKeysDao(JdbcTemplate template) {
        this.template = template;
    }

    private static Timestamp ts(Date d) {
        return d == null ? null : new Timestamp(d.getTime());
    }

    @Override
    public List<ApiKeyDto> getApiKeys(String schemaId) {
        JdbcTemplate jdbc = MetaTables.ready(template);
        Map<String, Set<String>> roles = new LinkedHashMap<>();
        jdbc.query("SELECT r.KEY_ID, r.ROLE_NAME FROM " + API_KEY_ROLES + " r JOIN " + API_KEYS
                + " k ON k.ID = r.KEY_ID WHERE k.SCHEMA_ID = ?", (RowCallbackHandler) rs -> roles
                .computeIfAbsent(rs.getString("KEY_ID"), k -> new LinkedHashSet<>()).add(rs.getString("ROLE_NAME")),
                schemaId);
        return jdbc.query("SELECT ID, SCHEMA_ID, USERNAME, KEY_VALUE, CREATED_ON, LAST_USED_ON, EXPIRES_ON,"
                + " KEY_COMMENT FROM " + API_KEYS + " WHERE SCHEMA_ID = ? ORDER BY SEQ",
                (rs, i) -> new ApiKeyDto(rs.getString("ID"), rs.getString("SCHEMA_ID"), rs.getString("USERNAME"),
                        rs.getString("KEY_VALUE"), rs.getTimestamp("CREATED_ON"), rs.getTimestamp("LAST_USED_ON"),
                        rs.getTimestamp("EXPIRES_ON"), rs.getString("KEY_COMMENT"), roles.get(rs.getString("ID"))),
                schemaId);
    }

    @Override
    public void addApiKey(ApiKeyDto key) {
        JdbcTemplate jdbc = MetaTables.ready(template);
        jdbc.update("INSERT INTO " + API_KEYS + " (ID, SCHEMA_ID, USERNAME, KEY_VALUE, CREATED_ON, LAST_USED_ON,"
                + " EXPIRES_ON, KEY_COMMENT) VALUES (?, ?, ?, ?, ?, ?, ?, ?)", key.getId(), key.getSchemaId(),
                key.getUserName(), key.getValue(), ts(key.getCreatedOn()), ts(key.getLastUsedOn()),
                ts(key.getExpiresOn()), key.getComment());
        insertRoles(jdbc, key);
    }

    @Override
    public void updateApiKey(ApiKeyDto key) {
        JdbcTemplate jdbc = MetaTables.ready(template);
        jdbc.update("UPDATE " + API_KEYS + " SET SCHEMA_ID = ?, USERNAME = ?, KEY_VALUE = ?, CREATED_ON = ?,"
                + " LAST_USED_ON = ?, EXPIRES_ON = ?, KEY_COMMENT = ? WHERE ID = ?", key.getSchemaId(),
                key.getUserName(), key.getValue(), ts(key.getCreatedOn()), ts(key.getLastUsedOn()),
                ts(key.getExpiresOn()), key.getComment(), key.getId());
        jdbc.update("DELETE FROM " + API_KEY_ROLES + " WHERE KEY_ID = ?", key.getId());
        insertRoles(jdbc, key);
    }

    private static void insertRoles(JdbcTemplate jdbc, ApiKeyDto key) {
        List<Object[]> args = new ArrayList<>();
        for (String role : key.getRoles()) {
            args.add(new Object[]{key.getId(), role});
        }
        if (!args.isEmpty()) {
            jdbc.batchUpdate("INSERT INTO " + API_KEY_ROLES + " (KEY_ID, ROLE_NAME) VALUES (?, ?)", args);
        }
    }

    @Override
    public void deleteApiKey(String id) {
        JdbcTemplate jdbc = MetaTables.ready(template);
        jdbc.update("DELETE FROM " + API_KEY_ROLES + " WHERE KEY_ID = ?", id);
        jdbc.update("DELETE FROM " + API_KEYS + " WHERE ID = ?", id);
    }
}
