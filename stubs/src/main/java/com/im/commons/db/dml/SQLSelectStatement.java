// Stand-in for the outside library type com.im.commons.db.dml.SQLSelectStatement: a SELECT built from elements.
package com.im.commons.db.dml;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/** A SELECT statement assembled from select elements; the FROM clause lists their tables. */
public final class SQLSelectStatement {

    private final List<SelectElement> elements = new ArrayList<>();

    SQLSelectStatement() {
    }

    public void addSelectElement(SelectElement element) {
        elements.add(element);
    }

    /** The SQL text, e.g. "SELECT count(*) FROM APP.T". */
    public String generateSql() {
        List<String> items = new ArrayList<>();
        Set<String> tables = new LinkedHashSet<>();
        for (SelectElement e : elements) {
            items.add(e.alias == null ? e.sql : e.sql + " AS " + e.alias);
            tables.add(e.table.getSqlName());
        }
        return "SELECT " + String.join(", ", items) + " FROM " + String.join(", ", tables);
    }

    /** One item of the select list: an SQL expression over a table, with an optional alias. */
    public static final class SelectElement {

        private final TableDefinition table;
        private final String sql;
        private final String alias;

        SelectElement(TableDefinition table, String sql, String alias) {
            this.table = table;
            this.sql = sql;
            this.alias = alias;
        }
    }
}
