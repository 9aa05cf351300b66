// Stand-in for the outside library's JDBC implementation of IjcCustomItemsDao, over IJC_CUSTOM_ITEMS and IJC_ITEM_SHARING_ROLES.
package com.chemaxon.ijc.db.dao.schema.api;

import static com.chemaxon.ijc.db.dao.schema.api.MetaTables.CUSTOM_ITEMS;
import static com.chemaxon.ijc.db.dao.schema.api.MetaTables.SHARING_ROLES;

import com.im.commons.sharing.DFSharing;
import com.im.commons.sharing.SharingPrivilege;
import com.im.ijcs.api.ddl.dto.AbstractItemInfo;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowCallbackHandler;
import org.springframework.security.core.GrantedAuthority;

/**
 * Custom items, one row per (schema id, item id). A user sees the items they own and the
 * {@link DFSharing#SHARED shared} ones; a shared item with rows in IJC_ITEM_SHARING_ROLES is
 * shared only with those roles, one without such rows with everyone. Sharing grants reading.
 */
final class JdbcIjcCustomItemsDao implements IjcCustomItemsDao {

    private static final String HEAD = "SCHEMA_ID, PARENT_ID, ITEM_ID, NAME, DESCRIPTION, GENERIC_TYPE, IMPL_TYPE,"
            + " ITEM_SIZE, OWNER, SHARING, CREATED_ON, CREATED_BY, CHANGED_ON, CHANGED_BY";

    private final JdbcTemplate template;

    JdbcIjcCustomItemsDao(JdbcTemplate template) {
        this.template = template;
    }

    private JdbcTemplate jdbc() {
        return MetaTables.ready(template);
    }

    private static IjcCustomItemsDto toDto(ResultSet rs, boolean withData) throws SQLException {
        return new IjcCustomItemsDto(rs.getString("SCHEMA_ID"), rs.getString("PARENT_ID"), rs.getString("ITEM_ID"),
                rs.getString("NAME"), rs.getString("DESCRIPTION"), rs.getString("GENERIC_TYPE"),
                rs.getString("IMPL_TYPE"), rs.getInt("ITEM_SIZE"), withData ? rs.getString("CONTENTS") : null,
                rs.getString("OWNER"), rs.getInt("SHARING"), rs.getTimestamp("CREATED_ON"),
                rs.getString("CREATED_BY"), rs.getTimestamp("CHANGED_ON"), rs.getString("CHANGED_BY"));
    }

    @Override
    public Map<String, List<IjcCustomItemsDto>> getCustomItems(String schemaId, String username, String genericType,
            List<? extends GrantedAuthority> roles, SharingPrivilege privilege) {
        return visibleItems(schemaId, username, genericType, roles, true);
    }

    @Override
    public Map<String, List<IjcCustomItemsDto>> getCustomItemsNoData(String schemaId, String username,
            String genericType, List<? extends GrantedAuthority> roles, SharingPrivilege privilege) {
        return visibleItems(schemaId, username, genericType, roles, false);
    }

    private Map<String, List<IjcCustomItemsDto>> visibleItems(String schemaId, String username, String genericType,
            List<? extends GrantedAuthority> roles, boolean withData) {
        List<Object> args = new ArrayList<>(List.of(schemaId, genericType, username, DFSharing.SHARED.getCode()));
        StringBuilder sql = new StringBuilder("SELECT ").append(HEAD).append(withData ? ", CONTENTS" : "")
                .append(" FROM ").append(CUSTOM_ITEMS).append(" c WHERE SCHEMA_ID = ? AND GENERIC_TYPE = ?")
                .append(" AND (OWNER = ? OR SHARING = ? AND (NOT EXISTS (SELECT 1 FROM ").append(SHARING_ROLES)
                .append(" r WHERE r.SCHEMA_ID = c.SCHEMA_ID AND r.ITEM_ID = c.ITEM_ID)");
        if (roles != null && !roles.isEmpty()) {
            sql.append(" OR EXISTS (SELECT 1 FROM ").append(SHARING_ROLES)
                    .append(" r WHERE r.SCHEMA_ID = c.SCHEMA_ID AND r.ITEM_ID = c.ITEM_ID AND r.ROLE_NAME IN (")
                    .append(MetaTables.marks(roles.size())).append("))");
            for (GrantedAuthority role : roles) {
                args.add(role.getAuthority());
            }
        }
        sql.append(")) ORDER BY SEQ");
        Map<String, List<IjcCustomItemsDto>> byParent = new LinkedHashMap<>();
        jdbc().query(sql.toString(), (RowCallbackHandler) rs -> byParent
                .computeIfAbsent(rs.getString("PARENT_ID"), k -> new ArrayList<>()).add(toDto(rs, withData)),
                args.toArray());
        return byParent;
    }

