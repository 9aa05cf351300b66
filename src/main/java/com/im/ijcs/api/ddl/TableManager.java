/*
 * Declares the DDL on a database schema's columns, names, indexes, unique and foreign key
 * constraints, sequences, triggers, tables and views, plus lookups of table names and infos.
 * Column methods address one table of a set by a TableSetInfo and a tableIndex within it. Several
 * column updates come in pairs: a deprecated form naming the column by string, and a form taking
 * its DBColInfo and returning a DBColInfo.
 */
package com.im.ijcs.api.ddl;

import com.im.commons.db.ddl.DBColInfo;
import com.im.commons.db.ddl.DBConstraintInfo;
import com.im.commons.db.ddl.DBDatabaseInfo;
import com.im.commons.db.ddl.DBForeignKeyInfo;
import com.im.commons.db.ddl.DBIndexInfo;
import com.im.commons.db.ddl.DBItemsCache;
import com.im.commons.db.ddl.DBSequenceInfo;
import com.im.commons.db.ddl.DBTableInfo;
import com.im.commons.db.ddl.tablesets.TableSetInfo;
import com.im.commons.db.util.SchemaQualifiedName;
import com.im.commons.progress.DFFeedback;

import java.util.List;

/**
 * DDL on tables, columns, indexes, constraints, sequences and views, with a cache of the
 * database's table infos and table sets.
 */
public interface TableManager {

    /** The cache of table infos and table sets. */
    DBItemsCache getDBItemsCache();

    /** Lets table infos missing from the cache be loaded through the service. */
    void initLazyLoading(DDLService ddlService);

    /**
     * tableIndex picks the table within tsi; colDefault and isNotNull set the column's default and
     * NOT NULL. The result is the added column's info.
     */
    DBColInfo addColumn(TableSetInfo tsi, int tableIndex, String columnName, String colClass, String nativeType,
            String colDefinition, String colDefault, boolean isNotNull, DFFeedback feedback);

    /**
     * Names the column by string, while most update methods below take its DBColInfo.
     */
    void dropColumn(TableSetInfo desc, int tableIndex, String columnName, DFFeedback feedback);

    DBColInfo updateColumnName(TableSetInfo tsi, int tableIndex, DBColInfo colInfo, String newName, DFFeedback feedback);

    /**
     * Deprecated form returning nothing; the overload below takes a DBColInfo and returns one.
     */
    @Deprecated
    void updateColumnDefinition(TableSetInfo desc, int tableIndex, String columnName, String columnDefinition,
            DFFeedback feedback);

    DBColInfo updateColumnDefinition(TableSetInfo tsi, int tableIndex, DBColInfo colInfo, String columnDefinition,
            DFFeedback feedback);

    /**
     * Deprecated form that needs the native type, definition and default along with the name; the
     * overload below takes a DBColInfo instead.
     */
    @Deprecated
    DBColInfo updateColumnRequired(TableSetInfo tsi, int tableIndex, String columnName, String nativeType,
            String columnDefinition, String defaultValue, boolean required, DFFeedback feedback);

    DBColInfo updateColumnRequired(TableSetInfo tsi, int tableIndex, DBColInfo colInfo, boolean required,
            DFFeedback feedback);

    /**
     * Deprecated and returns nothing; the overload below returns the changed column info.
     */
    @Deprecated
    void updateColumnDefault(TableSetInfo desc, int tableIndex, String column, Class columnClass, String nativeType,
            String columnDefinition, String defaultValue, boolean required, DFFeedback feedback);

    DBColInfo updateColumnDefault(TableSetInfo tsi, int tableIndex, DBColInfo colInfo, String defaultValue,
            DFFeedback feedback);

    /**
     * Unlike updateColumnName, this takes the column by name together with its definition and
     * returns nothing. TableModification.updateColumnName has the same parameters after the table
     * set.
     */
    void updateColumnNameForStandardColumn(TableSetInfo desc, int tableIndex, String oldColumnName,
            String newColumnName, String definition, DFFeedback feedback);

    /**
     * Returns a table set info for the table under its new name.
     */
    TableSetInfo updateTableName(TableSetInfo tInfo, String newName, DFFeedback feedback);

