// Stand-in for the outside library type ConnectStructureIdMappingDao: DAO over structure-id mappings.
package com.chemaxon.ijc.db.dao.schema.api;

import java.util.List;

/**
 * Structures stored under ids and found by hash.
 */
public interface ConnectStructureIdMappingDao {

    /** Every stored mapping with the hash. */
    List<ConnectStructureIdMappingDto> getMatchingStructures(String structureHash);

    void addStructure(ConnectStructureIdMappingDto structure);

    /** The mapping with the id; null when there is none. */
    ConnectStructureIdMappingDto getStructureById(String id);
}
