/*
 * Changes the sharing setting of one custom item and reports it as a model change. The caller sets
 * the item id and the new DFSharing, and executeImpl writes it through the custom-items DAO using
 * the inherited schema id. It then returns a single UPDATE description of type SHARING that
 * carries the item id and the new sharing value. Neither value is checked here, so nulls reach the
 * DAO.
 */
package com.im.ijcs.impl.ddl.operations.meta;

import com.chemaxon.ijc.db.dao.schema.api.IjcCustomItemsDao;
import com.chemaxon.ijc.db.dao.schema.api.IjcSchemaDaoFactory;
import com.google.common.collect.ImmutableList;
import com.im.commons.db.DatabasePlatform;
import com.im.commons.progress.DFFeedback;
import com.im.commons.sharing.DFSharing;
import com.im.ijcs.api.ddl.dto.InvocationDescription;
import com.im.ijcs.api.ddl.dto.ModelChangeDescription;
import com.im.ijcs.impl.ddl.operations.AbstractOperation;

import java.util.List;

public final class SetSharingOperation extends AbstractOperation {

    private String itemId;
    private DFSharing newSharing;
    private final IjcCustomItemsDao dao;

    public SetSharingOperation(DatabasePlatform platform) {
        // The DAO is built once from the given platform and kept for every execution.
        dao = IjcSchemaDaoFactory.getInstance().createIjcCustomItemsDao(platform);
    }

    public String getItemId() {
        return itemId;
    }

    public void setItemId(String itemId) {
        this.itemId = itemId;
    }

    public DFSharing getNewSharing() {
        return newSharing;
    }

    public void setNewSharing(DFSharing newSharing) {
        this.newSharing = newSharing;
    }

    @Override
    protected List<ModelChangeDescription> executeImpl(InvocationDescription invDesc, DFFeedback feedback) {
        // The write comes first, so if the DAO throws, no change description is returned.
        dao.setSharing(getSchemaId(), itemId, newSharing);
        // PhysicalType.NONE marks this as a metadata-only change. The list is immutable, so
        // callers cannot append to it.
        return ImmutableList.of(
                new ModelChangeDescription(getOperationId(),
                        ModelChangeDescription.ChangeType.UPDATE,
                        ModelChangeDescription.MetaDataType.SHARING,
                        ModelChangeDescription.PhysicalType.NONE,
                        itemId,
                        null,
                        newSharing));
    }

}
