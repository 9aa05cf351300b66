// Stand-in for the outside library type com.im.commons.db.dml.TableDefinition: a table as the source of a SELECT.
package com.im.commons.db.dml;

import com.im.commons.db.ddl.DBTableInfo;

/** A table (or view) a select statement reads from, referenced by its schema-qualified name. */
public final class TableDefinition {

    private final String schemaPlusTable;

    public TableDefinition(DBTableInfo ti) {
        this.schemaPlusTable = ti.schemaPlusTable();
    }

    /** The table reference as written in SQL, e.g. "APP.T". */
    public String getSqlName() {
        return schemaPlusTable;
    }
}
