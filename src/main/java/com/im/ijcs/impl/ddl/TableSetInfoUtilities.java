/*
 * Helpers for table-set lookups. One builds a case-insensitive, read-only map of tables keyed by
 * schema-qualified name. The other works out which table sets a view's SELECT reads from: it
 * strips the CREATE VIEW header with a regex, parses the rest with SqlSelectAnalyzer, and resolves
 * each table alias through the DBItemsCache. Table names are qualified or unqualified to suit
 * whether the cache has a default schema.
 */
package com.im.ijcs.impl.ddl;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.Maps;
import com.im.commons.db.ddl.DBItemsCache;
import com.im.commons.db.ddl.DBTableInfo;
import com.im.commons.db.ddl.tablesets.TableSetInfo;
import com.im.commons.db.util.SchemaQualifiedName;
import com.im.commons.util.CaseInsensitiveMap;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.sf.jsqlparser.JSQLParserException;

final class TableSetInfoUtilities {

    private TableSetInfoUtilities() {
    }

    private static final Logger LOG = Logger.getLogger(TableSetInfoUtilities.class.getName());

    static Map<String, DBTableInfo> createInsensitiveMap(Collection<DBTableInfo> tables) {
        // A later table whose name equals an earlier one, ignoring case, replaces it; the returned
        // map cannot be modified.
        Map<String, DBTableInfo> result = new CaseInsensitiveMap<String, DBTableInfo>();
        for (DBTableInfo table : tables) {
            result.put(table.schemaPlusTable(), table);
        }
        return Collections.unmodifiableMap(result);

    }
    
    /**
     * Group 3 captures the SELECT that follows the last AS in the text, since the earlier groups
     * are greedy, e.g. 'CREATE VIEW S.V AS SELECT a FROM t' gives 'SELECT a FROM t'; DOTALL lets
     * the body span lines.
     */
    static final @VisibleForTesting Pattern CREATE_VIEW_PATTERN = 
            Pattern.compile("^create\\s+(.*)view\\s+(.*)\\s+as\\s+(select\\s+.*)$", 
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL); 

    /**
     * Maps each table alias of the view's SELECT to the table set info of its table.
     * Returns null if the given table is not a view.
     */
    static Map<String, TableSetInfo> getInvolvedTables(DBItemsCache dbItemsCache, DBTableInfo table) {
        if (!table.getType().equals(DBTableInfo.Type.VIEW)) {
            return null;
        }
        String schemaPlusTable = table.schemaPlusTable();

        LOG.log(Level.INFO, "Examining view {0}", schemaPlusTable);

        Matcher m = CREATE_VIEW_PATTERN.matcher(table.getSQL());
        String viewSqlSelect;
        // The pattern always has three groups, so matches() alone decides; text that does not
        // match is parsed whole.
        if (m.matches() && m.groupCount() == 3) {
            // the regex worked
            viewSqlSelect = m.group(3);
        } else {
            // something wrong with the regex
            viewSqlSelect = table.getSQL();
        }

        if (LOG.isLoggable(Level.FINE)) {
            LOG.log(Level.FINE, "Examining {0} view''s SQL: {1}", new Object[]{schemaPlusTable, viewSqlSelect});
        }
        SqlSelectAnalyzer ssa = new SqlSelectAnalyzer(viewSqlSelect);
        Map<String, TableSetInfo> involvedTables = Maps.newHashMap();
        try {
            ssa.analyse();
            // Each alias maps to a table set, or to null when the cache knows none, so callers
            // must handle null values.
            for (String tableAlias : ssa.getTableAliases()) {
                String tableSqn = ssa.getTableSqnFor(tableAlias);
                if (tableSqn == null || tableSqn.trim().length() == 0) {
                    // no table name: use the alias, or record null if the alias is empty too
                    if (tableAlias == null || tableAlias.trim().length() == 0) {
                        involvedTables.put(tableAlias, null);
                        continue;
                    }
                    tableSqn = tableAlias;
                }
                // Names are fitted to the cache: with default schema S, a bare name T becomes S.T;
                // without a default schema, a qualified S.T is reduced to T.
                if(dbItemsCache.getDefaultSchema() != null && tableSqn.indexOf('.') == -1) {
                    tableSqn = dbItemsCache.getDefaultSchema() + '.' + tableSqn;
                }
                if(dbItemsCache.getDefaultSchema() == null && tableSqn.indexOf('.') != -1) {
                    tableSqn = SchemaQualifiedName.valueOf(tableSqn).getTable();
                }
                TableSetInfo tsi = dbItemsCache.getTableSetInfo(tableSqn);
                involvedTables.put(tableAlias, tsi);
            }
            if (LOG.isLoggable(Level.FINE)) {
                LOG.log(Level.FINE, "View {0} involves the following tables: '{'", schemaPlusTable);
                for (Map.Entry<String, TableSetInfo> entry : involvedTables.entrySet()) {
                    LOG.log(Level.FINE, " ''{0}'' -> {1}", new Object[]{entry.getKey(), entry.getValue()});
                }
                LOG.log(Level.FINE, "}");
            }
        } catch (JSQLParserException e) {
            LOG.log(Level.INFO, "Can''t parse ''{0}'' view''s SQL: ''{1}''",
                    new Object[]{schemaPlusTable, viewSqlSelect});
            LOG.log(Level.FINE, "Can't parse '" + schemaPlusTable 
                    + "' view's SQL: '" + viewSqlSelect + '\'', e);
        } catch (Exception e) {
            LOG.log(Level.INFO, "Failed to analyse ''{0}'' view''s SQL: ''{1}''",
                    new Object[]{schemaPlusTable, viewSqlSelect});
            LOG.log(Level.FINE, "Failed to analyse '" + schemaPlusTable 
                    + "' view's SQL: '" + viewSqlSelect + '\'', e);
        }

        return Collections.unmodifiableMap(involvedTables);
    }
}
