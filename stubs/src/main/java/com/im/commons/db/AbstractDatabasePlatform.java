// Stand-in for the outside library type com.im.commons.db.AbstractDatabasePlatform: the database-neutral part
// of a platform, reading table metadata through JDBC DatabaseMetaData.
package com.im.commons.db;

import com.chemaxon.ijc.db.dao.schema.api.IjcSchemaDaoFactory;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.im.commons.db.ddl.DBColInfo;
import com.im.commons.db.ddl.DBConstraintInfo;
import com.im.commons.db.ddl.DBDatabaseInfo;
import com.im.commons.db.ddl.DBForeignKeyInfo;
import com.im.commons.db.ddl.DBIndexInfo;
import com.im.commons.db.ddl.DBTableInfo;
import com.im.commons.db.ddl.DBTableInfoImpl;
import com.im.commons.db.ddl.DBTriggerInfo;
import com.im.commons.db.ddl.LazyLoader;
import com.im.commons.db.util.SchemaQualifiedName;
import com.im.commons.progress.DFFeedback;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.sql.DataSource;

import org.springframework.jdbc.core.ConnectionCallback;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;

/**
 * Platform over a data source. Tables, columns, primary keys, indexes and foreign keys come from
 * JDBC metadata; unique constraints, triggers, view text, sequences and the SQL come from the
 * database-specific subclass. Names are looked up as given and, when that fails, upper-cased (as
 * the database stores unquoted identifiers).
 */
public abstract class AbstractDatabasePlatform implements DatabasePlatformX {

    private static final Logger LOG = Logger.getLogger(AbstractDatabasePlatform.class.getName());
    private static final String[] TABLES_AND_VIEWS = {"TABLE", "VIEW"};

    private final DataSource dataSource;
    private final JdbcTemplate jdbcTemplate;
    private final String defaultSchemaName;
    private final DBDatabaseInfo dbInfo;
    /** Schemas searched for property tables besides the default one; null until set = all schemas. */
    private volatile List<String> usedSchemas;
    private volatile Set<String> propertyTableNames;

    /** Reads the default schema (the connection's current schema) and the identifier case rule. */
    protected AbstractDatabasePlatform(DataSource dataSource, DBType dbType) {
        this.dataSource = Preconditions.checkNotNull(dataSource, "dataSource");
        this.jdbcTemplate = new JdbcTemplate(dataSource);
        Object[] read = jdbcTemplate.execute((ConnectionCallback<Object[]>) con -> {
            DatabaseMetaData md = con.getMetaData();
            return new Object[]{con.getSchema(),
                new DBDatabaseInfo(dbType, md.storesUpperCaseIdentifiers(), md.storesLowerCaseIdentifiers())};
        });
        this.defaultSchemaName = (String) read[0];
        this.dbInfo = (DBDatabaseInfo) read[1];
    }

    /*--- database-specific parts ---*/

    /** Unique constraints of a stored table, given its indexes' column names by index name. */
    protected abstract List<DBConstraintInfo> readUniqueConstraints(Connection con, String schema, String table,
            Map<String, List<String>> indexColumns) throws SQLException;

    protected abstract List<DBTriggerInfo> readTriggers(Connection con, String schema, String table) throws SQLException;

    /** The defining SQL of a stored view. */
    protected abstract String readViewSql(Connection con, String schema, String view) throws SQLException;

    /** Whether the schema belongs to the database's own catalog. */
    protected abstract boolean isSystemSchema(String schema);

    /** Columns every row has without their being declared (like a row id). */
    protected abstract List<DBColInfo> getPseudoColumnInfos();

    /*--- platform ---*/

    @Override
    public DataSource getDataSource() {
        return dataSource;
    }

    @Override
    public JdbcTemplate getJdbcTemplate() {
        return jdbcTemplate;
    }

    @Override
    public DBDatabaseInfo getDBInfo() {
        return dbInfo;
    }

    @Override
    public String getDefaultSchemaName() {
        return defaultSchemaName;
    }

    @Override
    public Set<String> getMetaTableNames() {
        return IjcSchemaDaoFactory.META_TABLE_NAMES;
    }

    @Override
    public void executeDDL(String sql, boolean journal) {
        LOG.log(journal ? Level.INFO : Level.FINE, "DDL: {0}", sql);
        jdbcTemplate.execute(sql);
    }

    /** The schemas in use; property tables are then looked for only there and in the default schema. */
    public void setUsedSchemas(List<String> dbSchemaNames) {
        usedSchemas = ImmutableList.copyOf(dbSchemaNames);
        propertyTableNames = null;
    }

