/*
 * Creates a standard table through the table manager and reports it as one CREATE model change.
 * The table name, primary key column name and optional extra-columns string are set through
 * setters before execution. executeImpl throws IllegalArgumentException if the name or key column
 * is missing. getCreatedTableSetInfo returns non-null only after a successful run.
 */
package com.im.ijcs.impl.ddl.operations.table;

import com.im.commons.db.ddl.tablesets.TableSetInfo;
import com.im.commons.progress.DFFeedback;
import com.im.ijcs.api.ddl.JChemTableManager;
import com.im.ijcs.api.ddl.dto.InvocationDescription;
import com.im.ijcs.api.ddl.dto.ModelChangeDescription;
import com.im.ijcs.impl.ddl.operations.AbstractTableMangerOperation;

import java.util.ArrayList;
import java.util.List;

import org.openide.util.NbBundle;

public class AddTableStdOperation extends AbstractTableMangerOperation {

    private String tableName;
    private String pkColumnName;
    /**
     * Passed unchanged to createStandardTable; it is not checked for null here, so it may be left
     * unset.
     */
    private String extraColumns;
    /**
     * Filled by executeImpl with the table set the manager returns; it is null until then and is
     * overwritten if the operation runs again.
     */
    private TableSetInfo createdTableSetInfo;

    public AddTableStdOperation(JChemTableManager tm) {
        super(tm);
    }

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public String getPrimaryKeyColumnName() {
        return pkColumnName;
    }

    public void setPrimaryKeyColumnName(String pkColumnName ) {
        this.pkColumnName = pkColumnName;
    }

    public String getExtraColumns() {
        return extraColumns;
    }

    public void setExtraColumns(String extraColumns ) {
        this.extraColumns = extraColumns;
    }
    
    public TableSetInfo getCreatedTableSetInfo(){
        return createdTableSetInfo;
    }

    @Override
    protected List<ModelChangeDescription> executeImpl(InvocationDescription invDesc, DFFeedback feedback) {
        List<ModelChangeDescription> changes = new ArrayList<>();
        // Both null checks run before any call to the table manager, so a missing name or key
        // column stops execution before the table manager is called.
        if (tableName == null) {
            throw new IllegalArgumentException(NbBundle.getMessage(AddTableStdOperation.class, "EXC_mustSpecifyTableName"));
        }
        if (pkColumnName == null) {
            throw new IllegalArgumentException(NbBundle.getMessage(AddTableStdOperation.class, "EXC_mustSpecifyPKColumnName"));
        }
        // Each argument is forwarded as set, and the feedback object is handed on so the manager
        // can report progress.
        createdTableSetInfo = getTableManager().createStandardTable(getSchemaName(), tableName, pkColumnName, extraColumns, feedback);
        // A create change has no old state, so null goes in the old slot and the new table set in
        // the new slot, filed under the parent id.
        ModelChangeDescription change = new ModelChangeDescription(getOperationId(),
                ModelChangeDescription.ChangeType.CREATE,
                ModelChangeDescription.MetaDataType.NONE,
                ModelChangeDescription.PhysicalType.TABLE,
                getParentId(), null, createdTableSetInfo);
        changes.add(change);
        return changes;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        // The text leaves out extraColumns, so two operations that differ only in extra columns
        // print the same.
        builder.append("Add table operation [")
                .append("main table=").append(tableName)
                .append(" ID column name=").append(pkColumnName)
                .append("]");
        return builder.toString();
    }
}