    /** May return null. */
    DBIndexInfo addIndex(String schemaPlusIndexName, String indexType, String schemaPlusTableName,
            List<String> columns, List<Boolean> order, DFFeedback feedback);

    /** Null if no constraint matches. */
    DBConstraintInfo addUniqueConstraint(String dbSchemaName, String table, String constraintName,
            List<String> columns, DFFeedback feedback);

    void dropUniqueConstraint(String dbSchemaName, String table, DBConstraintInfo constraint, DFFeedback feedback);

    /** The indexes of the table (all tables if tableName is null); null if the table is not cached. */
    List<DBIndexInfo> getIndexInfos(String dbSchemaName, String tableName);

    /** Matches the name ignoring case; null if none. */
    DBIndexInfo getIndexInfo(String dbSchemaName, String indexName);

    void dropIndex(DBIndexInfo index, DFFeedback feedback);

    /**
     * Takes no recalculate flag, unlike JChemTableManager.rebuildCartridgeIndex.
     */
    void rebuildIndex(DBIndexInfo index, DFFeedback feedback);

    /**
     * Each returned name carries its schema, as SchemaQualifiedName.
     */
    SchemaQualifiedName[] getConstraintNames();

    /** May return null. */
    DBForeignKeyInfo addForeignKey(String fkName, String parentSchema, String parentTable, String dependentSchema,
            String dependentTable, String[] parentCols, String[] dependentCols, String onDeleteRule,
            String onUpdateRule);

    /**
     * Returns the created sequence's info, while dropSequence below takes only the schema and
     * name.
     */
    DBSequenceInfo addSequence(String dbSchemaName, String seqName, DFFeedback feedback);

    void dropSequence(String dbSchemaName, String seqName, DFFeedback feedback);

    void dropTrigger(TableSetInfo desc, String triggerName, DFFeedback feedback);

    String generateTableStatistics(TableSetInfo desc);

    String[] getTableNames(String dbSchemaName);

    String[] getViewNames(String dbSchemaName);

    boolean tableExists(String dbSchemaName, String table);

    DBTableInfo getTableInfo(String dbSchemaName, String tableName);

    DBTableInfo getTableInfoFull(String dbSchemaName, String tableName);

    /**
     * Takes feedback because it reads the database rather than the cache;
     * DDLService.getTableInfoIgnoreCache has the same parameters.
     */
    DBTableInfo getTableInfoIgnoreCache(String dbSchemaName, String tableName, DFFeedback feedback);

    /** Null when not found. */
    TableSetInfo getTableSetInfo(String dbSchemaName, String tableName, String entityType);

    /**
     * The full counterpart of getTableSetInfo, in the same way that getTableInfoFull pairs with
     * getTableInfo.
     */
    TableSetInfo getTableSetInfoFull(String dbSchemaName, String tableName, String entityType);

    /**
     * extraCols is a single string, whereas createGenericTable takes its columns as lists.
     */
    TableSetInfo createStandardTable(String dbSchemaName, String tableName, String idColumnName, String extraCols,
            DFFeedback feedback);

    TableSetInfo createGenericTable(String dbSchemaName, String tableName, List<DBDatabaseInfo.NativeType> columnDefs,
            List<String> columnNames, DFFeedback feedback);

    /**
     * Takes the whole table set, whereas dropStandardTable takes only a table name with no schema.
     */
    void dropTables(TableSetInfo desc, DFFeedback feedback);

    void dropStandardTable(String tableName, DFFeedback feedback);

    TableSetInfo createView(String dbSchemaName, String viewName, String viewDefSQL, DFFeedback feedback);

    /**
     * Unlike createView, this names the primary key column of the view's rows.
     */
    TableSetInfo createInlineView(String dbSchemaName, String viewName, String primaryKeyColumnName, String sql,
            DFFeedback feedback);

    /**
     * Takes the same DBForeignKeyInfo type that addForeignKey returns.
     */
    void dropForeignKeyConstraint(DBForeignKeyInfo foreignKeyInfo, DFFeedback feedback);
}
