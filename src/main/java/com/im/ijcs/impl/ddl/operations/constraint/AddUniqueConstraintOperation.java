/*
 * Creates a named unique constraint over a list of columns of a table in the operation's schema.
 * Callers set the constraint name, the table and the columns. executeImpl rejects a missing or
 * empty value for any of them, asks the table manager to create the constraint, keeps the returned
 * constraint info and returns one CONSTRAINT CREATE record. After a successful run the created
 * constraint can be read back through getCreatedUniqueConstraintInfo.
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
 * Add a unique constraint identified by a name to a table
 */
public class AddUniqueConstraintOperation extends AbstractTableMangerOperation {
    
    private String constraintName;
    private String table;
    /**
     * Columns the constraint covers, passed to the table manager in the order given; must be
     * non-null and non-empty when executed.
     */
    private List<String> columnNames;
    // created constraint
    private DBConstraintInfo createdUniqueConstraintInfo;
    

    public AddUniqueConstraintOperation(JChemTableManager tableManager) {
        super(tableManager);
    }


    public String getConstraintName() {
        return constraintName;
    }

    public void setConstraintName(String constraintName) {
        this.constraintName = constraintName;
    }

    public String getTable() {
        return table;
    }

    public void setTable(String table) {
        this.table = table;
    }

    public List<String> getColumnNames() {
        return columnNames;
    }

    public void setColumnNames(List<String> columns) {
        this.columnNames = columns;
    }

    /**
     * Returns null until executeImpl has succeeded, since the field is assigned only from the
     * table manager's result.
     */
    public DBConstraintInfo getCreatedUniqueConstraintInfo() {
        return createdUniqueConstraintInfo;
    }


    @Override
    protected List<ModelChangeDescription> executeImpl(InvocationDescription invDesc, DFFeedback feedback) {
        List<ModelChangeDescription> changes = new ArrayList<ModelChangeDescription>();
        
        // The checks run in the order name, table, columns, so the first missing value decides
        // which message is thrown; null and empty are treated alike.
        if (this.constraintName == null || constraintName.length() == 0) {
            throw new IllegalArgumentException(NbBundle.getMessage(AddUniqueConstraintOperation.class, "EXC_mustSpecifyNameForConstraint"));
        }
        
        if (table == null || table.length() == 0) {
            throw new IllegalArgumentException(NbBundle.getMessage(AddUniqueConstraintOperation.class, "EXC_mustSpecifyTableForConstraint"));
        }        
        if (columnNames == null || columnNames.size() == 0) {
            throw new IllegalArgumentException(NbBundle.getMessage(AddUniqueConstraintOperation.class, "EXC_mustSpecifyColumnsForConstraint"));
        }        
        
        // The table name is paired with getSchemaName(), and the same pair builds the qualified
        // name in the change record.
        this.createdUniqueConstraintInfo = getTableManager().addUniqueConstraint(getSchemaName(), table, constraintName, columnNames, feedback);
        
        // No constraint existed before, so the old-value slot is null and the created info is the
        // new value.
        changes.add(new ModelChangeDescription(
                getOperationId(), 
                ModelChangeDescription.ChangeType.CREATE, 
                ModelChangeDescription.MetaDataType.NONE, 
                ModelChangeDescription.PhysicalType.CONSTRAINT,
                SchemaQualifiedName.schemaPlusTable(getSchemaName(), table), 
                null, 
                createdUniqueConstraintInfo));
                        
        return changes;
    }


    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        
        builder.append("Add index operation ");
        builder.append("[table=");
        builder.append(table);
        builder.append(" name = ");
        builder.append(constraintName);
        // With columns ["A","B"] this appends " column = A column = B"; a null list prints
        // "<columns undefined>" instead.
        if (columnNames == null) {
            builder.append("<columns undefined>");
        } else {
            for (int i = 0; i < columnNames.size(); i++) {
                builder.append(" column = ");
                builder.append(columnNames.get(i));
            }
        }
        builder.append("]");

        
        return builder.toString();
    }
    
}
