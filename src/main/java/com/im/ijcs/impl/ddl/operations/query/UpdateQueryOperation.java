/*
 * Updates a stored query through the inherited update logic, tagging the change with QUERY as both
 * metadata and physical type. toString shows only the previous item.
 */
package com.im.ijcs.impl.ddl.operations.query;

import com.im.ijcs.api.ddl.dto.ModelChangeDescription;
import com.im.ijcs.impl.ddl.operations.AbstractUpdateDFItemOperation;

public class UpdateQueryOperation  extends AbstractUpdateDFItemOperation {
    

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("Update query operation [Query=").append(getOldItem()).append("]");

        return builder.toString();
    }

    @Override
    protected ModelChangeDescription.MetaDataType getMetaDataType() {
        return ModelChangeDescription.MetaDataType.QUERY;
    }

    @Override
    protected ModelChangeDescription.PhysicalType getPhysicalType() {
        // Creation in AddQueryOperation uses PhysicalType NONE instead.
        return ModelChangeDescription.PhysicalType.QUERY;
    }
}
