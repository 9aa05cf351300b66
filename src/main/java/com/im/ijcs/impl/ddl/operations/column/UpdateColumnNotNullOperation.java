/*
 * Sets or clears the NOT NULL property of one column. executeImpl validates the inherited column
 * selection and passes the flag to the table manager's updateColumnRequired for the table at
 * tableIndex. It returns one COLUMN UPDATE record with the old and new column info.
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
 * Change the isNotNull property of a column
 */
public class UpdateColumnNotNullOperation extends AbstractColumnOperation {

    /**
     * Primitive flag that defaults to false, so running the operation without calling setIsNotNull
     * asks the manager to make the column nullable.
     */
    private boolean isNotNull;
    
    public UpdateColumnNotNullOperation(JChemTableManager tm) {
        super(tm);
    }


    public boolean isIsNotNull() {
        return isNotNull;
    }

    public void setIsNotNull(boolean isNotNull) {
        this.isNotNull = isNotNull;
    }



    @Override
    protected List<ModelChangeDescription> executeImpl(InvocationDescription invDesc, DFFeedback feedback) {
        List<ModelChangeDescription> changes = new ArrayList<ModelChangeDescription>();
        
        validateColumn();

        // true requests NOT NULL and false allows nulls; there is no separate check because a
        // boolean cannot be missing.
        DBColInfo newcolInfo = getTableManager().updateColumnRequired(tableSetInfo, tableIndex, colInfo, isNotNull, feedback);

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
        
        builder.append("Update column not null ");
        builder.append("[table=");
        // Prints "undefined" without angle brackets when no table set is attached.
        builder.append(tableSetInfo == null? "undefined" : tableSetInfo.getTableNames()[tableIndex]);
        builder.append(" column = ");
        builder.append(colInfo);
        builder.append(" not null = ");
        builder.append(isNotNull);
        builder.append("]");
        
        return builder.toString();
    }
    
    
    
}
