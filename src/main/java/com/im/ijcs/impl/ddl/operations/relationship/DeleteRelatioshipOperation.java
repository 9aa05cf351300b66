/*
 * Deletes a relationship through the inherited delete logic. This class supplies the SCHEMA_ITEM
 * metadata type and RELATIONSHIP physical type, the same pair AddRelationshipOperation reports on
 * creation, plus a description naming the old item and its id.
 */
package com.im.ijcs.impl.ddl.operations.relationship;

import com.im.ijcs.api.ddl.dto.ModelChangeDescription;
import com.im.ijcs.impl.ddl.operations.AbstractDeleteDFItemOperation;

public class DeleteRelatioshipOperation extends AbstractDeleteDFItemOperation {

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("Delete relationship operation [ID=").append(getOldItemId()).
                append(" item=").append(getOldItem()).append("]");
        return builder.toString();
    }

    @Override
    protected ModelChangeDescription.MetaDataType getMetaDataType() {
        return ModelChangeDescription.MetaDataType.SCHEMA_ITEM;
    }

    @Override
    protected ModelChangeDescription.PhysicalType getPhysicalType() {
        // The type must match what creation reported so that the delete targets the same kind of
        // item.
        return ModelChangeDescription.PhysicalType.RELATIONSHIP;
    }
}
