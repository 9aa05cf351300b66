package com.im.ijcs.api.ddl.dto;

/**
 * An edge of a data tree: an entity reached through a relationship. Travels in changes only and is
 * not persisted.
 */
public final class EdgeDto {

    private final String entityId;
    private final String relationshipId;

    /**
     * Neither value is checked; null prints as "null" in toString.
     */
    public EdgeDto(String entityId, String relationshipId) {
        this.entityId = entityId;
        this.relationshipId = relationshipId;
    }

    @Override
    public String toString() {
        return "EdgeDto[entityId=" + entityId + ", relationshipId=" + relationshipId + "]";
    }
}
