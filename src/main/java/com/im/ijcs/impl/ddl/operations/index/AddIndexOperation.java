/*
 * Creates an ordinary database index on a list of columns of one table and reports it as a CREATE
 * change. Callers set the index name, table name, columns, and optionally the index type and a
 * per-column order list, then run the operation. executeImpl validates these and qualifies both
 * names with the cache's default schema when a schema is missing. It then hands everything to the
 * table manager together with the progress feedback. Execution rewrites the name fields, so the
 * getters return the schema-qualified names after a run.
 */
package com.im.ijcs.impl.ddl.operations.index;

import com.im.commons.db.ddl.DBIndexInfo;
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
 * Operation type that adds index on a database table column set. 
 * It is possible to add "chemical index" with the proper configuration parameter. 
 * 
 */
public class AddIndexOperation extends AbstractTableMangerOperation{
    private String schemaPlusIndexName;
    private String indexType;
    private String schemaPlusTableName;
    private List<String> columnNames;
    /**
     * One flag per column, in column order. It may stay null to leave ordering to the table
     * manager.
     */
    private List<Boolean> order;
    /**
     * ctor
     * @param tm table manager to execute the changes upon
     */
    public AddIndexOperation(JChemTableManager tm) {
        super(tm);
    }

    public String getSchemaPlusIndexName() {
        return schemaPlusIndexName;
    }

    public void setSchemaPlusIndexName(String indexName) {
        this.schemaPlusIndexName = indexName;
    }

    public String getIndexType() {
        return indexType;
    }

    public void setIndexType(String indexType) {
        this.indexType = indexType;
    }

    public String getSchemaPlusTableName() {
        return schemaPlusTableName; 
    }

    public void setSchemaPlusTableName(String table) {
        this.schemaPlusTableName = table;
    }

    public List<String> getColumnNames() {
        return columnNames;
    }

    public void setColumnNames(List<String> columns) {
        this.columnNames = columns;
    }

    public List<Boolean> getOrder() {
        return order;
    }

    public void setOrder(List<Boolean> order) {
        this.order = order;
    }

    @Override
    protected List<ModelChangeDescription> executeImpl(InvocationDescription invDesc,DFFeedback feedback) {
        List<ModelChangeDescription> changes = new ArrayList<>();
                
        // Null and empty strings are both rejected for the index and table names. The index type
        // is not checked and may be null.
        if(schemaPlusIndexName == null || schemaPlusIndexName.length() == 0){ 
            throw new IllegalArgumentException(NbBundle.getMessage(AddIndexOperation.class, "EXC_mustSpecifyNameForIndex"));
        }
        
        if(schemaPlusTableName == null || schemaPlusTableName.length() == 0){
            throw new IllegalArgumentException(NbBundle.getMessage(AddIndexOperation.class, "EXC_mustSpecifyTableForIndex"));
        }
        if(columnNames == null || columnNames.size() == 0){
            throw new IllegalArgumentException(NbBundle.getMessage(AddIndexOperation.class, "EXC_mustSpecifyColumnsForIndex"));
        }
        // An order list is optional, but when given it must match the columns one to one. For
        // example, columns [A, B] with order [true] gives 1 != 2 and throws.
        if(order != null && order.size() != columnNames.size()){
            throw new IllegalArgumentException(NbBundle.getMessage(AddIndexOperation.class, "EXC_mustSpecifyOrderForIndex"));
        }
        // The default schema is read only after validation has passed, so invalid input never
        // reaches the cache.
        String defaultSchema = getTableManager().getDBItemsCache().getDefaultSchema();
        // The qualified names are written back into the fields, so a second run sees names that
        // already carry a schema.
        schemaPlusIndexName = SchemaQualifiedName.addSchemaToTableIfMissing(defaultSchema, schemaPlusIndexName);
        schemaPlusTableName = SchemaQualifiedName.addSchemaToTableIfMissing(defaultSchema, schemaPlusTableName);
        DBIndexInfo ii = getTableManager().addIndex(schemaPlusIndexName, indexType, schemaPlusTableName, columnNames, order,feedback);
        
        // The change is keyed by the qualified table name, has no old value, and carries the index
        // description returned by the table manager as its new value.
        ModelChangeDescription change=new ModelChangeDescription(getOperationId(),ModelChangeDescription.ChangeType.CREATE,
                                                                 ModelChangeDescription.MetaDataType.NONE,
                                                                 ModelChangeDescription.PhysicalType.INDEX, schemaPlusTableName,
                                                                 null, ii);
        changes.add(change);        
        return changes;
    }

    @Override
    public String toString(){
        StringBuilder builder= new StringBuilder();
        builder .append("Add index operation [table=").
                append(schemaPlusTableName).
                append(" name = ").append(schemaPlusIndexName);
        // With no columns the marker is appended right after the name, without a separating space.
        if (columnNames == null) {
            builder.append("<columns undefined>");            
        } else {
            for (int i = 0; i < columnNames.size(); i++) {
                builder.append(" column = ").append(columnNames.get(i));
            }
        }
        builder.append("]");
        return builder.toString();
    }
}
