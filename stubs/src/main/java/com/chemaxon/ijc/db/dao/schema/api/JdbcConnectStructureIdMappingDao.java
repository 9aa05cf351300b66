// Stand-in for the outside library's JDBC implementation of ConnectStructureIdMappingDao, over IJC_CONNECT_STRUCTURE_IDS.
package com.chemaxon.ijc.db.dao.schema.api;

import static com.chemaxon.ijc.db.dao.schema.api.MetaTables.STRUCTURE_IDS;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Structures stored under ids, one row per id.
 */
final class JdbcConnectStructureIdMappingDao implements ConnectStructureIdMappingDao {

    private static final String SELECT = "SELECT ID, STRUCTURE, STRUCTURE_HASH FROM " + STRUCTURE_IDS;

    private final JdbcTemplate template;

    JdbcConnectStructureIdMappingDao(JdbcTemplate template) {
        this.template = template;
    }

    private static ConnectStructureIdMappingDto toDto(ResultSet rs, int row) throws SQLException {
        return new ConnectStructureIdMappingDto(rs.getString("ID"), rs.getString("STRUCTURE"),
                rs.getString("STRUCTURE_HASH"));
    }

    @Override
    public List<ConnectStructureIdMappingDto> getMatchingStructures(String structureHash) {
        return MetaTables.ready(template).query(SELECT + " WHERE STRUCTURE_HASH = ? ORDER BY SEQ",
                JdbcConnectStructureIdMappingDao::toDto, structureHash);
    }

    @Override
    public void addStructure(ConnectStructureIdMappingDto structure) {
        MetaTables.ready(template).update("INSERT INTO " + STRUCTURE_IDS + " (ID, STRUCTURE, STRUCTURE_HASH)"
                + " VALUES (?, ?, ?)", structure.getId(), structure.getStructure(), structure.getStructureHash());
    }

    @Override
    public ConnectStructureIdMappingDto getStructureById(String id) {
        List<ConnectStructureIdMappingDto> found = MetaTables.ready(template).query(SELECT + " WHERE ID = ?",
                JdbcConnectStructureIdMappingDao::toDto, id);
        return found.isEmpty() ? null : found.get(0);
    }
}
