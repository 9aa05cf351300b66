/*
 * Changes the default value of one column and records the change. executeImpl validates the
 * inherited column selection and asks the table manager to apply defaultValue to the column of the
 * table at tableIndex. It returns a one-element list holding a COLUMN UPDATE record with the
 * previous and the returned column info.
 */
package com.im.ijcs.impl.ddl.operations.column;

import com.im.commons.db.ddl.DBColInfo;
import com.im.commons.progress.DFFeedback;
import com.im.ijcs.api.ddl.JChemTableManager;
import com.im.ijcs.api.ddl.dto.InvocationDescription;
import com.im.ijcs.api.ddl.dto.ModelChangeDescription;

import java.util.ArrayList;
import java.util.List;

/**
 *
 * Change the default of a column
 */
public class UpdateColumnDefaultOperation extends AbstractColumnOperation {
    
    /**
     * New default as text; there is no null or empty check here, so whatever was set, null
     * included, reaches the table manager as is.
     */
    private String defaultValue;

    public UpdateColumnDefaultOperation(JChemTableManager tm) {
        super(tm);
    }


    public String getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(String newDefault) {
        this.defaultValue = newDefault;
    }


    @Override
    protected List<ModelChangeDescription> executeImpl(InvocationDescription invDesc, DFFeedback feedback) {
        List<ModelChangeDescription> changes = new ArrayList<ModelChangeDescription>();
        validateColumn();

        DBColInfo newcolInfo = getTableManager().updateColumnDefault(tableSetInfo, tableIndex, colInfo, defaultValue, feedback);
        // Qualified name of the table at tableIndex, used to label where the change happened.
        String schemaPlusTable = tableSetInfo.getTableInfos()[tableIndex].schemaPlusTable();
        // colInfo is the column as it was before the call; newcolInfo is what the manager
        // returned.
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
        
        builder.append("Update column default ");
        builder.append("[table=");
        builder.append(tableSetInfo == null? "<undefined>" : tableSetInfo.getTableNames()[tableIndex]);
        builder.append(" column = ");
        builder.append(colInfo);
        builder.append(" default = ");
        builder.append(defaultValue);
        builder.append("]");
        
        return builder.toString();
    }
    
    
    
}
