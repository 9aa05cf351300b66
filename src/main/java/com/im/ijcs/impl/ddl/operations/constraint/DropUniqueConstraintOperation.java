/*
 * Removes a unique constraint from a table in the operation's schema. Callers set the constraint
 * info and the table name. executeImpl requires both, plus a non-empty column array on the
 * constraint. It then asks the table manager to drop the constraint and returns one CONSTRAINT
 * DELETE record. The constraint info supplied by the caller is both what the manager drops and
 * what the record carries.
 */
package com.im.ijcs.impl.ddl.operations.constraint;

import com.im.commons.db.ddl.DBConstraintInfo;
import com.im.commons.db.util.SchemaQualifiedName;
import com.im.commons.progress.DFFeedback;
import com.im.ijcs.api.ddl.JChemTableManager;
import com.im.ijcs.api.ddl.dto.InvocationDescription;
import com.im.ijcs.api.ddl.dto.ModelChangeDescription;
import com.im.ijcs.impl.ddl.operations.AbstractTableMangerOperation;

import java.util.ArrayList;
import java.util.List;

import org.openide.util.NbBundle;

/**
 * Delete a unique constraint from a table
 */
public class DropUniqueConstraintOperation extends AbstractTableMangerOperation {
    
    /**
     * Description of the constraint to drop, as supplied by the caller; it must list at least one
     * column.
     */
    private DBConstraintInfo constraint;
    private String table;

    public DropUniqueConstraintOperation(JChemTableManager tm) {
        super(tm);
    }

    public DBConstraintInfo getConstraint() {
        return constraint;
    }

    public void setConstraint(DBConstraintInfo constraint) {
        this.constraint = constraint;
    }

    public String getTable() {
        return table;
    }

    public void setTable(String table) {
        this.table = table;
    }


    @Override
    protected List<ModelChangeDescription> executeImpl(InvocationDescription invDesc, DFFeedback feedback) {
        List<ModelChangeDescription> changes = new ArrayList<ModelChangeDescription>();
        
        // The null check on constraint must come first, because the column check below
        // dereferences it.
        if (this.constraint == null) {
            throw new IllegalArgumentException(NbBundle.getMessage(DropUniqueConstraintOperation.class, "EXC_mustSpecifyConstraint"));
        }
        if (this.table == null || this.table.length() == 0) {
            throw new IllegalArgumentException(NbBundle.getMessage(DropUniqueConstraintOperation.class, "EXC_mustSpecifyTableForConstraint"));
        }
        // A constraint whose getColumns() is null or an empty array is rejected before the manager
        // is called.
        if (this.constraint.getColumns() == null || this.constraint.getColumns().length == 0) {
            throw new IllegalArgumentException(NbBundle.getMessage(DropUniqueConstraintOperation.class, "EXC_mustSpecifyColumnsForConstraint"));
        }
        
        getTableManager().dropUniqueConstraint(getSchemaName(), table, constraint, feedback);

        // The record puts null in the second-to-last argument and the dropped constraint in the
        // last, the same layout the create record uses for a newly made constraint.
        changes.add(new ModelChangeDescription(
                getOperationId(), 
                ModelChangeDescription.ChangeType.DELETE, 
                ModelChangeDescription.MetaDataType.NONE, 
                ModelChangeDescription.PhysicalType.CONSTRAINT,
                SchemaQualifiedName.schemaPlusTable(getSchemaName(), table), 
                null, 
                constraint));
                        
        
        return changes;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        
        builder.append("Drop unique constraint operation ");
        builder.append("[table=");
        builder.append(table);
        // A null constraint prints "<constraint undefined>"; otherwise its own toString is
        // appended after a space.
        if (this.constraint == null) {
            builder.append(" <constraint undefined>");
        } else {
            builder.append(" ");
            builder.append(constraint.toString());
        }
        builder.append("]");
        
        return builder.toString();
    }

    
    
}
