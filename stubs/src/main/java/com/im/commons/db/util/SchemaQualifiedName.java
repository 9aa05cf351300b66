// Stand-in for the outside library type com.im.commons.db.util.SchemaQualifiedName: a table (or
// other object) name with an optional schema.
package com.im.commons.db.util;

import com.google.common.base.Strings;
import com.im.commons.db.ddl.DBTableInfo;

import java.util.Locale;
import java.util.Objects;

/**
 * An immutable schema-qualified name. {@link #toString()} is "SCHEMA.TABLE", or "TABLE" when there
 * is no schema. Equality ignores case, as unquoted SQL identifiers do.
 */
public final class SchemaQualifiedName {

    private final String schema;
    private final String table;

    /** @param schema the schema, null (or empty) for none */
    public SchemaQualifiedName(String schema, String table) {
        this.schema = Strings.emptyToNull(schema);
        this.table = table;
    }

    /** The name of the given table: its schema and name. */
    public SchemaQualifiedName(DBTableInfo ti) {
        this(ti.getSchema(), ti.getName());
    }

    /** Parses "SCHEMA.TABLE" or "TABLE" (then the schema is null); the schema ends at the first '.'. */
    public static SchemaQualifiedName valueOf(String schemaPlusTable) {
        String[] parts = splitSchemaFromTable(schemaPlusTable);
        return new SchemaQualifiedName(parts[0], parts[1]);
    }

    /** "schema.table", or just the table when schema is null or empty. */
    public static String schemaPlusTable(String schema, String table) {
        return Strings.isNullOrEmpty(schema) ? table : schema + '.' + table;
    }

    /** {schema, name} of "schema.name"; the schema is null when the name has no '.'. */
    public static String[] splitSchemaFromTable(String schemaPlusName) {
        int dot = schemaPlusName.indexOf('.');
        return dot < 0 ? new String[]{null, schemaPlusName}
                : new String[]{schemaPlusName.substring(0, dot), schemaPlusName.substring(dot + 1)};
    }

    /** {@code name} qualified with {@code defaultSchema} unless it has a schema already or defaultSchema is null. */
    public static String addSchemaToTableIfMissing(String defaultSchema, String name) {
        return defaultSchema == null || name.indexOf('.') >= 0 ? name : schemaPlusTable(defaultSchema, name);
    }

    /** The schema, null for an unqualified name. */
    public String getSchema() {
        return schema;
    }

    public String getTable() {
        return table;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof SchemaQualifiedName)) {
            return false;
        }
        SchemaQualifiedName other = (SchemaQualifiedName) o;
        return fold(schema).equals(fold(other.schema)) && fold(table).equals(fold(other.table));
    }

    @Override
    public int hashCode() {
        return Objects.hash(fold(schema), fold(table));
    }

    private static String fold(String s) {
        return s == null ? "" : s.toUpperCase(Locale.ROOT);
    }

    @Override
    public String toString() {
        return schemaPlusTable(schema, table);
    }
}
