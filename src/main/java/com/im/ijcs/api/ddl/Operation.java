package com.im.ijcs.api.ddl;

import com.im.commons.progress.DFFeedback;
import com.im.ijcs.api.ddl.dto.InvocationDescription;

/** One step of a DDL invocation; it records the model changes it makes in the invocation. */
public interface Operation {

    String getSchemaId();

    void setSchemaId(String id);

    String getOperationId();

    /** The id may be set only once. */
    void setOperationId(String id);

    String getParentId();

    void setParentId(String id);

    String getOperationDescription();

    /** Runs the operation and records its changes under the operation id in invDesc (if not null). */
    void execute(InvocationDescription invDesc, DFFeedback feedback);
}
