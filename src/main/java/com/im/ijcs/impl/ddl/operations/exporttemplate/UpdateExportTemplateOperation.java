/*
 * Updates an export template by giving the base update operation EXPORT_TEMPLATE as both metadata
 * and physical type; the update steps come from the base class.
 */
package com.im.ijcs.impl.ddl.operations.exporttemplate;

import com.im.ijcs.api.ddl.dto.ModelChangeDescription;
import com.im.ijcs.impl.ddl.operations.AbstractUpdateDFItemOperation;

public class UpdateExportTemplateOperation extends AbstractUpdateDFItemOperation {


    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        // The label shows the item as it was before the update, taken from getOldItem.
        builder.append("Update export template operation [ExportTemplate=")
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
        return ModelChangeDescription.PhysicalType.EXPORT_TEMPLATE;
    }
}
