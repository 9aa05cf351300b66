/*
 * Drops the metadata database artifacts, but only once no schema is defined any more. When schemas
 * remain, it adds a warning to the feedback and leaves everything in place instead of throwing, so
 * the operation completes either way and returns no model change.
 */
package com.im.ijcs.impl.ddl.operations.meta;

import com.chemaxon.ijc.db.dao.schema.api.IjcSchemaDto;
import com.im.commons.db.DatabasePlatform;
import com.im.commons.progress.DFFeedback;
import com.im.ijcs.api.ddl.dto.InvocationDescription;
import com.im.ijcs.api.ddl.dto.ModelChangeDescription;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.openide.util.NbBundle;

public final class MetadataDropTablesOperation extends AbstractMetadataOperation {

    public MetadataDropTablesOperation(DatabasePlatform platform) {
        super(platform);
    }

    @Override
    protected List<ModelChangeDescription> executeImpl(InvocationDescription invDesc, DFFeedback feedback) {
        // checks
        Map<String, IjcSchemaDto> schemas = getIjcMetadataDao().getAllSchemas();
        // A single remaining schema is enough to block the drop; the check and the drop are
        // separate DAO calls.
        if (schemas.size() > 0) {
            feedback.addMessage(DFFeedback.Type.WARNING, NbBundle.getMessage(MetadataDropTablesOperation.class,
                    "MSG_schemasStillDefined"),
                    null);
        } else {
            // do it
            getIjcMetadataDao().dropDatabaseArtifacts();
        }

        return Collections.emptyList();
    }

    @Override
    public String toString() {
        return "Delete metadata tables";
    }
}