    @Override
    public IjcCustomItemsDto getFullCustomItem(AbstractItemInfo item) {
        List<IjcCustomItemsDto> found = jdbc().query("SELECT " + HEAD + ", CONTENTS FROM " + CUSTOM_ITEMS
                + " WHERE SCHEMA_ID = ? AND ITEM_ID = ?", (rs, i) -> toDto(rs, true), item.getSchemaId(), item.getId());
        return found.isEmpty() ? null : found.get(0);
    }

    @Override
    public DFSharing getSharing(String schemaId, String itemId) {
        List<Integer> codes = jdbc().queryForList("SELECT SHARING FROM " + CUSTOM_ITEMS
                + " WHERE SCHEMA_ID = ? AND ITEM_ID = ?", Integer.class, schemaId, itemId);
        if (codes.isEmpty() || codes.get(0) == null) {
            return null;
        }
        List<String> roles = jdbc().queryForList("SELECT ROLE_NAME FROM " + SHARING_ROLES
                + " WHERE SCHEMA_ID = ? AND ITEM_ID = ?", String.class, schemaId, itemId);
        DFSharing sharing = DFSharing.fromCode(codes.get(0));
        return sharing == DFSharing.SHARED ? DFSharing.withRoles(roles) : sharing;
    }

    /** Writes the code and replaces the item's role rows with the roles of the sharing. */
    @Override
    public void setSharing(String schemaId, String itemId, DFSharing sharing) {
        JdbcTemplate jdbc = jdbc();
        jdbc.update("UPDATE " + CUSTOM_ITEMS + " SET SHARING = ? WHERE SCHEMA_ID = ? AND ITEM_ID = ?",
                sharing.getCode(), schemaId, itemId);
        jdbc.update("DELETE FROM " + SHARING_ROLES + " WHERE SCHEMA_ID = ? AND ITEM_ID = ?", schemaId, itemId);
        for (String role : sharing.getRoles()) {
            jdbc.update("INSERT INTO " + SHARING_ROLES + " (SCHEMA_ID, ITEM_ID, ROLE_NAME) VALUES (?, ?, ?)",
                    schemaId, itemId, role);
        }
    }

    @Override
    public void addCustomItem(IjcCustomItemsDto item) {
        Timestamp now = new Timestamp(System.currentTimeMillis());
        jdbc().update("INSERT INTO " + CUSTOM_ITEMS + " (" + HEAD + ", CONTENTS)"
                + " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
                item.getSchemaId(), item.getParentId(), item.getId(), item.getName().orNull(),
                item.getDescription().orNull(), item.getGenericType(), item.getImplType(), item.getSize(),
                item.getOwnerName(), item.getSharing(), now, item.getOwnerName(), now, item.getOwnerName(),
                item.getContents().orNull());
    }

    @Override
    public void updateCustomItem(String invokerUsername, IjcCustomItemsDto item) {
        jdbc().update("UPDATE " + CUSTOM_ITEMS + " SET PARENT_ID = ?, NAME = ?, DESCRIPTION = ?, GENERIC_TYPE = ?,"
                + " IMPL_TYPE = ?, CONTENTS = ?, OWNER = ?, CHANGED_ON = ?, CHANGED_BY = ?"
                + " WHERE SCHEMA_ID = ? AND ITEM_ID = ?",
                item.getParentId(), item.getName().orNull(), item.getDescription().orNull(), item.getGenericType(),
                item.getImplType(), item.getContents().orNull(), item.getOwnerName(),
                new Timestamp(System.currentTimeMillis()), invokerUsername, item.getSchemaId(), item.getId());
    }

    @Override
    public void deleteCustomItem(String schemaId, String itemId) {
        JdbcTemplate jdbc = jdbc();
        jdbc.update("DELETE FROM " + SHARING_ROLES + " WHERE SCHEMA_ID = ? AND ITEM_ID = ?", schemaId, itemId);
        jdbc.update("DELETE FROM " + CUSTOM_ITEMS + " WHERE SCHEMA_ID = ? AND ITEM_ID = ?", schemaId, itemId);
    }
}
