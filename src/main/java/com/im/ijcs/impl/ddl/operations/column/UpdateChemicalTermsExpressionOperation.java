/*
 * Updates the chemical terms expression of one column in a JChem table and reports the change as a
 * single model change record. A caller sets the expression first. executeImpl then validates the
 * table and the column and asks the table manager to apply the new expression. It pairs the column
 * info from before with the one the manager returns. The target table and column come from
 * inherited state (tableSetInfo, tableIndex, colInfo).
 */
package com.im.ijcs.impl.ddl.operations.column;

import com.im.commons.db.ddl.DBColInfo;
import com.im.commons.db.ddl.tablesets.AbstractJChemTableSetInfo;
import com.im.commons.progress.DFFeedback;
import com.im.ijcs.api.ddl.JChemTableManager;
import com.im.ijcs.api.ddl.dto.InvocationDescription;
import com.im.ijcs.api.ddl.dto.ModelChangeDescription;

import java.util.ArrayList;
import java.util.List;

/**
 * Update the expression of a chemical terms column of a jchem table
 */
public class UpdateChemicalTermsExpressionOperation extends AbstractColumnOperation {
    
    /**
     * New expression to apply; this class passes it to the table manager unchanged, with no null
     * or empty check.
     */
    private String expression;

    public UpdateChemicalTermsExpressionOperation(JChemTableManager tm) {
        super(tm);
    }

    public String getExpression() {
        return expression;
    }

    public void setExpression(String expression) {
        this.expression = expression;
    }


    @Override
    protected List<ModelChangeDescription> executeImpl(InvocationDescription invDesc, DFFeedback feedback) {
        List<ModelChangeDescription> changes = new ArrayList<ModelChangeDescription>();
        
        validateJChemTable();
        
        validateColumn();
        
        // The cast throws ClassCastException if the table set is not an AbstractJChemTableSetInfo;
        // it is reached only after both validations return.
        AbstractJChemTableSetInfo jtsi = (AbstractJChemTableSetInfo) tableSetInfo;

        // Unlike the other column updates, the manager gets the JChem table set instead of
        // tableIndex, and the change record is labelled with that set's JChem table name.
        DBColInfo newColInfo = getTableManager().updateChemicalTermsColumn(jtsi, colInfo, expression, feedback);

        ModelChangeDescription change = new ModelChangeDescription(
                getOperationId(), 
                ModelChangeDescription.ChangeType.UPDATE, 
                ModelChangeDescription.MetaDataType.NONE, 
                ModelChangeDescription.PhysicalType.COLUMN,
                jtsi.getJChemTableInfo().schemaPlusTable(), 
                colInfo, 
                newColInfo);
        changes.add(change);        
        
        
        return changes;
    }


    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        
        builder.append("Update column name ");
        builder.append("[table=");
        // Falls back to "<undefined>" when no table set is attached, so toString works before the
        // operation is configured.
        builder.append(tableSetInfo == null? "<undefined>" : tableSetInfo.getTableNames()[tableIndex]);
        builder.append(" column = ");
        builder.append(colInfo);
        builder.append(" new ct expression = ");
        builder.append(expression);
        builder.append("]");
        
        return builder.toString();
    }
    
}
