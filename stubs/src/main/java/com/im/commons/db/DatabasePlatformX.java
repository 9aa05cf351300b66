// Stand-in for the outside library type com.im.commons.db.DatabasePlatformX: the full platform, with the DDL
// statements and the metadata reads of tables, indexes, constraints and sequences.
package com.im.commons.db;

import com.im.commons.db.ddl.DBColInfo;
import com.im.commons.db.ddl.DBConstraintInfo;
import com.im.commons.db.ddl.DBDatabaseInfo;
import com.im.commons.db.ddl.DBIndexInfo;
import com.im.commons.db.ddl.DBSequenceInfo;
import com.im.commons.db.ddl.DBTableInfo;
import com.im.commons.db.ddl.LazyLoader;
import com.im.commons.db.util.SchemaQualifiedName;
import com.im.commons.progress.DFFeedback;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The platform with its DDL. Every sql* method returns one statement built from its arguments
 * (identifiers as given, unquoted); build* methods read the live database.
 */
public interface DatabasePlatformX extends DatabasePlatform {

    /** The schema unqualified names resolve to. */
    String getDefaultSchemaName();

    /** Runs one DDL statement; with journal the statement is also logged. */
    void executeDDL(String sql, boolean journal);

    String sqlAddColumn(String schemaPlusTable, String columnName, String colClass, String nativeType,
            String colDefinition, String colDefault, boolean isNotNull);

    String sqlDropColumn(String table, String columnName);

    String sqlAlterColumnSize(String table, String columnName, String columnDefinition);

    String sqlAlterColumnRequired(String schemaPlusTable, String columnName, String nativeType,
            String columnDefinition, String defaultValue, boolean required);

    String sqlAlterColumnDefault(SchemaQualifiedName table, String column, Class columnClass, String nativeType,
            String columnDefinition, String defaultValue, boolean required);

    String sqlAlterColumnDefault(String schemaPlusTable, String column, String nativeType, String columnDefinition,
            String defaultValue, boolean required);

    String sqlAlterColumnName(String table, String oldColumnName, String newColumnName, String definition);

    String sqlAlterTableName(String oldName, String newName);

    String sqlAddIndex(String schemaPlusIndexName, String indexType, String schemaPlusTableName, String[] columns,
            boolean[] ascending);

    String sqlDropIndex(String schemaPlusTable, String schemaPlusIndex);

    String sqlRebuildIndex(String schemaPlusTable, String schemaPlusIndex);

    String sqlAddUniqueConstraint(String constraintName, String schemaPlusTable, String[] columns);

    String sqlDropUniqueConstraint(String table, String constraintName, String[] columns);

    String sqlDropPrimaryConstraint(String schemaPlusTable, String constraintName, String[] columns);

    String sqlDropForeignKey(String schemaPlusFkTable, String fkName);

    String sqlCreateSequence(String schemaPlusSequence);

    String sqlDropSequence(String schemaPlusSequence);

    String sqlCreateTable(String schemaPlusTable, String idColumnName, String extraCols);

    String sqlCreateTable(String schemaPlusTable, List<DBDatabaseInfo.NativeType> columnDefs, List<String> columnNames);

    String sqlDropTable(String schemaPlusTable);

    String sqlCreateView(String viewName, String viewDefSQL);

    String sqlDropView(String viewName);

    /** The column as stored (name matched case-sensitively), or null when absent. */
    DBColInfo buildColumnInfoForColumn(String schema, String table, String column);

    /** Full info of a table or view, or null when it does not exist. */
    DBTableInfo buildTableInfo(String schema, String table, LazyLoader lazyLoader, DFFeedback feedback);

    /** Full info of a table or view read now, or null when it does not exist. */
    DBTableInfo buildTableInfoFull(String schema, String table, LazyLoader lazyLoader, DFFeedback feedback);

    /**
     * Infos of every table and view of the schema, keyed by schema-qualified name; the named
     * ("SCHEMA.TABLE") ones are read at once, the others lazily when a loader is given.
     */
    Map<String, DBTableInfo> buildTableInfos(String schema, Collection<String> schemaPlusTableNames,
            LazyLoader lazyLoader, DFFeedback feedback);

    /** Infos of every table and view of the schema, read lazily when a loader is given. */
    Map<String, DBTableInfo> buildTableInfosLazy(String schema, LazyLoader lazyLoader, DFFeedback feedback);

    List<DBIndexInfo> buildIndexInfoForTable(String schema, String table, boolean approximate);

    /** The table's unique constraints (the primary key is not among them). */
    List<DBConstraintInfo> buildConstraintInfosForTable(String schema, String table, List<DBColInfo> columns,
            boolean approximate);

    /** The sequence, or null when it does not exist. */
    DBSequenceInfo buildSequenceInfo(String schema, String sequenceName);

    String[] getTableNames(String schema);

    String[] getViewNames(String schema);

    List<String> getSchemaNames();

    /** "SCHEMA.TABLE" names of the structure-table property tables (tables with PROP_NAME and PROP_VALUE). */
    Set<String> getJChemPropertyTableNames();

    /** Re-reads the property table names from the database. */
    void buildJChemPropertyTableNames();
}
