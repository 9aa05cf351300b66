// Stand-in for the outside library type com.im.commons.db.ddl.DBTableInfo: the description of a
// table or view.
package com.im.commons.db.ddl;

import java.util.List;

/**
 * A table, view or inline view: its name, columns, primary key, indexes, unique constraints,
 * foreign keys and triggers.
 * Implementations are immutable; the update methods give new instances.
 */
public interface DBTableInfo {

    /** The kind of a table. */
    enum Type {
        TABLE(false, false),
        VIEW(false, true),
        /** A view defined by SQL kept in the schema, not in the database. */
        INLINE_VIEW(true, true);

        private final boolean virtual;
        private final boolean readOnly;

        Type(boolean virtual, boolean readOnly) {
            this.virtual = virtual;
            this.readOnly = readOnly;
        }

        /** True when the table does not exist in the database. */
        public boolean isVirtual() {
            return virtual;
        }

        /** True when rows cannot be written to it. */
        public boolean isReadOnly() {
            return readOnly;
        }
    }

    Type getType();

    /** The name without schema. */
    String getName();

    /** The schema, may be null. */
    String getSchema();

    /** "schema.name" (see SchemaQualifiedName.schemaPlusTable). */
    String schemaPlusTable();

    /** The view's (or inline view's) SQL; null for a table. */
    String getSQL();

    /**
     * The unique constraint on exactly these columns (in any order, names compared ignoring case):
     * one named "?PK" for the primary key; null when there is none.
     */
    DBConstraintInfo findUniqueConstraintNameForColumns(String[] columnNames);

    /** The column of that name, compared ignoring case; null when absent. */
    DBColInfo getColumn(String name);

    List<DBColInfo> getColumns();

    List<DBIndexInfo> getIndexInfo();

    List<String> getPrimaryKeyColumns();

    /** The unique constraints (without the primary key). */
    List<DBConstraintInfo> getUniqueConstraints();

    /** The foreign keys of this table. */
    List<DBForeignKeyInfo> getImportedFKInfo();

    /** The foreign keys of other tables that refer to this one. */
    List<DBForeignKeyInfo> getExportedFKInfo();

    List<DBTriggerInfo> getTriggerInfo();

    /** A new info, equal to this one but with the given columns. */
    DBTableInfo updateColumns(List<DBColInfo> cols);
}
