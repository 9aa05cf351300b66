package com.im.ijcs.impl.ddl;

import com.im.commons.db.ddl.DBTableInfo;
import com.im.commons.db.ddl.tablesets.TableSetInfo;
import com.im.commons.db.ddl.tablesets.TableSetInfoFactory;
import com.im.ijcs.api.ddl.TableSetInfoProvider;

import java.util.Map;

/**
 * The different versions of StandardTableSetInfo, that can be used to determine
 * whether a table belongs to it or not.
 */
public final class StandardTableSetInfoProvider implements TableSetInfoProvider {

    public StandardTableSetInfoProvider() {
    }

    @Override
    public DBTableInfo findPrimaryTable(DBTableInfo table, Context ctx) {
        // Accepts any table or view, so this provider always claims it as its own primary table.
        if (!table.getType().equals(DBTableInfo.Type.TABLE) && !table.getType().equals(DBTableInfo.Type.VIEW)) {
            return null;
        } else {
            return table;
        }
    }

    @Override
    public TableSetInfo createTableSetInfo(DBTableInfo primaryTable, Map<String, DBTableInfo> tables) {
        return TableSetInfoFactory.createStandardTableSetInfo(primaryTable);
    }
}