    /**
     * Adds the platform's pseudo columns that the list lacks.
     *
     * @param names names of the pseudo columns to add, null for all
     */
    public void addPseudoColumnInfos(List<DBColInfo> columns, Collection<String> names) {
        for (DBColInfo pseudo : getPseudoColumnInfos()) {
            boolean wanted = names == null || names.contains(pseudo.getColumnName());
            if (wanted && columns.stream().noneMatch(c -> c.getColumnName().equalsIgnoreCase(pseudo.getColumnName()))) {
                columns.add(pseudo);
            }
        }
    }

    /*--- names ---*/

    @Override
    public List<String> getSchemaNames() {
        return withConnection(con -> {
            List<String> names = new ArrayList<>();
            try (ResultSet rs = con.getMetaData().getSchemas()) {
                while (rs.next()) {
                    String s = rs.getString("TABLE_SCHEM");
                    if (!isSystemSchema(s)) {
                        names.add(s);
                    }
                }
            }
            return names;
        });
    }

    @Override
    public String[] getTableNames(String schema) {
        return namesOfType(schema, "TABLE");
    }

    @Override
    public String[] getViewNames(String schema) {
        return namesOfType(schema, "VIEW");
    }

    private String[] namesOfType(String schema, String type) {
        return withConnection(con -> {
            Map<String, String> found = listTables(con.getMetaData(), resolveSchema(con.getMetaData(), schema));
            return found.entrySet().stream().filter(e -> type.equals(e.getValue())).map(Map.Entry::getKey)
                    .toArray(String[]::new);
        });
    }

    @Override
    public Set<String> getJChemPropertyTableNames() {
        Set<String> names = propertyTableNames;
        if (names == null) {
            buildJChemPropertyTableNames();
            names = propertyTableNames;
        }
        return names;
    }

    @Override
    public void buildJChemPropertyTableNames() {
        List<String> used = usedSchemas;
        propertyTableNames = withConnection(con -> {
            DatabaseMetaData md = con.getMetaData();
            Set<String> withName = tablesWithColumn(md, "PROP_NAME");
            Set<String> withValue = tablesWithColumn(md, "PROP_VALUE");
            Set<String> result = new LinkedHashSet<>();
            for (String sqn : withName) {
                String[] parts = SchemaQualifiedName.splitSchemaFromTable(sqn);
                boolean inScope = used == null || parts[0].equals(defaultSchemaName) || used.stream()
                        .anyMatch(parts[0]::equalsIgnoreCase);
                if (inScope && withValue.contains(sqn) && "TABLE".equals(lookupTableType(md, parts[0], parts[1]))) {
                    result.add(sqn);
                }
            }
            return ImmutableSet.copyOf(result);
        });
        LOG.log(Level.FINE, "Property tables: {0}", propertyTableNames);
    }

    /** "SCHEMA.TABLE" of every table or view with a column of exactly this name. */
    private static Set<String> tablesWithColumn(DatabaseMetaData md, String column) throws SQLException {
        Set<String> tables = new HashSet<>();
        try (ResultSet rs = md.getColumns(null, null, "%", column)) {
            while (rs.next()) {
                if (column.equals(rs.getString("COLUMN_NAME"))) {
                    tables.add(SchemaQualifiedName.schemaPlusTable(rs.getString("TABLE_SCHEM"), rs.getString("TABLE_NAME")));
                }
            }
        }
        return tables;
    }

    /*--- table infos ---*/

    @Override
    public DBTableInfo buildTableInfo(String schema, String table, LazyLoader lazyLoader, DFFeedback feedback) {
        return buildTableInfoFull(schema, table, lazyLoader, feedback);
    }

    @Override
    public DBTableInfo buildTableInfoFull(String schema, String table, LazyLoader lazyLoader, DFFeedback feedback) {
        return withConnection(con -> {
            String[] found = findTable(con.getMetaData(), schema, table);
            return found == null ? null : readTableInfo(con, found[0], found[1], found[2]);
        });
    }

    @Override
    public Map<String, DBTableInfo> buildTableInfos(String schema, Collection<String> schemaPlusTableNames,
            LazyLoader lazyLoader, DFFeedback feedback) {
        Set<String> eager = new HashSet<>();
        for (String name : schemaPlusTableNames) {
            String[] parts = SchemaQualifiedName.splitSchemaFromTable(name);
            eager.add(SchemaQualifiedName.schemaPlusTable(parts[0] == null ? defaultSchemaName : parts[0], parts[1])
                    .toUpperCase(Locale.ENGLISH));
        }
        return buildAll(schema, lazyLoader, eager);
    }

