// Stand-in for the outside library's Apache Derby platform: Derby SQL for the DDL the service runs, and
// metadata JDBC does not give, read from Derby's system tables.
package com.im.commons.db;

import com.google.common.base.Strings;
import com.google.common.collect.ImmutableSet;
import com.im.commons.db.ddl.DBColInfo;
import com.im.commons.db.ddl.DBConstraintInfo;
import com.im.commons.db.ddl.DBDatabaseInfo;
import com.im.commons.db.ddl.DBSequenceInfo;
import com.im.commons.db.ddl.DBTriggerInfo;
import com.im.commons.db.util.SchemaQualifiedName;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.sql.DataSource;

import org.springframework.jdbc.core.RowMapper;

/**
 * The platform for an Apache Derby database. Identifiers go into the SQL as given and unquoted, so
 * Derby stores them upper-cased; the default schema is the connection's current schema.
 */
public class DerbyDatabasePlatform extends AbstractDatabasePlatform {

    /** Schemas of Derby's own catalog and routines. */
    private static final Set<String> SYSTEM_SCHEMAS = ImmutableSet.of("SYS", "SYSCAT", "SYSCS_DIAG", "SYSCS_UTIL",
            "SYSFUN", "SYSIBM", "SYSPROC", "SYSSTAT", "NULLID", "SQLJ");

    public DerbyDatabasePlatform(DataSource dataSource) {
        super(dataSource, DBType.DERBY);
    }

    /*--- columns ---*/

    /** @param colDefault SQL expression of the default, or null for none */
    @Override
    public String sqlAddColumn(String schemaPlusTable, String columnName, String colClass, String nativeType,
            String colDefinition, String colDefault, boolean isNotNull) {
        return "ALTER TABLE " + schemaPlusTable + " ADD COLUMN " + columnName + " " + colDefinition
                + (colDefault == null ? "" : " DEFAULT " + colDefault) + (isNotNull ? " NOT NULL" : "");
    }

    @Override
    public String sqlDropColumn(String table, String columnName) {
        return "ALTER TABLE " + table + " DROP COLUMN " + columnName;
    }

    /** Derby can only widen a column this way (e.g. a longer VARCHAR). */
    @Override
    public String sqlAlterColumnSize(String table, String columnName, String columnDefinition) {
        return "ALTER TABLE " + table + " ALTER COLUMN " + columnName + " SET DATA TYPE " + columnDefinition;
    }

    /** Derby changes nullability alone; type and default stay as they are. */
    @Override
    public String sqlAlterColumnRequired(String schemaPlusTable, String columnName, String nativeType,
            String columnDefinition, String defaultValue, boolean required) {
        return "ALTER TABLE " + schemaPlusTable + " ALTER COLUMN " + columnName + (required ? " NOT NULL" : " NULL");
    }

    @Override
    public String sqlAlterColumnDefault(SchemaQualifiedName table, String column, Class columnClass, String nativeType,
            String columnDefinition, String defaultValue, boolean required) {
        return sqlAlterColumnDefault(table.toString(), column, nativeType, columnDefinition, defaultValue, required);
    }

    /** @param defaultValue SQL expression of the new default; null drops the default */
    @Override
    public String sqlAlterColumnDefault(String schemaPlusTable, String column, String nativeType, String columnDefinition,
            String defaultValue, boolean required) {
        return "ALTER TABLE " + schemaPlusTable + " ALTER COLUMN " + column
                + (defaultValue == null ? " DROP DEFAULT" : " DEFAULT " + defaultValue);
    }

    @Override
    public String sqlAlterColumnName(String table, String oldColumnName, String newColumnName, String definition) {
        return "RENAME COLUMN " + table + "." + oldColumnName + " TO " + newColumnName;
    }

    /** The table keeps its schema: Derby's RENAME TABLE takes an unqualified new name. */
    @Override
    public String sqlAlterTableName(String oldName, String newName) {
        return "RENAME TABLE " + oldName + " TO " + SchemaQualifiedName.splitSchemaFromTable(newName)[1];
    }

    /*--- indexes and constraints ---*/

    /** @param indexType "UNIQUE" for a unique index; anything else gives a plain index */
    @Override
    public String sqlAddIndex(String schemaPlusIndexName, String indexType, String schemaPlusTableName, String[] columns,
            boolean[] ascending) {
        List<String> cols = new ArrayList<>();
        for (int i = 0; i < columns.length; i++) {
            cols.add(columns[i] + (ascending[i] ? " ASC" : " DESC"));
        }
        return "CREATE " + ("UNIQUE".equalsIgnoreCase(indexType) ? "UNIQUE " : "") + "INDEX " + schemaPlusIndexName
                + " ON " + schemaPlusTableName + " (" + String.join(", ", cols) + ")";
    }

