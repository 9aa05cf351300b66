/*
 * Deletes an entity through the generic delete-item flow. It supplies only the SCHEMA_ITEM and
 * ENTITY tags for the resulting change, plus a readable description.
 */
package com.im.ijcs.impl.ddl.operations.entity;

import com.im.ijcs.api.ddl.dto.ModelChangeDescription;
import com.im.ijcs.impl.ddl.operations.AbstractDeleteDFItemOperation;

/**
 * Operation that deletes an existing {@link EntityInfo}.
 */
public class DeleteEntityOperation extends AbstractDeleteDFItemOperation {

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        // StringBuilder.append(Object) prints "null" for a missing old item or id rather than
        // failing.
        builder.append("Delete entity operation [ID=").append(getOldItemId()).append(" item=").append(getOldItem()).append("]");
        return builder.toString();
    }

    // === Protected =============================================================================================

    @Override
    protected ModelChangeDescription.MetaDataType getMetaDataType() {
        return ModelChangeDescription.MetaDataType.SCHEMA_ITEM;
    }

    @Override
    protected ModelChangeDescription.PhysicalType getPhysicalType() {
        return ModelChangeDescription.PhysicalType.ENTITY;
    }

}
