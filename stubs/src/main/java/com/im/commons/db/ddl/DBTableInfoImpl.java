// Stand-in for the outside library type com.im.commons.db.ddl.DBTableInfoImpl: the table
// description built from database metadata.
package com.im.commons.db.ddl;

import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;
import com.google.common.collect.ImmutableList;
import com.im.commons.db.DatabasePlatform;
import com.im.commons.db.util.SchemaQualifiedName;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;

/**
 * An immutable {@link DBTableInfo}. Either everything is given at once, or (see
 * {@link #createLazy}) only name and type are, and the rest is read through a {@link LazyLoader}
 * the first time it is needed.
 */
public final class DBTableInfoImpl implements DBTableInfo {

    /** The name of the constraint that stands for the primary key. */
    private static final String PRIMARY_KEY = "?PK";

    private final String schema;
    private final String name;
    private final Type type;
    private final Supplier<Details> details;

    /** The parts of a table info that may be loaded late. */
    private static final class Details {
        final List<DBColInfo> columns;
        final List<String> primaryKeyColumns;
        final String sql;
        final List<DBIndexInfo> indexes;
        final List<DBConstraintInfo> uniqueConstraints;
        final List<DBForeignKeyInfo> importedFKs;
        final List<DBForeignKeyInfo> exportedFKs;
        final List<DBTriggerInfo> triggers;

        Details(List<DBColInfo> columns, List<String> primaryKeyColumns, String sql, List<DBIndexInfo> indexes,
                List<DBConstraintInfo> uniqueConstraints, List<DBForeignKeyInfo> importedFKs,
                List<DBForeignKeyInfo> exportedFKs, List<DBTriggerInfo> triggers) {
            this.columns = copy(columns);
            this.primaryKeyColumns = copy(primaryKeyColumns);
            this.sql = sql;
            this.indexes = copy(indexes);
            this.uniqueConstraints = copy(uniqueConstraints);
            this.importedFKs = copy(importedFKs);
            this.exportedFKs = copy(exportedFKs);
            this.triggers = copy(triggers);
        }

        private static <T> List<T> copy(List<T> list) {
            return list == null ? ImmutableList.of() : Collections.unmodifiableList(new ArrayList<>(list));
        }
    }

    /**
     * A complete table info; null lists count as empty.
     *
     * @param sql the view's SQL, null for a table
     * @param uniqueConstraints the unique constraints, without the primary key
     * @param importedFKs the foreign keys of this table
     * @param exportedFKs the foreign keys of other tables that refer to this one
     */
    public DBTableInfoImpl(String schema, String name, Type type, List<DBColInfo> columns, List<String> primaryKeyColumns,
            String sql, List<DBIndexInfo> indexes, List<DBConstraintInfo> uniqueConstraints,
            List<DBForeignKeyInfo> importedFKs, List<DBForeignKeyInfo> exportedFKs, List<DBTriggerInfo> triggers) {
        this(schema, name, type, Suppliers.ofInstance(new Details(columns, primaryKeyColumns, sql, indexes,
                uniqueConstraints, importedFKs, exportedFKs, triggers)));
    }

    private DBTableInfoImpl(String schema, String name, Type type, Supplier<Details> details) {
        this.schema = schema;
        this.name = name;
        this.type = type;
        this.details = details;
    }

    /**
     * A table info without indexes or constraints, e.g. for an inline view.
     *
     * @param platform the platform of the database the table belongs to
     */
    public static DBTableInfo create(DatabasePlatform platform, String schema, String name, Type type,
            List<DBColInfo> columns, List<String> primaryKeyColumns, String sql) {
        return new DBTableInfoImpl(schema, name, type, columns, primaryKeyColumns, sql, null, null, null, null, null);
    }

    /**
     * A table info of which only name and type are known now; everything else is read with {@code loader.loadDBTableInfo(schema, name, null)} when first needed
     * (all empty if the table is gone by then).
     */
    public static DBTableInfo createLazy(String schema, String name, Type type, LazyLoader loader) {
        return new DBTableInfoImpl(schema, name, type, Suppliers.memoize(() -> {
            DBTableInfo ti = loader.loadDBTableInfo(schema, name, null);
            return ti == null ? new Details(null, null, null, null, null, null, null, null)
                    : new Details(ti.getColumns(), ti.getPrimaryKeyColumns(), ti.getSQL(), ti.getIndexInfo(),
                            ti.getUniqueConstraints(), ti.getImportedFKInfo(), ti.getExportedFKInfo(), ti.getTriggerInfo());
        }));
    }

    @Override
    public Type getType() {
        return type;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getSchema() {
        return schema;
    }

    @Override
    public String schemaPlusTable() {
        return SchemaQualifiedName.schemaPlusTable(schema, name);
    }

    @Override
    public String getSQL() {
        return details.get().sql;
    }

    @Override
    public DBConstraintInfo findUniqueConstraintNameForColumns(String[] columnNames) {
        Set<String> wanted = folded(List.of(columnNames));
        List<String> pk = getPrimaryKeyColumns();
        if (!pk.isEmpty() && folded(pk).equals(wanted)) {
            return new DBConstraintInfo(PRIMARY_KEY, pk.toArray(new String[0]));
        }
        for (DBConstraintInfo ci : getUniqueConstraints()) {
            if (folded(List.of(ci.getColumns())).equals(wanted)) {
                return ci;
            }
        }
        return null;
    }

    private static Set<String> folded(List<String> names) {
        Set<String> result = new TreeSet<>();
        for (String n : names) {
            result.add(n.toUpperCase(Locale.ROOT));
        }
        return result;
    }

    @Override
    public DBColInfo getColumn(String columnName) {
        for (DBColInfo ci : getColumns()) {
            if (ci.getColumnName().equalsIgnoreCase(columnName)) {
                return ci;
            }
        }
        return null;
    }

    @Override
    public List<DBColInfo> getColumns() {
        return details.get().columns;
    }

    @Override
    public List<DBIndexInfo> getIndexInfo() {
        return details.get().indexes;
    }

    @Override
    public List<String> getPrimaryKeyColumns() {
        return details.get().primaryKeyColumns;
    }

    @Override
    public List<DBConstraintInfo> getUniqueConstraints() {
        return details.get().uniqueConstraints;
    }

    @Override
    public List<DBForeignKeyInfo> getImportedFKInfo() {
        return details.get().importedFKs;
    }

    @Override
    public List<DBForeignKeyInfo> getExportedFKInfo() {
        return details.get().exportedFKs;
    }

    @Override
    public List<DBTriggerInfo> getTriggerInfo() {
        return details.get().triggers;
    }

    @Override
    public DBTableInfo updateColumns(List<DBColInfo> cols) {
        Details d = details.get();
        return new DBTableInfoImpl(schema, name, type, cols, d.primaryKeyColumns, d.sql, d.indexes, d.uniqueConstraints,
                d.importedFKs, d.exportedFKs, d.triggers);
    }

    @Override
    public String toString() {
        return "DBTableInfo{" + schemaPlusTable() + " " + type + "}";
    }
}
