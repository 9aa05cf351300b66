// Stand-in for the outside library's JDBC implementation of ConnectCustomItemsDao, over IJC_CONNECT_CUSTOM_ITEMS.
package com.chemaxon.ijc.db.dao.schema.api;

import static com.chemaxon.ijc.db.dao.schema.api.MetaTables.CONNECT_ITEMS;

import java.util.List;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Client custom items, one row per id, found by (user, type).
 */
final class JdbcConnectCustomItemsDao implements ConnectCustomItemsDao {

    private final JdbcTemplate template;

    JdbcConnectCustomItemsDao(JdbcTemplate template) {
        this.template = template;
    }

    @Override
    public void addCustomItem(ConnectCustomItemDto item) {
        MetaTables.ready(template).update("INSERT INTO " + CONNECT_ITEMS + " (ID, USERNAME, ITEM_TYPE, DATA)"
                + " VALUES (?, ?, ?, ?)", item.getId(), item.getUsername(), item.getType(), item.getData());
    }

    @Override
    public ConnectCustomItemDto getCustomItem(String ownerName, String type) {
        List<ConnectCustomItemDto> found = MetaTables.ready(template).query("SELECT ID, USERNAME, ITEM_TYPE, DATA FROM "
                + CONNECT_ITEMS + " WHERE USERNAME = ? AND ITEM_TYPE = ? ORDER BY SEQ",
                (rs, i) -> new ConnectCustomItemDto(rs.getString("ID"), rs.getString("USERNAME"),
                        rs.getString("ITEM_TYPE"), rs.getString("DATA")), ownerName, type);
        return found.isEmpty() ? null : found.get(0);
    }

    @Override
    public void updateCustomItem(ConnectCustomItemDto item) {
        MetaTables.ready(template).update("UPDATE " + CONNECT_ITEMS + " SET USERNAME = ?, ITEM_TYPE = ?, DATA = ?"
                + " WHERE ID = ?", item.getUsername(), item.getType(), item.getData(), item.getId());
    }
}
