// Stand-in for the outside library type com.im.commons.db.ddl.DBConstraintInfo: the description
// of a unique (or primary key) constraint.
package com.im.commons.db.ddl;

/**
 * A unique constraint: its name and columns. The name "?PK" stands for a table's primary key.
 */
public final class DBConstraintInfo {

    private final String constraintName;
    private final String[] columns;

    public DBConstraintInfo(String constraintName, String[] columns) {
        this.constraintName = constraintName;
        this.columns = columns.clone();
    }

    public String getConstraintName() {
        return constraintName;
    }

    public String[] getColumns() {
        return columns.clone();
    }

    @Override
    public String toString() {
        return constraintName + " UNIQUE (" + String.join(", ", columns) + ")";
    }
}