    @Override
    public Map<String, DBTableInfo> buildTableInfosLazy(String schema, LazyLoader lazyLoader, DFFeedback feedback) {
        return buildAll(schema, lazyLoader, Collections.<String>emptySet());
    }

    /** Every table and view of the schema: read now when named in eager or without a loader, else lazily. */
    private Map<String, DBTableInfo> buildAll(String schema, LazyLoader lazyLoader, Set<String> eager) {
        return withConnection(con -> {
            String s = resolveSchema(con.getMetaData(), schema);
            Map<String, DBTableInfo> infos = new LinkedHashMap<>();
            for (Map.Entry<String, String> e : listTables(con.getMetaData(), s).entrySet()) {
                String key = SchemaQualifiedName.schemaPlusTable(s, e.getKey());
                DBTableInfo.Type type = "VIEW".equals(e.getValue()) ? DBTableInfo.Type.VIEW : DBTableInfo.Type.TABLE;
                infos.put(key, lazyLoader == null || eager.contains(key.toUpperCase(Locale.ENGLISH))
                        ? readTableInfo(con, s, e.getKey(), e.getValue())
                        : DBTableInfoImpl.createLazy(s, e.getKey(), type, lazyLoader));
            }
            return infos;
        });
    }

    @Override
    public DBColInfo buildColumnInfoForColumn(String schema, String table, String column) {
        return withConnection(con -> {
            String[] found = findTable(con.getMetaData(), schema, table);
            if (found == null) {
                return null;
            }
            for (DBColInfo ci : readColumns(con.getMetaData(), found[0], found[1])) {
                if (ci.getColumnName().equals(column)) {
                    return ci;
                }
            }
            return null;
        });
    }

    @Override
    public List<DBIndexInfo> buildIndexInfoForTable(String schema, String table, boolean approximate) {
        return withConnection(con -> {
            DatabaseMetaData md = con.getMetaData();
            String[] found = findTable(md, schema, table);
            return found == null ? Collections.<DBIndexInfo>emptyList()
                    : readIndexes(found[0], found[1], readColumns(md, found[0], found[1]), readIndexColumns(md, found[0], found[1]));
        });
    }

    @Override
    public List<DBConstraintInfo> buildConstraintInfosForTable(String schema, String table, List<DBColInfo> columns,
            boolean approximate) {
        return withConnection(con -> {
            String[] found = findTable(con.getMetaData(), schema, table);
            return found == null ? Collections.<DBConstraintInfo>emptyList()
                    : readUniqueConstraints(con, found[0], found[1], readIndexColumns(con.getMetaData(), found[0], found[1]));
        });
    }

    @Override
    public List<DBForeignKeyInfo> buildExportedForeignKeyInfoForTable(String schema, String table, boolean approximate) {
        return withConnection(con -> {
            DatabaseMetaData md = con.getMetaData();
            String[] found = findTable(md, schema, table);
            if (found == null) {
                return Collections.<DBForeignKeyInfo>emptyList();
            }
            try (ResultSet rs = md.getExportedKeys(null, found[0], found[1])) {
                return readForeignKeys(rs);
            }
        });
    }

    /** Full info of a stored table or view. */
    private DBTableInfo readTableInfo(Connection con, String schema, String table, String tableType) throws SQLException {
        DatabaseMetaData md = con.getMetaData();
        List<DBColInfo> columns = readColumns(md, schema, table);
        if ("VIEW".equals(tableType)) {
            return new DBTableInfoImpl(schema, table, DBTableInfo.Type.VIEW, columns, null, readViewSql(con, schema, table),
                    null, null, null, null, null);
        }
        List<String> pk = new ArrayList<>();
        try (ResultSet rs = md.getPrimaryKeys(null, schema, table)) {
            Map<Integer, String> bySeq = new TreeMap<>();
            while (rs.next()) {
                bySeq.put(rs.getInt("KEY_SEQ"), rs.getString("COLUMN_NAME"));
            }
            pk.addAll(bySeq.values());
        }
        Map<String, List<String>> indexColumns = readIndexColumns(md, schema, table);
        List<DBForeignKeyInfo> imported;
        try (ResultSet rs = md.getImportedKeys(null, schema, table)) {
            imported = readForeignKeys(rs);
        }
        List<DBForeignKeyInfo> exported;
        try (ResultSet rs = md.getExportedKeys(null, schema, table)) {
            exported = readForeignKeys(rs);
        }
        return new DBTableInfoImpl(schema, table, DBTableInfo.Type.TABLE, columns, pk, null,
                readIndexes(schema, table, columns, indexColumns), readUniqueConstraints(con, schema, table, indexColumns),
                imported, exported, readTriggers(con, schema, table));
    }