    @Override
    public String sqlDropIndex(String schemaPlusTable, String schemaPlusIndex) {
        return "DROP INDEX " + schemaPlusIndex;
    }

    /**
     * Derby has no statement that rebuilds one index; compressing the table with
     * SYSCS_COMPRESS_TABLE rebuilds the table and all of its indexes, the given one among them.
     */
    @Override
    public String sqlRebuildIndex(String schemaPlusTable, String schemaPlusIndex) {
        String[] parts = SchemaQualifiedName.splitSchemaFromTable(schemaPlusTable);
        String schema = parts[0] == null ? "CURRENT SCHEMA" : literal(storedName(parts[0]));
        return "CALL SYSCS_UTIL.SYSCS_COMPRESS_TABLE(" + schema + ", " + literal(storedName(parts[1])) + ", 1)";
    }

    @Override
    public String sqlAddUniqueConstraint(String constraintName, String schemaPlusTable, String[] columns) {
        return "ALTER TABLE " + schemaPlusTable + " ADD CONSTRAINT " + constraintName + " UNIQUE ("
                + String.join(", ", columns) + ")";
    }

    @Override
    public String sqlDropUniqueConstraint(String table, String constraintName, String[] columns) {
        return "ALTER TABLE " + table + " DROP CONSTRAINT " + constraintName;
    }

    @Override
    public String sqlDropPrimaryConstraint(String schemaPlusTable, String constraintName, String[] columns) {
        return "ALTER TABLE " + schemaPlusTable + " DROP PRIMARY KEY";
    }

    @Override
    public String sqlAddForeignKey(String fkName, String parentSchemaPlusTable, String dependentSchemaPlusTable,
            String[] parentCols, String[] dependentCols, String onDeleteRule, String onUpdateRule) {
        return "ALTER TABLE " + parentSchemaPlusTable + " ADD CONSTRAINT " + fkName + " FOREIGN KEY ("
                + String.join(", ", parentCols) + ") REFERENCES " + dependentSchemaPlusTable + " ("
                + String.join(", ", dependentCols) + ")"
                + (Strings.isNullOrEmpty(onDeleteRule) ? "" : " ON DELETE " + onDeleteRule)
                + (Strings.isNullOrEmpty(onUpdateRule) ? "" : " ON UPDATE " + onUpdateRule);
    }

    @Override
    public String sqlDropForeignKey(String schemaPlusFkTable, String fkName) {
        return "ALTER TABLE " + schemaPlusFkTable + " DROP FOREIGN KEY " + fkName;
    }

    /*--- sequences, tables, views ---*/

    /** An INTEGER sequence counting up from 1 (Derby would otherwise start at the type's minimum). */
    @Override
    public String sqlCreateSequence(String schemaPlusSequence) {
        return "CREATE SEQUENCE " + schemaPlusSequence + " AS INTEGER START WITH 1";
    }

    @Override
    public String sqlDropSequence(String schemaPlusSequence) {
        return "DROP SEQUENCE " + schemaPlusSequence + " RESTRICT";
    }

    /**
     * A table whose primary key is an INTEGER identity column (values generated unless given).
     *
     * @param extraCols further column definitions, comma-separated, or null/empty for none
     */
    @Override
    public String sqlCreateTable(String schemaPlusTable, String idColumnName, String extraCols) {
        return "CREATE TABLE " + schemaPlusTable + " (" + idColumnName
                + " INTEGER GENERATED BY DEFAULT AS IDENTITY NOT NULL PRIMARY KEY"
                + (Strings.isNullOrEmpty(extraCols) ? "" : ", " + extraCols) + ")";
    }

    @Override
    public String sqlCreateTable(String schemaPlusTable, List<DBDatabaseInfo.NativeType> columnDefs,
            List<String> columnNames) {
        List<String> cols = new ArrayList<>();
        for (int i = 0; i < columnNames.size(); i++) {
            cols.add(columnNames.get(i) + " " + columnDefs.get(i).getDefinition());
        }
        return "CREATE TABLE " + schemaPlusTable + " (" + String.join(", ", cols) + ")";
    }

    @Override
    public String sqlDropTable(String schemaPlusTable) {
        return "DROP TABLE " + schemaPlusTable;
    }

    @Override
    public String sqlCreateView(String viewName, String viewDefSQL) {
        return "CREATE VIEW " + viewName + " AS " + viewDefSQL;
    }

    @Override
    public String sqlDropView(String viewName) {
        return "DROP VIEW " + viewName;
    }

    /*--- metadata from the system tables ---*/

