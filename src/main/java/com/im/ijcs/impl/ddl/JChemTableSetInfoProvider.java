package com.im.ijcs.impl.ddl;

import com.im.commons.db.DBType;
import com.im.commons.db.ddl.DBTableInfo;
import com.im.commons.db.ddl.tablesets.TableSetInfo;
import com.im.ijcs.api.ddl.TableManagerAccessor;
import com.im.ijcs.api.ddl.TableSetInfoProvider;

import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * *
 * The different versions of JChemTableSetInfo have distinct rules, that can be
 * used to determine whether a table belongs to it or not.
 */
public final class JChemTableSetInfoProvider implements TableSetInfoProvider {

    private static final Logger LOG = Logger.getLogger(JChemTableSetInfoProvider.class.getName());

    /**
     * The suffix of the MD MSCR table name, including underscore.
     */
    private static final String JCX_MD_MSCR_SUFFIX = "_JCX_MD_MSCR";
    private static final String JCX_SUFFIX = "_JCX";
    /**
     * The suffix of the Unique Log table name of an index table, including underscore.
     */
    private static final String JCX_UL_SUFFIX = "_JCX_UL";
    /**
     * The suffix of the "Star Table" name.
     */
    private static final String JSU_SUFFIX = "_JSU";
    /**
     * The suffix of the UL table name, including underscore.
     */
    private static final String UL_SUFFIX = "_UL";

    public JChemTableSetInfoProvider() {
    }

    /**
     * Maps any table of a JChem set (index, UL, JSU, MSCR) to the table it belongs to, or to
     * itself when it is the base table.
     */
    @Override
    public DBTableInfo findPrimaryTable(DBTableInfo table, TableSetInfoProvider.Context ctx) {
        if (!table.getType().equals(DBTableInfo.Type.TABLE)) {
            return null;
        }
        // Suffix checks are made on the upper-cased name, so table names in any case match.
        final String tableUpper = table.getName().toUpperCase();
        final TableManagerAccessor tma = TableManagerAccessor.get();
        final DBType dbType = tma.getDatabasePlatform().getDBInfo().getDBType();

        if (dbType == DBType.ORACLE) {
            //check the cartridge index table suffixes
            String[] suffixes = {
                JCX_UL_SUFFIX, JSU_SUFFIX, JCX_SUFFIX, JCX_MD_MSCR_SUFFIX
            };
            // JCX_UL is tested before JCX and JCX_MD_MSCR, so a name like T_JCX_UL is stripped of
            // its full suffix, not just a partial one.
            for (String suffix : suffixes) {
                if (tableUpper.endsWith(suffix)) {
                    String primaryTable = tma.getIndexTableData().get(
                            TableSetInfoProvider.Context.calcBaseTableName(table, suffix) //strip the suffix from the table name
                    );
                    // When the stripped name is not a known index table, the next suffix is tried,
                    // and after that the generic _UL rule.
                    if (primaryTable != null) { //stripped name is in cart index table
                        return ctx.get(primaryTable);
                    }
                }
            }
        }
        // A _UL table always resolves to its base name; ctx may return null when that base table
        // is absent.
        if (tableUpper.endsWith(UL_SUFFIX)) { //check for many to one, ul table name match
            return ctx.get(TableSetInfoProvider.Context.calcBaseTableName(table, UL_SUFFIX));
        }

        // Cartridge domain indexes are checked only on Oracle.
        if (dbType == DBType.ORACLE) {
            //try cartridge table
            String cartIndexName = tma.indexNameForCartridgeTable(table.schemaPlusTable().toUpperCase());
            if (cartIndexName != null) { //has domain index
                return table;
            }
        }
        //check whether it is pure jchem base table then primary table is jcx itself
        if (tma.isPureJChemBaseTable(table.schemaPlusTable())) {
            return table;
        } else {
            //there is no primary table
            return null;
        }
    }

    @Override
    public TableSetInfo createTableSetInfo(DBTableInfo primaryTable, Map<String, DBTableInfo> tables) {
        TableManagerAccessor impl = TableManagerAccessor.get();
        String schemaPlusTable = primaryTable.schemaPlusTable();
        //try cartridge table
        String indexTableName = null;
        String cartIndexName = impl.indexNameForCartridgeTable(schemaPlusTable.toUpperCase());
        if (cartIndexName != null) { //has domain index
            indexTableName = impl.indexTableForIndex(cartIndexName);
        }
        // Both names are needed for the standard cartridge case; an index with no index table
        // falls through to the cartridge JChem base case.
        if (cartIndexName != null && indexTableName != null) {
            //try to build cart/std table set info
            LOG.log(Level.FINE, "Building TableSetInfos for cart/std table {0}", schemaPlusTable);
            DBTableInfo idxTable = tables.get(indexTableName);
            DBTableInfo idxTableUL = tables.get(indexTableName + UL_SUFFIX);
            // Swaps the last 3 characters for JSU, for example T_JCX becomes T_JSU; the JSU table
            // may be missing and is passed as null.
            DBTableInfo jsuTable = tables.get(indexTableName.substring(0, indexTableName.length() - 3) + "JSU");
            String structureColumn = impl.structureColumnForIndex(cartIndexName);
            String schemaPlusProptable = impl.propertyTableForIndex(cartIndexName);
            // If a required part is missing only a warning is logged, and the method returns null.
            if (idxTable == null || idxTableUL == null || structureColumn == null || schemaPlusProptable == null) {
                LOG.log(Level.WARNING, "One of the cartridge index tables used by {0} is missing ", schemaPlusTable);
            } else {
                return impl.buildTableSetInfoForCartStdTable(primaryTable, idxTable,
                        idxTableUL, jsuTable, structureColumn, cartIndexName, schemaPlusProptable);
            }
        } else if (cartIndexName != null) {
            LOG.log(Level.FINE, "Building TableSetInfo for cart/jcb table {0}", primaryTable);
            DBTableInfo ulTable = tables.get(schemaPlusTable + UL_SUFFIX);
            String schemaPlusProptable = impl.getPropertyTableForJChemBaseTable(schemaPlusTable);
            if (ulTable != null && schemaPlusProptable != null) {
                return impl.buildTableSetInfoForCartJCBTable(
                        null, primaryTable, ulTable, cartIndexName, schemaPlusProptable);
            }
        } else if (impl.isPureJChemBaseTable(schemaPlusTable)) {
            LOG.log(Level.FINE, "Building TableSetInfo for jcb table {0}", primaryTable);
            //pure jcb table
            DBTableInfo ulTable = tables.get(schemaPlusTable + UL_SUFFIX);
            String schemaPlusProptable = impl.getPropertyTableForJChemBaseTable(schemaPlusTable);
            if (ulTable != null && schemaPlusProptable != null) {
                return impl.buildTableSetInfoForJChemBaseTable(
                        null, primaryTable, ulTable, schemaPlusProptable);
            }
        }
        // Null is returned when no table set can be built from the parts found.
        return null;
    }
}
