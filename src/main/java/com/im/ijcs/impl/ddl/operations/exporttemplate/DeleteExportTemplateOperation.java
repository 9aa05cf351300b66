/*
 * Deletes an export template by giving the base delete operation EXPORT_TEMPLATE as its metadata
 * and physical type; toString shows the old item's id and the item itself.
 */
package com.im.ijcs.impl.ddl.operations.exporttemplate;

import com.im.ijcs.api.ddl.dto.ModelChangeDescription;
import com.im.ijcs.impl.ddl.operations.AbstractDeleteDFItemOperation;

public class DeleteExportTemplateOperation extends AbstractDeleteDFItemOperation {


    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("Delete export template operation [ID=")
                .append(getOldItemId())
                .append(" item=")
                .append(getOldItem())
                .append("]");
        return builder.toString();
    }

    @Override
    protected ModelChangeDescription.MetaDataType getMetaDataType() {
        return ModelChangeDescription.MetaDataType.EXPORT_TEMPLATE;
    }

    @Override
    protected ModelChangeDescription.PhysicalType getPhysicalType() {
        // The add operation reports physical type NONE, but deletion reports EXPORT_TEMPLATE here.
        return ModelChangeDescription.PhysicalType.EXPORT_TEMPLATE;
    }
}