    private List<DBColInfo> readColumns(DatabaseMetaData md, String schema, String table) throws SQLException {
        List<DBColInfo> columns = new ArrayList<>();
        try (ResultSet rs = md.getColumns(null, schema, table, "%")) {
            while (rs.next()) {
                if (!schema.equals(rs.getString("TABLE_SCHEM")) || !table.equals(rs.getString("TABLE_NAME"))) {
                    continue;
                }
                int jdbcType = rs.getInt("DATA_TYPE");
                String typeName = dbInfo.fixNativeType(rs.getString("TYPE_NAME"));
                int size = rs.getInt("COLUMN_SIZE");
                boolean noSize = rs.wasNull();
                int scale = rs.getInt("DECIMAL_DIGITS");
                boolean noScale = rs.wasNull();
                DBDatabaseInfo.NativeType nt = noSize ? dbInfo.nativeType(jdbcType, typeName)
                        : noScale ? dbInfo.nativeType(jdbcType, typeName, size)
                        : dbInfo.nativeType(jdbcType, typeName, size, scale);
                // An identity column reports its generation mode as COLUMN_DEF; that is no default value.
                String def = "YES".equals(rs.getString("IS_AUTOINCREMENT")) ? null : rs.getString("COLUMN_DEF");
                boolean required = rs.getInt("NULLABLE") != DatabaseMetaData.columnNullable;
                columns.add(new DBColInfo(rs.getString("COLUMN_NAME"), nt, required,
                        dbInfo.prepareDefaultFromDatabaseMetadata(def, nt.getColumnType()),
                        DBColInfo.ImplementationType.STANDARD_COLUMN));
            }
        }
        return columns;
    }

    /** Column names of each index of the table, in index order, by index name. */
    private static Map<String, List<String>> readIndexColumns(DatabaseMetaData md, String schema, String table)
            throws SQLException {
        Map<String, Map<Integer, String>> byIndex = new LinkedHashMap<>();
        try (ResultSet rs = md.getIndexInfo(null, schema, table, false, false)) {
            while (rs.next()) {
                String index = rs.getString("INDEX_NAME");
                String column = rs.getString("COLUMN_NAME");
                if (index != null && column != null && rs.getShort("TYPE") != DatabaseMetaData.tableIndexStatistic) {
                    byIndex.computeIfAbsent(index, k -> new TreeMap<>()).put(rs.getInt("ORDINAL_POSITION"), column);
                }
            }
        }
        Map<String, List<String>> result = new LinkedHashMap<>();
        byIndex.forEach((k, v) -> result.put(k, new ArrayList<>(v.values())));
        return result;
    }

    /** Index infos; an index lies in its table's schema. */
    private static List<DBIndexInfo> readIndexes(String schema, String table, List<DBColInfo> columns,
            Map<String, List<String>> indexColumns) {
        List<DBIndexInfo> indexes = new ArrayList<>();
        for (Map.Entry<String, List<String>> e : indexColumns.entrySet()) {
            DBColInfo[] cols = e.getValue().stream()
                    .map(n -> columns.stream().filter(c -> c.getColumnName().equals(n)).findFirst().orElse(null))
                    .toArray(DBColInfo[]::new);
            indexes.add(new DBIndexInfo(schema, e.getKey(), schema, table, cols));
        }
        return indexes;
    }

