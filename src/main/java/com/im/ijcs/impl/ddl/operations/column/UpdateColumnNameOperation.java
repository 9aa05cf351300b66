/*
 * Renames one column. executeImpl validates the inherited column selection and requires a non-null
 * new name. It lets the table manager perform the rename on the table at tableIndex and returns a
 * single COLUMN UPDATE record holding the column info before and after.
 */
package com.im.ijcs.impl.ddl.operations.column;

import com.im.commons.db.ddl.DBColInfo;
import com.im.commons.progress.DFFeedback;
import com.im.ijcs.api.ddl.JChemTableManager;
import com.im.ijcs.api.ddl.dto.InvocationDescription;
import com.im.ijcs.api.ddl.dto.ModelChangeDescription;

import java.util.ArrayList;
import java.util.List;

import org.openide.util.NbBundle;

/**
 *
 * Change the name of a column
 */
public class UpdateColumnNameOperation extends AbstractColumnOperation {
    
    /**
     * Target name; executeImpl rejects null, but an empty string is not checked here.
     */
    private String newName;

    public UpdateColumnNameOperation(JChemTableManager tm) {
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
        List<ModelChangeDescription> changes = new ArrayList<ModelChangeDescription>();
        validateColumn();

        // The message key is looked up in the bundle of AbstractColumnOperation, not this class,
        // so the text must be defined there.
        if (this.newName == null) {
            throw new IllegalArgumentException(NbBundle.getMessage(AbstractColumnOperation.class, "EXC_mustSpecifyColumnName"));
        }
        
        // colInfo still describes the column under its old name; newcolInfo is the manager's
        // result under the new one.
        DBColInfo newcolInfo = getTableManager().updateColumnName(tableSetInfo, tableIndex, colInfo, newName, feedback);
        String schemaPlusTable = tableSetInfo.getTableInfos()[tableIndex].schemaPlusTable();
        ModelChangeDescription change = new ModelChangeDescription(
                getOperationId(), 
                ModelChangeDescription.ChangeType.UPDATE, 
                ModelChangeDescription.MetaDataType.NONE, 
                ModelChangeDescription.PhysicalType.COLUMN,
                schemaPlusTable, 
                colInfo, 
                newcolInfo);
        changes.add(change);
        
        return changes;
    }


    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        
        builder.append("Update column name ");
        builder.append("[table=");
        // "<undefined>" stands in for the table name until a table set is attached.
        builder.append(tableSetInfo == null? "<undefined>":tableSetInfo.getTableNames()[tableIndex]);
        builder.append(" column = ");
        builder.append(colInfo);
        builder.append(" new name = ");
        builder.append(newName);
        builder.append("]");
        
        return builder.toString();
    }
    
}
