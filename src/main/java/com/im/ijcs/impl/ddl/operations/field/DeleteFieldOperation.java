/*
 * Deletes a schema field by having the base delete operation report SCHEMA_ITEM metadata with
 * physical type FIELD; the deletion steps come from the base class.
 */
package com.im.ijcs.impl.ddl.operations.field;

import com.im.ijcs.api.ddl.dto.ModelChangeDescription;
import com.im.ijcs.impl.ddl.operations.AbstractDeleteDFItemOperation;

public class DeleteFieldOperation extends AbstractDeleteDFItemOperation {


    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        // The label names both the old item's id and the old item itself.
        builder.append("Delete field operation [ID=")
                .append(getOldItemId())
                .append(" item=")
                .append(getOldItem())
                .append("]");
        return builder.toString();
    }

    @Override
    protected ModelChangeDescription.MetaDataType getMetaDataType() {
        return ModelChangeDescription.MetaDataType.SCHEMA_ITEM;
    }

    @Override
    protected ModelChangeDescription.PhysicalType getPhysicalType() {
        return ModelChangeDescription.PhysicalType.FIELD;
    }
}
