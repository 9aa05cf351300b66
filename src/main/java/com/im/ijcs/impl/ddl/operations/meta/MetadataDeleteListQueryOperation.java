/*
 * Removes a custom list or query item from the metadata tables by schema id and item id. Both ids
 * must be set, otherwise a localized IllegalArgumentException is thrown before the DAO is called;
 * unlike the schema item delete, no parent id is needed. The operation reports no model change.
 */
package com.im.ijcs.impl.ddl.operations.meta;

import com.chemaxon.ijc.db.dao.schema.api.IjcCustomItemsDao;
import com.chemaxon.ijc.db.dao.schema.api.IjcSchemaDaoFactory;
import com.google.common.base.Preconditions;
import com.im.commons.db.DatabasePlatform;
import com.im.commons.progress.DFFeedback;
import com.im.ijcs.api.ddl.dto.InvocationDescription;
import com.im.ijcs.api.ddl.dto.ModelChangeDescription;

import java.util.Collections;
import java.util.List;

import org.openide.util.NbBundle;

public final class MetadataDeleteListQueryOperation extends AbstractMetadataOperation {

    /**
     * Built in the constructor from the platform, separate from the lazily created metadata DAO of
     * the base class.
     */
    private final IjcCustomItemsDao customItemsDAO;
    
    public MetadataDeleteListQueryOperation(DatabasePlatform platform) {
        super(platform);
        customItemsDAO = IjcSchemaDaoFactory.getInstance().createIjcCustomItemsDao(platform);
    }

    @Override
    protected List<ModelChangeDescription> executeImpl(InvocationDescription invDesc, DFFeedback feedback) {
        // checks
        if (getSchemaId() == null) {
            throw new IllegalArgumentException(NbBundle.getMessage(MetadataDeleteListQueryOperation.class,
                    "EXC_mustSpecifySchemaID"));
        }
        if (getItemId() == null) {
            throw new IllegalArgumentException(NbBundle.getMessage(MetadataDeleteListQueryOperation.class,
                    "EXC_mustSpecifyItemID"));
        }
        Preconditions.checkState(getSchemaId() != null);
        // do it
        customItemsDAO.deleteCustomItem(getSchemaId(), getItemId());
        return Collections.emptyList();
    }

    @Override
    public String toString() {
        return "Delete list/query " + getItemId() + " from meta data tables";
    }
}
