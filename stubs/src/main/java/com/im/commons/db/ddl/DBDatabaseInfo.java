// Stand-in for the outside library type com.im.commons.db.ddl.DBDatabaseInfo: facts about the
// running database and its column types, and SQL literals for values.
package com.im.commons.db.ddl;

import com.im.commons.db.DBType;

import java.sql.JDBCType;
import java.sql.Types;
import java.util.Locale;
import java.util.Objects;

/**
 * Describes the running database: its kind, how it folds unquoted names, and its column types.
 * No cartridge is installed on it.
 */
public class DBDatabaseInfo {

    private final DBType dbType;
    private final boolean upperCaseNames;
    private final boolean lowerCaseNames;
    private final SQLWriter sqlWriter = new SQLWriter();

    /**
     * @param convertNamesToUpperCase whether the database stores unquoted names in upper case
     * @param convertNamesToLowerCase whether the database stores unquoted names in lower case
     */
    public DBDatabaseInfo(DBType dbType, boolean convertNamesToUpperCase, boolean convertNamesToLowerCase) {
        this.dbType = dbType;
        this.upperCaseNames = convertNamesToUpperCase;
        this.lowerCaseNames = convertNamesToLowerCase;
    }

    public DBType getDBType() {
        return dbType;
    }

    public boolean convertNamesToUpperCase() {
        return upperCaseNames;
    }

    public boolean convertNamesToLowerCase() {
        return lowerCaseNames;
    }

    /** The owner of the structure cartridge, or null: there is none. */
    public String getCartridgeOwner() {
        return null;
    }

    public boolean isCartridgeInstalled() {
        return false;
    }

    /** The cartridge's table version, or null: there is no cartridge. */
    public String getJChemCartServerJChemTableVersion() {
        return null;
    }

    /** The type name as the database reports it; no correction is needed here. */
    public String fixNativeType(String dataTypeName) {
        return dataTypeName;
    }

    /** A type without size; a null name becomes the JDBC name of the type. */
    public NativeType nativeType(int jdbcType, String nativeTypeName) {
        return new NativeType(jdbcType, nativeTypeName, null, null);
    }

    public NativeType nativeType(int jdbcType, String nativeTypeName, int size) {
        return new NativeType(jdbcType, nativeTypeName, size, null);
    }

    public NativeType nativeType(int jdbcType, String nativeTypeName, int size, int scale) {
        return new NativeType(jdbcType, nativeTypeName, size, scale);
    }

    /**
     * The plain default value from the column default the metadata reports: null for none, NULL
     * or an identity column; a quoted literal is unquoted; anything else (numbers, CURRENT_...)
     * stays as is.
     */
    public String prepareDefaultFromDatabaseMetadata(String def, ColumnSQLType type) {
        if (def == null) {
            return null;
        }
        String d = def.trim();
        if (d.equalsIgnoreCase("NULL") || d.startsWith("GENERATED_") || d.startsWith("AUTOINCREMENT")) {
            return null;
        }
        if (d.length() >= 2 && d.startsWith("'") && d.endsWith("'")) {
            return d.substring(1, d.length() - 1).replace("''", "'");
        }
        return d;
    }

    public SQLWriter getSQLWriter() {
        return sqlWriter;
    }

    /** Writes values as SQL literals. */
    public static final class SQLWriter {

        private SQLWriter() {
        }

        /**
         * The literal for {@code value} in a column of {@code type}: character and date/time values
         * quoted (quotes doubled; CURRENT_... kept for date/time), other values as given, null as NULL.
         */
        public String writeValueToSQL(String value, ColumnSQLType type) {
            if (value == null) {
                return "NULL";
            }
            switch (type) {
                case DATE:
                case TIME:
                case TIMESTAMP:
                    if (value.trim().toUpperCase(Locale.ROOT).startsWith("CURRENT")) {
                        return value;
                    }
                    return quote(value);
                case VARCHAR:
                case CLOB:
                    return quote(value);
                default:
                    return value;
            }
        }

