/*
 * Renames the main table of a table set through the table manager and records the old and new
 * table sets as one UPDATE change. Execution first validates the table and refuses any tableIndex
 * other than 0. It also requires a new name set through setNewName.
 */
package com.im.ijcs.impl.ddl.operations.table;

import com.im.commons.db.ddl.tablesets.TableSetInfo;
import com.im.commons.progress.DFFeedback;
import com.im.ijcs.api.ddl.JChemTableManager;
import com.im.ijcs.api.ddl.dto.InvocationDescription;
import com.im.ijcs.api.ddl.dto.ModelChangeDescription;

import java.util.ArrayList;
import java.util.List;

import org.openide.util.NbBundle;

public class UpdateTableNameOperation extends AbstractTableOperation {

    /**
     * Null until setNewName is called, and execution rejects null.
     */
    protected String newName;

    public UpdateTableNameOperation(JChemTableManager tm) {
        super(tm);
    }

    public String getNewName() {
        return newName;
    }

    public void setNewName(String newName) {
        this.newName = newName;
    }


    @Override
    protected List<ModelChangeDescription> executeImpl(InvocationDescription invDesc, DFFeedback feedback) {
        List<ModelChangeDescription> changes = new ArrayList<>();
        validateTable();
        // The index check comes before the name check, so a secondary table with no new name
        // reports the index error first.
        if (tableIndex != 0) {
            // only the main table of the table set can be renamed
            throw new IllegalArgumentException(NbBundle.getMessage(UpdateTableNameOperation.class, "EXC_renamingTableNotSupported"));
        }
        if(newName == null){
            throw new IllegalArgumentException(NbBundle.getMessage(UpdateTableNameOperation.class, "EXC_mustSpecifyTableName"));
        }
        // The whole table set is passed together with the new name, and the returned set becomes
        // the new state of the change.
        TableSetInfo newTsi = getTableManager().updateTableName(tableSetInfo, newName,feedback);
        ModelChangeDescription change = new ModelChangeDescription(getOperationId(),
                ModelChangeDescription.ChangeType.UPDATE,
                ModelChangeDescription.MetaDataType.NONE,
                ModelChangeDescription.PhysicalType.TABLE,
                getParentId(), tableSetInfo, newTsi);
        changes.add(change);

        return changes;

    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("Rename operation [")
                .append("table=").append(tableSetInfo == null ? "<undefined>" : tableSetInfo.getTableNames()[tableIndex])
                .append(" new name = ").append(newName)
                .append("]");
        return builder.toString();
    }
}
