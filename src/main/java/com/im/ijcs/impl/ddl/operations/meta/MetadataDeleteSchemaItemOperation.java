/*
 * Deletes an item from the metadata tables, trying the schema item table first and falling back to
 * the custom items table. Schema id and item id are required, and the parent id may be left out
 * only when the item id equals the schema id. The fallback runs only when the schema item delete
 * reports zero rows, so one operation covers both kinds of item.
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

public final class MetadataDeleteSchemaItemOperation extends AbstractMetadataOperation {

    private final IjcCustomItemsDao customItemsDAO;

    public MetadataDeleteSchemaItemOperation(DatabasePlatform platform) {
        super(platform);
        customItemsDAO = IjcSchemaDaoFactory.getInstance().createIjcCustomItemsDao(platform);
    }

    @Override
    protected List<ModelChangeDescription> executeImpl(InvocationDescription invDesc, DFFeedback feedback) {
        // checks
        if (getSchemaId() == null) {
            throw new IllegalArgumentException(NbBundle.getMessage(MetadataDeleteSchemaItemOperation.class,
                    "EXC_mustSpecifySchemaID"));
        }
        if (getItemId() == null) {
            throw new IllegalArgumentException(NbBundle.getMessage(MetadataDeleteSchemaItemOperation.class,
                    "EXC_mustSpecifyItemID"));
        }
        // The same root rule as when adding: an item whose id equals the schema id needs no
        // parent.
        if (getParentId() == null && !getItemId().equals(getSchemaId())) {
            throw new IllegalArgumentException(NbBundle.getMessage(MetadataDeleteSchemaItemOperation.class,
                    "EXC_mustSpecifyParentID"));
        }
        Preconditions.checkState(getSchemaId() != null);
        // do it
        int deletedItems = getIjcMetadataDao().deleteIJCSchemaItem(getSchemaId(), getParentId(), getItemId());
        // Zero means no schema item matched these ids; for example, a list added as a custom item
        // is then removed from the custom items table instead.
        if (deletedItems == 0) {
            customItemsDAO.deleteCustomItem(getSchemaId(), getItemId());
        }
        return Collections.emptyList();
    }

    @Override
    public String toString() {
        return "Delete item " + getItemId() + " from meta data tables";
    }
}
