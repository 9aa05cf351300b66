/*
 * Parses one SQL statement with JSqlParser and records each from-item of a SELECT as an entry from
 * alias to qualified table name, in the order the items are met. Joined items and every branch of
 * a set operation are included. analyse must run before getTableAliases or getTableSqnFor, which
 * only read the map it fills. A statement that is not a SELECT leaves the map empty.
 */
package com.im.ijcs.impl.ddl;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.sf.jsqlparser.JSQLParserException;
import net.sf.jsqlparser.parser.CCJSqlParserUtil;
import net.sf.jsqlparser.schema.Table;
import net.sf.jsqlparser.statement.Statement;
import net.sf.jsqlparser.statement.select.FromItem;
import net.sf.jsqlparser.statement.select.Join;
import net.sf.jsqlparser.statement.select.PlainSelect;
import net.sf.jsqlparser.statement.select.Select;

/**
 * Finds the tables a view's SELECT reads from, keyed by their alias (the table name where there is
 * none). A from-item that is not a table, such as a sub-select, maps to null.
 */
final class SqlSelectAnalyzer {

    private final String sql;
    /**
     * Insertion-ordered, so getTableAliases lists aliases in from-clause order; a repeated alias
     * keeps its first position but takes the later table's name.
     */
    private final Map<String, String> aliasToTable = new LinkedHashMap<>();

    SqlSelectAnalyzer(String sql) {
        this.sql = sql;
    }

    void analyse() throws JSQLParserException {
        Statement statement = CCJSqlParserUtil.parse(sql);
        if (statement instanceof Select) {
            addSelect((Select) statement);
        }
    }

    private void addSelect(Select select) {
        if (select instanceof PlainSelect) {
            PlainSelect ps = (PlainSelect) select;
            addFromItem(ps.getFromItem());
            if (ps.getJoins() != null) {
                for (Join join : ps.getJoins()) {
                    addFromItem(join.getFromItem());
                }
            }
        } else if (select.getSetOperationList() != null) {
            for (Select s : select.getSetOperationList().getSelects()) {
                addSelect(s);
            }
        }
    }

    private void addFromItem(FromItem item) {
        if (item == null) {
            return;
        }
        // A from-item that is neither aliased nor a table is stored under a null key, so two such
        // items collapse into one entry.
        String alias = item.getAlias() != null ? item.getAlias().getName() : null;
        if (item instanceof Table) {
            Table table = (Table) item;
            // For example, FROM APP.T x stores x mapped to APP.T, and FROM APP.T stores T mapped
            // to APP.T.
            aliasToTable.put(alias != null ? alias : table.getName(), table.getFullyQualifiedName());
        } else {
            aliasToTable.put(alias, null);
        }
    }

    Set<String> getTableAliases() {
        return aliasToTable.keySet();
    }

    String getTableSqnFor(String alias) {
        return aliasToTable.get(alias);
    }
}
