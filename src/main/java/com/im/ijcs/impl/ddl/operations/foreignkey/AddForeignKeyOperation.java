/*
 * Adds one foreign key through the table manager and reports it as a single CREATE change on the
 * parent table. Callers fill the key name, both tables, the matching column arrays and optional
 * schemas and delete/update rules through the setters, then run the operation. executeImpl checks
 * the required settings before touching the database and keeps the table manager's result for
 * getCreatedForeignKeyInfo. If the table manager returns nothing, a description is built from the
 * operation's own settings so the reported change always carries a value.
 */
package com.im.ijcs.impl.ddl.operations.foreignkey;

import com.im.commons.db.ddl.DBForeignKeyInfo;
import com.im.commons.progress.DFFeedback;
import com.im.ijcs.api.ddl.JChemTableManager;
import com.im.ijcs.api.ddl.dto.InvocationDescription;
import com.im.ijcs.api.ddl.dto.ModelChangeDescription;
import com.im.ijcs.impl.ddl.operations.AbstractTableMangerOperation;

import java.util.ArrayList;
import java.util.List;

import org.openide.util.NbBundle;

/**
 * Operation type that adds a foreign key. 
 * 
 */
public class AddForeignKeyOperation extends AbstractTableMangerOperation{
    private String name;
    private String parentSchema;    
    private String parentTable;
    private String dependentSchema;
    private String dependentTable;
    
    private String[] parentColumns;
    private String[] dependentColumns;
    private String onDeleteRule;
    private String onUpdateRule;
    
    /**
     * Holds exactly what the table manager returned on the last run, so it stays null when the
     * manager returned null, even though a fallback description is still reported.
     */
    private DBForeignKeyInfo createdForeignKeyInfo;
    public AddForeignKeyOperation(JChemTableManager tm) {
        super(tm);
    }

    public DBForeignKeyInfo getCreatedForeignKeyInfo() {
        return createdForeignKeyInfo;
    }
    
    public String getParentSchema() {
        return parentSchema;
    }

    public void setParentSchema(String parentSchema) {
        this.parentSchema = parentSchema;
    }

    public String getDependentSchema() {
        return dependentSchema;
    }

    public void setDependentSchema(String dependentSchema) {
        this.dependentSchema = dependentSchema;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getParentTable() {
        return parentTable;
    }

    public void setParentTable(String parentTable) {
        this.parentTable = parentTable;
    }

    public String getDependentTable() {
        return dependentTable;
    }

    public void setDependentTable(String dependentTable) {
        this.dependentTable = dependentTable;
    }

    public String[] getParentColumns() {
        return parentColumns;
    }

    public void setParentColumns(String[] parentColumns) {
        this.parentColumns = parentColumns;
    }

    public String[] getDependentColumns() {
        return dependentColumns;
    }

    public void setDependentColumns(String[] dependentColumns) {
        this.dependentColumns = dependentColumns;
    }

    public String getOnDeleteRule() {
        return onDeleteRule;
    }

    public void setOnDeleteRule(String onDeleteRule) {
        this.onDeleteRule = onDeleteRule;
    }

    public String getOnUpdateRule() {
        return onUpdateRule;
    }

    public void setOnUpdateRule(String onUpdateRule) {
        this.onUpdateRule = onUpdateRule;
    }
    
    /**
     * Checks run in a fixed order (name, parent table, dependent table, parent columns, dependent
     * columns, matching counts), and the first failure throws before any database call is made.
     * Schemas and the delete and update rules are not checked and are passed on as they are, null
     * included.
     */
    @Override
    protected List<ModelChangeDescription> executeImpl(InvocationDescription invDesc,DFFeedback feedback) {
        List<ModelChangeDescription> changes = new ArrayList<>();
        if(name == null){
            throw new IllegalArgumentException(NbBundle.getMessage(AddForeignKeyOperation.class, "EXC_mustSpecifyFKName"));
        }
        if(parentTable == null){
            throw new IllegalArgumentException(NbBundle.getMessage(AddForeignKeyOperation.class, "EXC_mustSpecifyParentTable"));
        }
        if(dependentTable == null){
            throw new IllegalArgumentException(NbBundle.getMessage(AddForeignKeyOperation.class, "EXC_mustSpecifyDependentTable"));
        }
        // A null array and an empty array are both rejected here.
        if(parentColumns == null || parentColumns.length == 0){
            throw new IllegalArgumentException(NbBundle.getMessage(AddForeignKeyOperation.class, "EXC_mustSpecifyParentColumns"));
        }
        if(dependentColumns == null || dependentColumns.length == 0){
            throw new IllegalArgumentException(NbBundle.getMessage(AddForeignKeyOperation.class, "EXC_mustSpecifyDependentColumns"));	
        }
        // The columns pair up by position, so the counts must match. For example, parent {"A","B"}
        // with dependent {"X"} gives 2 != 1 and throws.
        if (parentColumns.length != dependentColumns.length){
            throw new IllegalArgumentException(NbBundle.getMessage(AddForeignKeyOperation.class, "EXC_mustSpecifySameNumberOfColumns"));
        }
        DBForeignKeyInfo fki = getTableManager().addForeignKey(name, parentSchema, parentTable,dependentSchema, dependentTable, parentColumns, dependentColumns, onDeleteRule, onUpdateRule);

        // This is stored before the null check below, so the getter reflects the manager's real
        // return value and not the fallback.
        createdForeignKeyInfo = fki;        
        // The fallback copies this operation's fields into a new description. The parent side goes
        // into the Fk* properties, the dependent side into the Pk* properties, and the key name is
        // used for both names.
        if(fki==null){//we create it.
            fki = new DBForeignKeyInfo();
            fki.setDeleteAction(onDeleteRule);
            fki.setUpdateAction(onUpdateRule);
            fki.setFkColumnNames(parentColumns);
            fki.setFkName(name);
            fki.setFkSchemaName(parentSchema);
            fki.setFkTableName(parentTable);
            fki.setPkColumnNames(dependentColumns);
            fki.setPkSchemaName(dependentSchema);
            fki.setPkTableName(dependentTable);
            fki.setPkName(name);
        }
        
        // The change is keyed by the unqualified parent table name, with no old value and the key
        // description as the new value.
        ModelChangeDescription change =  new ModelChangeDescription(getOperationId(),
                                                                    ModelChangeDescription.ChangeType.CREATE,
                                                                    ModelChangeDescription.MetaDataType.NONE,
                                                                    ModelChangeDescription.PhysicalType.FOREIGNKEY,
                                                                    parentTable,
                                                                    null ,
                                                                    fki);
        changes.add(change);
        return changes;
    }
    @Override
    public String toString(){
        StringBuilder builder = new StringBuilder();
        builder.append("Add foreign key operation [parent table=").append(parentTable).append(" dependent table = ").append(dependentTable).append(" name = ").append(name).append("]");
        return builder.toString();
    }
}