        private static String quote(String value) {
            return "'" + value.replace("'", "''") + "'";
        }
    }

    /** Kinds of column values, as far as writing them as SQL differs. */
    public enum ColumnSQLType {
        VARCHAR, CLOB, INTEGER, DECIMAL, FLOAT, DATE, TIME, TIMESTAMP, BOOLEAN, BINARY, BLOB, OTHER;

        /** The kind of a java.sql.Types code. */
        public static ColumnSQLType forJdbcType(int jdbcType) {
            switch (jdbcType) {
                case Types.CHAR: case Types.VARCHAR: case Types.LONGVARCHAR:
                case Types.NCHAR: case Types.NVARCHAR: case Types.LONGNVARCHAR:
                    return VARCHAR;
                case Types.CLOB: case Types.NCLOB:
                    return CLOB;
                case Types.TINYINT: case Types.SMALLINT: case Types.INTEGER: case Types.BIGINT:
                    return INTEGER;
                case Types.DECIMAL: case Types.NUMERIC:
                    return DECIMAL;
                case Types.FLOAT: case Types.REAL: case Types.DOUBLE:
                    return FLOAT;
                case Types.DATE:
                    return DATE;
                case Types.TIME: case Types.TIME_WITH_TIMEZONE:
                    return TIME;
                case Types.TIMESTAMP: case Types.TIMESTAMP_WITH_TIMEZONE:
                    return TIMESTAMP;
                case Types.BOOLEAN: case Types.BIT:
                    return BOOLEAN;
                case Types.BINARY: case Types.VARBINARY: case Types.LONGVARBINARY:
                    return BINARY;
                case Types.BLOB:
                    return BLOB;
                default:
                    return OTHER;
            }
        }
    }

    /** A column type: JDBC type code, database type name, size and scale (each may be null). */
    public static final class NativeType {

        private final int jdbcType;
        private final String nativeType;
        private final Integer size;
        private final Integer scale;

        /** A null name becomes the JDBC name of the type. */
        public NativeType(int jdbcType, String nativeType, Integer size, Integer scale) {
            this.jdbcType = jdbcType;
            this.nativeType = nativeType != null ? nativeType : JDBCType.valueOf(jdbcType).getName();
            this.size = size;
            this.scale = scale;
        }

        public int getJdbcType() {
            return jdbcType;
        }

        /** The database's type name, e.g. "VARCHAR". */
        public String getNativeType() {
            return nativeType;
        }

        public ColumnSQLType getColumnType() {
            return ColumnSQLType.forJdbcType(jdbcType);
        }

        /**
         * The type as written in a column definition, e.g. "VARCHAR(100)", "DECIMAL(10,2)",
         * "INTEGER": the size only for character, binary, LOB and decimal types (put inside a "()"
         * the name already has), the scale only for decimal types.
         */
        public String getDefinition() {
            if (size == null) {
                return nativeType;
            }
            String args;
            switch (jdbcType) {
                case Types.DECIMAL: case Types.NUMERIC:
                    args = scale == null ? "(" + size + ")" : "(" + size + "," + scale + ")";
                    break;
                case Types.CHAR: case Types.VARCHAR: case Types.NCHAR: case Types.NVARCHAR:
                case Types.BINARY: case Types.VARBINARY: case Types.CLOB: case Types.NCLOB: case Types.BLOB:
                    args = "(" + size + ")";
                    break;
                default:
                    return nativeType;
            }
            return nativeType.contains("()") ? nativeType.replace("()", args) : nativeType + args;
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof NativeType)) {
                return false;
            }
            NativeType t = (NativeType) o;
            return jdbcType == t.jdbcType && nativeType.equals(t.nativeType)
                    && Objects.equals(size, t.size) && Objects.equals(scale, t.scale);
        }

        @Override
        public int hashCode() {
            return Objects.hash(jdbcType, nativeType, size, scale);
        }

        @Override
        public String toString() {
            return getDefinition();
        }
    }
}
