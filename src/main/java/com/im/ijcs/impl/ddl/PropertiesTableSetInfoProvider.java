package com.im.ijcs.impl.ddl;

import com.im.commons.db.ddl.DBTableInfo;
import com.im.commons.db.ddl.tablesets.TableSetInfo;
import com.im.commons.util.CaseInsensitiveMap;
import com.im.ijcs.api.ddl.TableManagerAccessor;
import com.im.ijcs.api.ddl.TableSetInfoProvider;

import java.util.Map;
import java.util.Set;

/**
 * * The different versions of PropertiesTableSetInfo have distinct rules, that
 * can be used to determine whether a table belongs to it or not.
 */
public final class PropertiesTableSetInfoProvider implements TableSetInfoProvider {

    /**
     * The suffix of the "Cache Registration" table name, including underscore.
     */
    private static final String CR_SUFFIX = "_CR";


    public PropertiesTableSetInfoProvider() {
    }

    @Override
    public DBTableInfo findPrimaryTable(DBTableInfo table, Context ctx) {
        // pt is pt, pt_CR.
        //pt is the primary table
        if (!table.getType().equals(DBTableInfo.Type.TABLE)) {
            return null;
        }
        final TableManagerAccessor impl = TableManagerAccessor.get();
        Set<String> allPropTables = impl.getDatabasePlatform().getJChemPropertyTableNames();
        //if the table is a property table
        if (allPropTables.contains(table.schemaPlusTable())) {
            return table;
        }
        String tableUpper = table.getName().toUpperCase();
        // A table named PT_CR resolves to PT, but only when PT exists in ctx and is a JChem
        // property table.
        if (tableUpper.endsWith(CR_SUFFIX)) { // potentially it is a CR table
            // check whether the table without "_CR" is a property table
            DBTableInfo propertyTable = ctx.get(TableSetInfoProvider.Context.calcBaseTableName(table, CR_SUFFIX)); //cut _CR
            if (propertyTable != null && impl.isJChemPropertyTable(propertyTable, allPropTables)) {
                return propertyTable;
            }
        }
        return null;
    }

    @Override
    public TableSetInfo createTableSetInfo(DBTableInfo primaryTable, Map<String, DBTableInfo> tables) {
        TableManagerAccessor impl = TableManagerAccessor.get();
        String schemaPlusTable = primaryTable.schemaPlusTable();
        //pt is pt, pt_CR
        DBTableInfo cacheRegistrationTable = tables.get(schemaPlusTable + CR_SUFFIX);
        return impl.initTableSetInfoForPropertyTable(primaryTable, cacheRegistrationTable);
    }

    /**
     * Keys are schema-qualified names looked up without regard to case; when two tables differ
     * only in case, the later one wins.
     */
    static Map<String, DBTableInfo> createInsensitiveMap(Set<DBTableInfo> tables) {
        Map<String, DBTableInfo> result = new CaseInsensitiveMap();
        for (DBTableInfo table : tables) {
            result.put(table.schemaPlusTable(), table);
        }
        return result;
    }
}
