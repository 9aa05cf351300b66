/*
 * Adapts the generic item deletion to views by supplying VIEW as both the metadata and physical
 * type of the resulting change. The deletion itself is inherited.
 */
package com.im.ijcs.impl.ddl.operations.view;

import com.im.ijcs.api.ddl.dto.ModelChangeDescription;
import com.im.ijcs.impl.ddl.operations.AbstractDeleteDFItemOperation;

/**
 * Operation for deleting view.
 */
public class DeleteViewOperation extends AbstractDeleteDFItemOperation {

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        // toString reads the old item's name, so it needs the old item to be set when it is
        // called.
        builder.append("Delete view operation [ID=").append(getOldItemId())
                .append(" name=").append(getOldItem().getName())
                .append("]");
        return builder.toString();
    }

    @Override
    protected ModelChangeDescription.MetaDataType getMetaDataType() {
        return ModelChangeDescription.MetaDataType.VIEW;
    }

    @Override
    protected ModelChangeDescription.PhysicalType getPhysicalType() {
        return ModelChangeDescription.PhysicalType.VIEW;
    }
}
