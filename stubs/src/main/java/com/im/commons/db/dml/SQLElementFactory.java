// Stand-in for the outside library type com.im.commons.db.dml.SQLElementFactory: builds DML statement parts.
package com.im.commons.db.dml;

import com.im.commons.db.ddl.DBDatabaseInfo;

/** Creates select statements and their elements for one database. */
public final class SQLElementFactory {

    /**
     * @param dbInfo the database the SQL is for; the statements built here are plain SQL that
     *        needs nothing database-specific
     */
    public SQLElementFactory(DBDatabaseInfo dbInfo) {
    }

    public SQLSelectStatement createSelectStatement() {
        return new SQLSelectStatement();
    }

    /**
     * A function call such as "count(*)" over the given table.
     *
     * @param alias column alias of the result, or null for none
     */
    public SQLSelectStatement.SelectElement createSelectFunction(TableDefinition table, String functionSql, String alias) {
        return new SQLSelectStatement.SelectElement(table, functionSql, alias);
    }
}
