package com.im.ijcs.api.ddl.dto;

/**
 * A structure with its id and the hash it is looked up by.
 */
public final class StructureIdMappingInfo {

    private final String id;
    private final String structure;
    private final String structureHash;

    /**
     * Kept as given; nothing checks that the hash belongs to the structure.
     */
    public StructureIdMappingInfo(String id, String structure, String structureHash) {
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
