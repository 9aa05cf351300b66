/*
 * Groups the cartridge index tables of an Oracle database under one primary table. JC_IDX_PROPERTY
 * is its own primary. JC_IDX_PROPERTY_CR and JC_IDX_UDOP resolve to the JC_IDX_PROPERTY table of
 * the same schema through the lookup context. Views, non-Oracle platforms and other names yield
 * null, and no table-set info is ever built.
 */
package com.im.ijcs.impl.ddl;

import com.im.commons.db.DBType;
import com.im.commons.db.ddl.DBTableInfo;
import com.im.commons.db.ddl.tablesets.TableSetInfo;
import com.im.ijcs.api.ddl.TableManagerAccessor;
import com.im.ijcs.api.ddl.TableSetInfoProvider;

import java.util.Map;

/**
 * An implementation of a {@link TableSetInfoProvider} to provide information on the cartridge specific tables of
 * the IJC database.
 */
public final class CartridgeTableSetInfoProvider implements TableSetInfoProvider {
    
    private static final String JC_IDX_PROPERTY = "JC_IDX_PROPERTY";
    private static final String JC_IDX_PROPERTY_CR = "JC_IDX_PROPERTY_CR";
    private static final String JC_IDX_UDOP = "JC_IDX_UDOP";

    @Override
    public DBTableInfo findPrimaryTable(DBTableInfo table, TableSetInfoProvider.Context ctx) {
        if (!table.getType().equals(DBTableInfo.Type.TABLE)) {
            return null;
        }
        
        TableManagerAccessor tma = TableManagerAccessor.get();
        // The platform comes from the global accessor, so on any platform other than Oracle no
        // table is recognised as a cartridge table.
        if (tma.getDatabasePlatform().getDBInfo().getDBType() != DBType.ORACLE) {
            return null;
        }
        
        // Names are compared upper-cased, so jc_idx_udop and JC_IDX_UDOP match alike.
        String tableUpper = table.getName().toUpperCase();
        if (JC_IDX_PROPERTY.equals(tableUpper)) {
            return table;
        } else if (JC_IDX_PROPERTY_CR.equals(tableUpper)) {
            return ctx.get(getPropertyTable(table));
        } else if (JC_IDX_UDOP.equals(tableUpper)) {
            return ctx.get(getPropertyTable(table));
        }
        return null;
    }

    private static String getPropertyTable(DBTableInfo table) {
        // For schema chem this builds CHEM.JC_IDX_PROPERTY; the whole key is upper-cased, so the
        // lookup succeeds only if the context holds the key in that form.
        return (table.getSchema() + "." + JC_IDX_PROPERTY).toUpperCase();
    }

    @Override
    public TableSetInfo createTableSetInfo(DBTableInfo primaryTable, Map<String, DBTableInfo> tables) {
        // Null: these tables get no table-set description of their own.
        return null;
    }

}
