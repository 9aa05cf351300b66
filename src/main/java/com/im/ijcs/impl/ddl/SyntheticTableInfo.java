/*
 * An in-memory DBTableInfo built from a name, type, column list, primary key column names and SQL
 * text. It never holds foreign keys, indexes, triggers or unique constraints. Lookups answer from
 * the stored values. updateColumns returns a new instance that keeps the other fields, and the
 * other update methods throw UnsupportedOperationException. The lists are stored and returned as
 * passed in, not copied.
 */
package com.im.ijcs.impl.ddl;

import com.im.commons.db.ddl.DBColInfo;
import com.im.commons.db.ddl.DBConstraintInfo;
import com.im.commons.db.ddl.DBForeignKeyInfo;
import com.im.commons.db.ddl.DBIndexInfo;
import com.im.commons.db.ddl.DBTableInfo;
import com.im.commons.db.ddl.DBTriggerInfo;
import com.im.commons.db.util.SchemaQualifiedName;

import java.util.Collections;
import java.util.List;

/**
 * Contains the tabular structure of the last ddl commands results.
 */
final class SyntheticTableInfo implements DBTableInfo {

    private final SchemaQualifiedName tableName;
    private final Type tableType;
    private final List<DBColInfo> columns;
    private final String sql;
    private final List<String> primaryKeyColumnNames;

    /**
     * No argument is checked for null. getName, getSchema, schemaPlusTable and isReadOnly
     * dereference tableName or tableType, so a null there fails only later, when those methods are
     * called.
     */
    public SyntheticTableInfo(SchemaQualifiedName tableName, Type tableType, List<DBColInfo> columns, List<String> primaryKeyColumnNames, String sql) {
        this.tableName = tableName;
        this.tableType = tableType;
        this.columns = columns;
        this.primaryKeyColumnNames = primaryKeyColumnNames;
        this.sql = sql;
    }

    @Override
    public Type getType() {
        return tableType;
    }

    @Override
    public String getName() {
        return tableName.getTable();
    }

    @Override
    public String getSchema() {
        return tableName.getSchema();
    }

    @Override
    public String schemaPlusTable() {
        return tableName.toString();
    }

    @Override
    public String getSQL() {
        return sql;
    }

    /**
     * Read-only status comes entirely from the table type, so any two instances with the same type
     * agree.
     */
    public boolean isReadOnly() {
        return tableType.isReadOnly();
    }

    /**
     * Returns this same instance. Because getColumns and getPrimaryKeyColumns hand out the stored
     * lists, the "copy" shares them with the original.
     */
    public DBTableInfo copy() {
        return this;
    }

    /**
     * No unique constraints are stored, so every set of column names gets null.
     */
    @Override
    public DBConstraintInfo findUniqueConstraintNameForColumns(String[] columnNames) {
        return null;
    }

    /**
     * Linear scan that ignores case: getColumn("id") matches a column named ID. The first match in
     * list order wins, and a miss or a null name returns null.
     */
    @Override
    public DBColInfo getColumn(String name) {
        for (DBColInfo ci : columns) {
            if (ci.getColumnName().equalsIgnoreCase(name)) {
                return ci;
            }
        }
        return null;
    }

    @Override
    public List<DBColInfo> getColumns() {
        return columns;
    }

    /**
     * Foreign keys, indexes, triggers and unique constraints are never stored, so these getters
     * return empty immutable lists.
     */
    public List<DBForeignKeyInfo> getExportedFKInfo() {
        return Collections.emptyList();
    }

    public List<DBForeignKeyInfo> getImportedFKInfo() {
        return Collections.emptyList();
    }

    @Override
    public List<DBIndexInfo> getIndexInfo() {
        return Collections.emptyList();
    }

    @Override
    public List<String> getPrimaryKeyColumns() {
        return primaryKeyColumnNames;
    }

    public List<DBTriggerInfo> getTriggerInfo() {
        return Collections.emptyList();
    }

    public List<DBConstraintInfo> getUniqueConstraints() {
        return Collections.emptyList();
    }

    /**
     * The only update that is supported. It gives a new instance with the new columns and the same
     * name, type, key columns and SQL, and leaves this instance unchanged.
     */
    @Override
    public DBTableInfo updateColumns(List<DBColInfo> cols) {
        return new SyntheticTableInfo(tableName, tableType, cols, primaryKeyColumnNames, sql);
    }

    /**
     * Updates to keys, indexes or constraints throw instead of being ignored, so a caller cannot
     * assume that such a change was applied.
     */
    public DBTableInfo updateImportedForeignKeys(List<DBForeignKeyInfo> pkKeys) {
        throw new UnsupportedOperationException("SyntheticTableInfo is immutable.");
    }

    public DBTableInfo updateExportedForeignKeys(List<DBForeignKeyInfo> fkKeys) {
        throw new UnsupportedOperationException("SyntheticTableInfo is immutable.");
    }

    public DBTableInfo updateIndexInfos(List<DBIndexInfo> indexes) {
        throw new UnsupportedOperationException("SyntheticTableInfo is immutable.");
    }

    public DBTableInfo updateUniqueConstraintInfos(List<DBConstraintInfo> constraints) {
        throw new UnsupportedOperationException("SyntheticTableInfo is immutable.");
    }

    /**
     * Shows only the table name, not the columns, type or SQL.
     */
    @Override
    public String toString() {
        return "SyntheticTableInfo{" + tableName + '}';
    }

}
