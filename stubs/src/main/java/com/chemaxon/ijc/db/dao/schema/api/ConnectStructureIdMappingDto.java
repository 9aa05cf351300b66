// Stand-in for the outside library type ConnectStructureIdMappingDto: one structure-id mapping (row of IJC_CONNECT_STRUCTURE_IDS).
package com.chemaxon.ijc.db.dao.schema.api;

/**
 * A structure, its id and its hash.
 */
public final class ConnectStructureIdMappingDto {

    private final String id;
    private final String structure;
    private final String structureHash;

    public ConnectStructureIdMappingDto(String id, String structure, String structureHash) {
        this.id = id;
        this.structure = structure;
        this.structureHash = structureHash;
    }

    public String getId() {
        return id;
    }

    public String getStructure() {
        return structure;
    }

    public String getStructureHash() {
        return structureHash;
    }
}