    @Override
    public DBSequenceInfo buildSequenceInfo(String schema, String sequenceName) {
        String s = schema == null ? getDefaultSchemaName() : schema;
        String sql = "SELECT s.SCHEMANAME, q.SEQUENCENAME, q.SEQUENCEDATATYPE FROM SYS.SYSSEQUENCES q"
                + " JOIN SYS.SYSSCHEMAS s ON s.SCHEMAID = q.SCHEMAID WHERE s.SCHEMANAME = ? AND q.SEQUENCENAME = ?";
        RowMapper<DBSequenceInfo> mapper = (rs, i) -> new DBSequenceInfo(rs.getString(1), rs.getString(2), rs.getString(3));
        return withConnection(con -> {
            List<DBSequenceInfo> found = query(con, sql, mapper, s, sequenceName);
            if (found.isEmpty()) {
                found = query(con, sql, mapper, storedName(s), storedName(sequenceName));
            }
            return found.isEmpty() ? null : found.get(0);
        });
    }

    @Override
    protected List<DBConstraintInfo> readUniqueConstraints(Connection con, String schema, String table,
            Map<String, List<String>> indexColumns) throws SQLException {
        // A constraint's backing index is one of its conglomerates; its columns are the index's.
        List<String[]> rows = query(con, "SELECT c.CONSTRAINTNAME, g.CONGLOMERATENAME FROM SYS.SYSCONSTRAINTS c"
                + " JOIN SYS.SYSTABLES t ON t.TABLEID = c.TABLEID JOIN SYS.SYSSCHEMAS s ON s.SCHEMAID = t.SCHEMAID"
                + " JOIN SYS.SYSKEYS k ON k.CONSTRAINTID = c.CONSTRAINTID"
                + " JOIN SYS.SYSCONGLOMERATES g ON g.CONGLOMERATEID = k.CONGLOMERATEID"
                + " WHERE c.TYPE = 'U' AND s.SCHEMANAME = ? AND t.TABLENAME = ? ORDER BY c.CONSTRAINTNAME",
                (rs, i) -> new String[]{rs.getString(1), rs.getString(2)}, schema, table);
        Map<String, DBConstraintInfo> constraints = new LinkedHashMap<>();
        for (String[] row : rows) {
            List<String> cols = indexColumns.get(row[1]);
            if (cols != null && !constraints.containsKey(row[0])) {
                constraints.put(row[0], new DBConstraintInfo(row[0], cols.toArray(new String[0])));
            }
        }
        return new ArrayList<>(constraints.values());
    }

    @Override
    protected List<DBTriggerInfo> readTriggers(Connection con, String schema, String table) throws SQLException {
        return query(con, "SELECT ts.SCHEMANAME, tr.TRIGGERNAME FROM SYS.SYSTRIGGERS tr"
                + " JOIN SYS.SYSSCHEMAS ts ON ts.SCHEMAID = tr.SCHEMAID JOIN SYS.SYSTABLES t ON t.TABLEID = tr.TABLEID"
                + " JOIN SYS.SYSSCHEMAS s ON s.SCHEMAID = t.SCHEMAID WHERE s.SCHEMANAME = ? AND t.TABLENAME = ?"
                + " ORDER BY tr.TRIGGERNAME",
                (rs, i) -> new DBTriggerInfo(rs.getString(1), rs.getString(2), table), schema, table);
    }

    /** Derby keeps the whole statement, "CREATE VIEW name AS SELECT ...". */
    @Override
    protected String readViewSql(Connection con, String schema, String view) throws SQLException {
        List<String> sql = query(con, "SELECT v.VIEWDEFINITION FROM SYS.SYSVIEWS v JOIN SYS.SYSTABLES t ON t.TABLEID = v.TABLEID"
                + " JOIN SYS.SYSSCHEMAS s ON s.SCHEMAID = t.SCHEMAID WHERE s.SCHEMANAME = ? AND t.TABLENAME = ?",
                (rs, i) -> rs.getString(1), schema, view);
        return sql.isEmpty() ? null : sql.get(0);
    }

    @Override
    protected boolean isSystemSchema(String schema) {
        return SYSTEM_SCHEMAS.contains(schema);
    }

    /** Derby rows have no pseudo columns (no row id visible to SQL). */
    @Override
    protected List<DBColInfo> getPseudoColumnInfos() {
        return Collections.emptyList();
    }

    /** The name as Derby stores an unquoted identifier. */
    private static String storedName(String identifier) {
        return identifier.toUpperCase(Locale.ENGLISH);
    }

    private static String literal(String value) {
        return "'" + value.replace("'", "''") + "'";
    }
}
