/*
 * Deletes a list item; the deletion itself is inherited, and this class only supplies LIST as both
 * the metadata and the physical type of the resulting change, plus a description for logs that
 * shows the old id and item.
 */
package com.im.ijcs.impl.ddl.operations.list;

import com.im.ijcs.api.ddl.dto.ModelChangeDescription;
import com.im.ijcs.impl.ddl.operations.AbstractDeleteDFItemOperation;

public class DeleteListOperation extends AbstractDeleteDFItemOperation {

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("Delete list operation [ID=").append(getOldItemId()).append(" item=").append(getOldItem()).
                append("]");
        return builder.toString();
    }

    @Override
    protected ModelChangeDescription.MetaDataType getMetaDataType() {
        return ModelChangeDescription.MetaDataType.LIST;
    }

    @Override
    protected ModelChangeDescription.PhysicalType getPhysicalType() {
        return ModelChangeDescription.PhysicalType.LIST;
    }

}
