/*
 * Updates a relationship through the inherited update logic, tagging the change with SCHEMA_ITEM
 * metadata and RELATIONSHIP physical type, the same pair AddRelationshipOperation uses on
 * creation. toString shows only the previous item.
 */
package com.im.ijcs.impl.ddl.operations.relationship;

import com.im.ijcs.api.ddl.dto.ModelChangeDescription;
import com.im.ijcs.impl.ddl.operations.AbstractUpdateDFItemOperation;

public class UpdateRelationshipOperation extends AbstractUpdateDFItemOperation {


    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("Update relationship operation [Relationship=").
                append(getOldItem()).append("]");
        return builder.toString();
    }

    @Override
    protected ModelChangeDescription.MetaDataType getMetaDataType() {
        return ModelChangeDescription.MetaDataType.SCHEMA_ITEM;
    }

    @Override
    protected ModelChangeDescription.PhysicalType getPhysicalType() {
        // This stays consistent with AddRelationshipOperation and DeleteRelatioshipOperation.
        return ModelChangeDescription.PhysicalType.RELATIONSHIP;
    }
}
