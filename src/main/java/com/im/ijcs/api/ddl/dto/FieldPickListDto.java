package com.im.ijcs.api.ddl.dto;

/**
 * Names the field whose pick list changed. Travels in changes only and is not persisted.
 */
public final class FieldPickListDto {

    private final String entityId;
    private final String fieldId;

    /**
     * Neither value is checked; null prints as "null" in toString.
     */
    public FieldPickListDto(String entityId, String fieldId) {
        this.entityId = entityId;
        this.fieldId = fieldId;
    }

    @Override
    public String toString() {
        return "FieldPickListDto[entityId=" + entityId + ", fieldId=" + fieldId + "]";
    }
}
