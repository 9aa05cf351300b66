/*
 * Adds one schema item row to the metadata tables through the lazily created metadata DAO. Schema
 * id, item id, generic type and implementation type are required; the parent id may be omitted
 * only for the schema's own root item, whose item id equals the schema id. Config is passed
 * through and may be null, and nothing is reported as a model change.
 */
package com.im.ijcs.impl.ddl.operations.meta;

import com.im.commons.db.DatabasePlatform;
import com.im.commons.progress.DFFeedback;
import com.im.ijcs.api.ddl.dto.InvocationDescription;
import com.im.ijcs.api.ddl.dto.ModelChangeDescription;

import java.util.Collections;
import java.util.List;

import org.openide.util.NbBundle;

public final class MetadataAddSchemaItemOperation extends AbstractAddMetadataOperation {

    public MetadataAddSchemaItemOperation(DatabasePlatform platform) {
        super(platform);
    }

    @Override
    protected List<ModelChangeDescription> executeImpl(InvocationDescription invDesc, DFFeedback feedback) {
        // checks
        if (getSchemaId() == null) {
            throw new IllegalArgumentException(NbBundle.getMessage(MetadataAddSchemaItemOperation.class,
                                                                   "EXC_mustSpecifySchemaID"));
        }
        if (getItemId() == null) {
            throw new IllegalArgumentException(NbBundle.getMessage(MetadataAddSchemaItemOperation.class,
                                                                   "EXC_mustSpecifyItemID"));
        }
        // Example: schema id "S" with item id "S" and no parent passes as the root, while item id
        // "T" with no parent fails. The item id is known to be non-null here from the previous
        // check, so calling equals on it is safe from a null dereference.
        if (getParentId() == null && !getItemId().equals(getSchemaId())) {
            throw new IllegalArgumentException(NbBundle.getMessage(MetadataAddSchemaItemOperation.class,
                                                                   "EXC_mustSpecifyParentID"));
        }
        if (getGenericType() == null) {
            throw new IllegalArgumentException(NbBundle.getMessage(MetadataAddSchemaItemOperation.class,
                                                                   "EXC_mustSpecifyGenericType"));
        }
        if (getImplType() == null) {
            throw new IllegalArgumentException(NbBundle.getMessage(MetadataAddSchemaItemOperation.class,
                                                                   "EXC_mustSpecifyImplType"));
        }
        // do it
        getIjcMetadataDao().addIJCSchemaItem(getSchemaId(), getParentId(), getItemId(), getGenericType(), getImplType(),
                                             getConfig());
        // Empty, because the write goes only to the metadata tables and later operations get no
        // change description.
        return Collections.emptyList();
    }

    @Override
    public String toString() {
        return "Add item " + getItemId() + " to meta data tables";
    }
}
