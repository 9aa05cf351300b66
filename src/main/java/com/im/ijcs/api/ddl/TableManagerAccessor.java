package com.im.ijcs.api.ddl;

import com.im.commons.base.ThreadContext;
import com.im.commons.db.DatabasePlatformX;
import com.im.commons.db.ddl.DBItemsCache;
import com.im.commons.db.ddl.DBTableInfo;
import com.im.commons.db.ddl.tablesets.JChemCartridgeJChemBaseTableSetInfo;
import com.im.commons.db.ddl.tablesets.JChemCartridgeStandardTableSetInfo;
import com.im.commons.db.ddl.tablesets.TableSetInfo;

import java.util.Map;
import java.util.Set;

/**
 * What table set providers may use of the table manager that is loading the table sets. The
 * manager binds it in the thread context under {@code TableManagerAccessor.class} while the
 * providers run.
 */
public interface TableManagerAccessor {

    /** The accessor bound in the current thread context, or null outside one. */
    static TableManagerAccessor get() {
        // The key is the interface class itself, so a value bound under an implementation class is
        // not found here.
        return ThreadContext.get(TableManagerAccessor.class);
    }

    DBItemsCache getDBItemsCache();

    DatabasePlatformX getDatabasePlatform();

    String getPropertyTableForJChemBaseTable(String schemaPlusTable);

    boolean isJChemPropertyTable(DBTableInfo propertyTable, Set<String> allPropTables);

    /** cacheRegistrationTable may be null. */
    TableSetInfo initTableSetInfoForPropertyTable(DBTableInfo primaryTable, DBTableInfo cacheRegistrationTable);

    boolean isPureJChemBaseTable(String schemaPlusTable);

    String propertyTableForIndex(String schemaPlusIndexName);

    String structureColumnForIndex(String cartIndexName);

    String indexTableForIndex(String cartIndexName);

    /** Maps "schema.index" to "schema.table". */
    Map<String, String> getIndexTableData();

    String indexForIndexTable(String schemaPlusIndexTable);

    /** The comparison is case-sensitive. */
    String indexNameForCartridgeTable(String schemaPlusCartridgeTable);

    JChemCartridgeJChemBaseTableSetInfo buildTableSetInfoForCartJCBTable(DBTableInfo view, DBTableInfo jchemTable,
            DBTableInfo ulTable, String cartIndexName, String cartridgePropTable);

    JChemCartridgeStandardTableSetInfo buildTableSetInfoForCartStdTable(DBTableInfo table, DBTableInfo indexTable,
            DBTableInfo indexULTable, DBTableInfo jsuTable, String structureColumn, String cartIndexName,
            String cartridgePropTable);

    TableSetInfo buildTableSetInfoForJChemBaseTable(DBTableInfo view, DBTableInfo jsqTable, DBTableInfo ulTable,
            String propertyTable);

    TableSetInfo buildTableSetInfoForStandardTable(DBTableInfo table);
}
