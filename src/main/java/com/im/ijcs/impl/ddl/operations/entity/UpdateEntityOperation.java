/*
 * Updates an entity through the generic update-item flow, tagging its change SCHEMA_ITEM/ENTITY.
 * fixNewDTO is overridden so that, when a table creation operation id is set, the new EntityInfo
 * is rebuilt around the TableSetInfo found in that operation's results. Those results are looked
 * up in the invocation description, so the referenced operation's results must already be there.
 */
package com.im.ijcs.impl.ddl.operations.entity;

import com.im.commons.db.ddl.tablesets.TableSetInfo;
import com.im.ijcs.api.ddl.dto.AbstractEntityInfo;
import com.im.ijcs.api.ddl.dto.EntityInfo;
import com.im.ijcs.api.ddl.dto.InvocationDescription;
import com.im.ijcs.api.ddl.dto.ItemPersistentInfo;
import com.im.ijcs.api.ddl.dto.ModelChangeDescription;
import com.im.ijcs.impl.ddl.operations.AbstractUpdateDFItemOperation;

import org.openide.util.NbBundle;

/**
 * Operation for updating an entity.
 */
public final class UpdateEntityOperation extends AbstractUpdateDFItemOperation {

    /**
     * This is the id of the earlier operation whose results hold the new table set; null means the
     * table set is unchanged.
     */
    private String tableCreationOperationId;

    /**
     * @return the id of the operation that created the table used by this entity.
     */
    public String getTableCreationOperationId() {
        return tableCreationOperationId;
    }

    /**
     * @param tableCreationOperationId
     *            the operation that created the table used by this entity.
     * <p>If not empty, it implies that TableSetInfo was changed.
     */
    public void setTableCreationOperationId(String tableCreationOperationId) {
        this.tableCreationOperationId = tableCreationOperationId;
    }

    // === Object ================================================================================

    @Override
    public String toString() {
        return new StringBuilder()
            .append("Update entity operation ")
            .append("[Entity=").append(getOldItem()).append("]").toString();
    }

    // === Protected =================================================================================

    @Override
    protected ItemPersistentInfo fixNewDTO(InvocationDescription invDesc) {
        // Without a table creation id, the base class alone decides the new item.
        if (tableCreationOperationId == null) {
            return super.fixNewDTO(invDesc);
        } else {
            // Re-create newDTO
            AbstractEntityInfo newEI = (AbstractEntityInfo) getNewItem();
            if (newEI instanceof EntityInfo) {
                // If the referenced operation has no results or none of them yields a
                // TableSetInfo, newTSI is null and the update is rejected.
                TableSetInfo newTSI = findTableSetInfoFromPreviousChanges(invDesc.getResults().get(tableCreationOperationId));
                if (newTSI == null) {
                    throw new IllegalArgumentException(NbBundle.getMessage(UpdateEntityOperation.class, "EXC_tableSetInfoNotFound"));
                }
                // Builds a new EntityInfo from the new item and applies the found table set to it
                // through updateTableSet.
                newEI = new EntityInfo((EntityInfo) newEI).updateTableSet(newTSI);
            }
            return newEI;
        }
    }

    @Override
    protected ModelChangeDescription.MetaDataType getMetaDataType() {
        return ModelChangeDescription.MetaDataType.SCHEMA_ITEM;
    }

    @Override
    protected ModelChangeDescription.PhysicalType getPhysicalType() {
        return ModelChangeDescription.PhysicalType.ENTITY;
    }

}
