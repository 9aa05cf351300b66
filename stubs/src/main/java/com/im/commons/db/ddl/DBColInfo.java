// Stand-in for the outside library type com.im.commons.db.ddl.DBColInfo: the description of a
// table column.
package com.im.commons.db.ddl;

import com.google.common.collect.ImmutableMap;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

/**
 * An immutable column description: name, type, NOT NULL flag, default value (plain, not a SQL
 * literal) and named properties (e.g. "chemicalTermsFormula"). Equal when all of these are.
 */
public final class DBColInfo {

    /** How the column is implemented. */
    public enum ImplementationType {
        STANDARD_COLUMN
    }

    private final String columnName;
    private final DBDatabaseInfo.NativeType nativeType;
    private final boolean required;
    private final String defaultValue;
    private final ImplementationType implType;
    private final boolean oracleTextIndex;
    private final ImmutableMap<String, String> properties;

    public DBColInfo(String columnName, DBDatabaseInfo.NativeType nativeType, boolean required, String defaultValue,
            ImplementationType implType) {
        this(columnName, nativeType, required, defaultValue, implType, false);
    }

    /** @param oracleTextIndex whether a text index is on the column */
    public DBColInfo(String columnName, DBDatabaseInfo.NativeType nativeType, boolean required, String defaultValue,
            ImplementationType implType, boolean oracleTextIndex) {
        this(columnName, nativeType, required, defaultValue, implType, oracleTextIndex, ImmutableMap.of());
    }

    private DBColInfo(String columnName, DBDatabaseInfo.NativeType nativeType, boolean required, String defaultValue,
            ImplementationType implType, boolean oracleTextIndex, ImmutableMap<String, String> properties) {
        this.columnName = columnName;
        this.nativeType = nativeType;
        this.required = required;
        this.defaultValue = defaultValue;
        this.implType = implType;
        this.oracleTextIndex = oracleTextIndex;
        this.properties = properties;
    }

    public String getColumnName() {
        return columnName;
    }

    public DBDatabaseInfo.NativeType getNativeType() {
        return nativeType;
    }

    /** The column's type as written in SQL, e.g. "VARCHAR(100)". */
    public String getColumnDefinition() {
        return nativeType.getDefinition();
    }

    public DBDatabaseInfo.ColumnSQLType getColumnType() {
        return nativeType.getColumnType();
    }

    public int getJdbcType() {
        return nativeType.getJdbcType();
    }

    /** True for a NOT NULL column. */
    public boolean isRequired() {
        return required;
    }

    /** The default value, or null for none. */
    public String getDefaultValue() {
        return defaultValue;
    }

    public boolean isOracleTextIndexPresent() {
        return oracleTextIndex;
    }

    /** The named property, or null. */
    public String getProperty(String name) {
        return properties.get(name);
    }

    /** A copy of this column with the property set to {@code value}. */
    public DBColInfo updateProperty(String name, String value) {
        Map<String, String> props = new LinkedHashMap<>(properties);
        props.put(name, value);
        return new DBColInfo(columnName, nativeType, required, defaultValue, implType, oracleTextIndex,
                ImmutableMap.copyOf(props));
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof DBColInfo)) {
            return false;
        }
        DBColInfo c = (DBColInfo) o;
        return required == c.required && oracleTextIndex == c.oracleTextIndex && Objects.equals(columnName, c.columnName)
                && Objects.equals(nativeType, c.nativeType) && Objects.equals(defaultValue, c.defaultValue)
                && implType == c.implType && properties.equals(c.properties);
    }

    @Override
    public int hashCode() {
        return Objects.hash(columnName, nativeType, required, defaultValue, implType, oracleTextIndex, properties);
    }

    @Override
    public String toString() {
        return columnName + " " + nativeType + (required ? " NOT NULL" : "")
                + (defaultValue != null ? " DEFAULT " + defaultValue : "") + (properties.isEmpty() ? "" : " " + properties);
    }
}
