/*
 * Replaces the SQL type definition of one column. executeImpl first validates the inherited column
 * selection, then requires a non-null definition. It hands both to the table manager for the table
 * at tableIndex and returns one COLUMN UPDATE record pairing the old and new column info.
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
 * Change the type of a column. The driver dependent SQL type definition is required.
 */
public class UpdateColumnDefinitionOperation extends AbstractColumnOperation {
    
    /**
     * Driver-dependent SQL type text; only null is rejected, so an empty string reaches the table
     * manager.
     */
    private String definition;

    public UpdateColumnDefinitionOperation(JChemTableManager tm) {
        super(tm);
    }

    public String getDefinition() {
        return definition;
    }

    public void setDefinition(String definition) {
        this.definition = definition;
    }
    
    @Override
    protected List<ModelChangeDescription> executeImpl(InvocationDescription invDesc, DFFeedback feedback) {
        List<ModelChangeDescription> changes = new ArrayList<ModelChangeDescription>();
        validateColumn();

        // Checked after validateColumn, so a bad column selection is reported before a missing
        // definition; the message text comes from this class's resource bundle.
        if (this.definition == null) {
            throw new IllegalArgumentException(NbBundle.getMessage(UpdateColumnDefinitionOperation.class, "EXC_mustSpecifyColumnDefinition"));
        }

        // Reached only after both checks pass, so the manager is never asked to apply a null
        // definition.
        DBColInfo newcolInfo = getTableManager().updateColumnDefinition(tableSetInfo, tableIndex, colInfo, definition, feedback);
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
        
        builder.append("Update column defintion ");
        builder.append("[table=");
        // Shows "<undefined>" until a table set is attached.
        builder.append(tableSetInfo == null? "<undefined>" : tableSetInfo.getTableNames()[tableIndex]);
        builder.append(" column = ");
        builder.append(colInfo);
        builder.append(" new defintion = ");
        builder.append(definition);
        builder.append("]");
        
        return builder.toString();
    }
    
    
    
}
