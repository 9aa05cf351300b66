/*
 * Deletes a stored query. The inherited delete logic does the work, and this class supplies the
 * QUERY metadata and physical types that tag the change, plus a description naming the removed
 * item and its id.
 */
package com.im.ijcs.impl.ddl.operations.query;

import com.im.ijcs.api.ddl.dto.ModelChangeDescription;
import com.im.ijcs.impl.ddl.operations.AbstractDeleteDFItemOperation;

public class DeleteQueryOperation extends AbstractDeleteDFItemOperation {


    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("Delete query operation [ID=").append(getOldItemId()).
                append(" item=").append(getOldItem()).append("]");
        return builder.toString();
    }

    @Override
    protected ModelChangeDescription.MetaDataType getMetaDataType() {
        return ModelChangeDescription.MetaDataType.QUERY;
    }

    @Override
    protected ModelChangeDescription.PhysicalType getPhysicalType() {
        // This differs from AddQueryOperation, which reports PhysicalType NONE for the same kind
        // of item.
        return ModelChangeDescription.PhysicalType.QUERY;
    }
}
