/*
 * Stores a new ordering for the child items under one parent of a schema's metadata. The caller
 * sets the inherited schema and parent ids and a list of string/index pairs, then executeImpl
 * checks all three and hands the whole list to the metadata DAO in one call. No model change
 * descriptions are produced.
 */
package com.im.ijcs.impl.ddl.operations.meta;

import com.im.commons.Pair;
import com.im.commons.db.DatabasePlatform;
import com.im.commons.progress.DFFeedback;
import com.im.ijcs.api.ddl.dto.InvocationDescription;
import com.im.ijcs.api.ddl.dto.ModelChangeDescription;

import java.util.Collections;
import java.util.List;

import org.openide.util.NbBundle;

public class MetadataUpdateItemsOrderOperation extends AbstractMetadataOperation {

    /**
     * Null until setNewIndexes is called, and executeImpl rejects null. An empty list is not
     * checked and reaches the DAO as is.
     */
    private List<Pair<String, Integer>> newIndexes;

    public MetadataUpdateItemsOrderOperation(DatabasePlatform platform) {
        super(platform);
    }

    public List<Pair<String, Integer>> getNewIndexes() {
        return newIndexes;
    }

    public void setNewIndexes(List<Pair<String, Integer>> newIndexes) {
        this.newIndexes = newIndexes;
    }

    @Override
    protected List<ModelChangeDescription> executeImpl(InvocationDescription invDesc, DFFeedback feedback) {
        // The checks run before anything is written, so a missing value throws
        // IllegalArgumentException and leaves the metadata untouched.
        if (getSchemaId() == null) {
            throw new IllegalArgumentException(NbBundle.getMessage(
                    MetadataUpdateSchemaItemOperation.class, "EXC_mustSpecifySchemaID"));
        }
        if (getParentId() == null) {
            throw new IllegalArgumentException(NbBundle.getMessage(
                    MetadataUpdateSchemaItemOperation.class, "EXC_mustSpecifyParentID"));
        }

        if (newIndexes == null) {
            throw new IllegalArgumentException(NbBundle.getMessage(MetadataUpdateSchemaItemOperation.class, "EXC_mustSpecifyItemID"));
        }

        // The ordering is written in a single call, and the empty result means listeners get no
        // change event for the reorder.
        getIjcMetadataDao().updateIJCItemsOrder(getSchemaId(), getParentId(), newIndexes);
        return Collections.emptyList();
    }
}
