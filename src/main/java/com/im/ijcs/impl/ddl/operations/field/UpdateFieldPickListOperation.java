/*
 * Records that a field's pick list changed by returning one UPDATE change carrying a
 * FieldPickListDto built from the entity id and the field id.
 */
package com.im.ijcs.impl.ddl.operations.field;

import com.im.commons.progress.DFFeedback;
import com.im.ijcs.api.ddl.dto.FieldPickListDto;
import com.im.ijcs.api.ddl.dto.InvocationDescription;
import com.im.ijcs.api.ddl.dto.ModelChangeDescription;
import com.im.ijcs.impl.ddl.operations.AbstractOperation;

import java.util.Collections;
import java.util.List;

public final class UpdateFieldPickListOperation extends AbstractOperation {

    /**
     * Both ids are only set, never checked; if a setter is skipped, null goes into the DTO.
     */
    private String entityId;
    private String fieldId;

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public void setFieldId(String fieldId) {
        this.fieldId = fieldId;
    }


    @Override
    protected List<ModelChangeDescription> executeImpl(InvocationDescription invDesc, DFFeedback feedback) {
        FieldPickListDto field = new FieldPickListDto(entityId, fieldId);
        // Metadata and physical type are NONE, and parent and old item are null, so the DTO is the
        // change's only content.
        ModelChangeDescription change = new ModelChangeDescription(getOperationId(), ModelChangeDescription.ChangeType.UPDATE,
                ModelChangeDescription.MetaDataType.NONE, ModelChangeDescription.PhysicalType.NONE, null, null, field);
        return Collections.singletonList(change);
    }
}