    /** Foreign keys from a JDBC imported/exported keys result, one info per key, columns in key order. */
    private static List<DBForeignKeyInfo> readForeignKeys(ResultSet rs) throws SQLException {
        Map<String, DBForeignKeyInfo> keys = new LinkedHashMap<>();
        Map<String, Map<Integer, String[]>> columns = new HashMap<>();
        while (rs.next()) {
            String id = rs.getString("FKTABLE_SCHEM") + '.' + rs.getString("FKTABLE_NAME") + '.' + rs.getString("FK_NAME");
            if (!keys.containsKey(id)) {
                DBForeignKeyInfo fk = new DBForeignKeyInfo();
                fk.setFkSchemaName(rs.getString("FKTABLE_SCHEM"));
                fk.setFkTableName(rs.getString("FKTABLE_NAME"));
                fk.setFkName(rs.getString("FK_NAME"));
                fk.setPkSchemaName(rs.getString("PKTABLE_SCHEM"));
                fk.setPkTableName(rs.getString("PKTABLE_NAME"));
                fk.setPkName(rs.getString("PK_NAME"));
                fk.setDeleteAction(rule(rs.getInt("DELETE_RULE")));
                fk.setUpdateAction(rule(rs.getInt("UPDATE_RULE")));
                keys.put(id, fk);
            }
            columns.computeIfAbsent(id, k -> new TreeMap<>())
                    .put(rs.getInt("KEY_SEQ"), new String[]{rs.getString("FKCOLUMN_NAME"), rs.getString("PKCOLUMN_NAME")});
        }
        keys.forEach((id, fk) -> {
            Collection<String[]> pairs = columns.get(id).values();
            fk.setFkColumnNames(pairs.stream().map(c -> c[0]).toArray(String[]::new));
            fk.setPkColumnNames(pairs.stream().map(c -> c[1]).toArray(String[]::new));
        });
        return new ArrayList<>(keys.values());
    }

    /** The SQL words of a JDBC referential action. */
    private static String rule(int jdbcRule) {
        switch (jdbcRule) {
            case DatabaseMetaData.importedKeyCascade:
                return "CASCADE";
            case DatabaseMetaData.importedKeySetNull:
                return "SET NULL";
            case DatabaseMetaData.importedKeySetDefault:
                return "SET DEFAULT";
            case DatabaseMetaData.importedKeyRestrict:
                return "RESTRICT";
            default:
                return "NO ACTION";
        }
    }

    /*--- name lookup ---*/

    /** {schema, table, "TABLE" or "VIEW"} as stored, or null when there is no such table or view. */
    private String[] findTable(DatabaseMetaData md, String schema, String table) throws SQLException {
        String s = schema == null ? defaultSchemaName : schema;
        String type = lookupTableType(md, s, table);
        if (type == null) {
            s = s.toUpperCase(Locale.ENGLISH);
            table = table.toUpperCase(Locale.ENGLISH);
            type = lookupTableType(md, s, table);
        }
        return type == null ? null : new String[]{s, table, type};
    }

    /** "TABLE" or "VIEW" for exactly this stored name, else null (metadata patterns are filtered to exact names). */
    private static String lookupTableType(DatabaseMetaData md, String schema, String table) throws SQLException {
        try (ResultSet rs = md.getTables(null, schema, table, TABLES_AND_VIEWS)) {
            while (rs.next()) {
                if (schema.equals(rs.getString("TABLE_SCHEM")) && table.equals(rs.getString("TABLE_NAME"))) {
                    return rs.getString("TABLE_TYPE");
                }
            }
        }
        return null;
    }

    /** Names of the schema's tables and views with their type, by name. */
    private static Map<String, String> listTables(DatabaseMetaData md, String schema) throws SQLException {
        Map<String, String> tables = new TreeMap<>();
        try (ResultSet rs = md.getTables(null, schema, "%", TABLES_AND_VIEWS)) {
            while (rs.next()) {
                if (schema.equals(rs.getString("TABLE_SCHEM"))) {
                    tables.put(rs.getString("TABLE_NAME"), rs.getString("TABLE_TYPE"));
                }
            }
        }
        return tables;
    }

    /** The stored schema name: the default for null, the name as given if it exists, else upper-cased. */
    private String resolveSchema(DatabaseMetaData md, String schema) throws SQLException {
        if (schema == null) {
            return defaultSchemaName;
        }
        try (ResultSet rs = md.getSchemas(null, schema)) {
            while (rs.next()) {
                if (schema.equals(rs.getString("TABLE_SCHEM"))) {
                    return schema;
                }
            }
        }
        return schema.toUpperCase(Locale.ENGLISH);
    }

    /*--- JDBC helpers ---*/

    /** Runs the callback on one connection; SQLExceptions become DataAccessExceptions. */
    protected <T> T withConnection(ConnectionCallback<T> callback) {
        return jdbcTemplate.execute(callback);
    }

    /** Rows of a query with positional parameters. */
    protected static <T> List<T> query(Connection con, String sql, RowMapper<T> mapper, Object... args)
            throws SQLException {
        try (PreparedStatement ps = con.prepareStatement(sql)) {
            for (int i = 0; i < args.length; i++) {
                ps.setObject(i + 1, args[i]);
            }
            List<T> rows = new ArrayList<>();
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    rows.add(mapper.mapRow(rs, rows.size()));
                }
            }
            return rows;
        }
    }
}
