package com.im.ijcs.impl.ddl;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.im.commons.db.ddl.DBItemsCache;
import com.im.commons.db.ddl.DBTableInfo;
import com.im.commons.db.ddl.tablesets.JChemBaseTableSetInfo;
import com.im.commons.db.ddl.tablesets.JChemCartridgeJChemBaseTableSetInfo;
import com.im.commons.db.ddl.tablesets.JChemCartridgeStandardTableSetInfo;
import com.im.commons.db.ddl.tablesets.TableSetInfo;
import com.im.ijcs.api.ddl.TableManagerAccessor;
import com.im.ijcs.api.ddl.TableSetInfoProvider;

import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * *
 * The different versions of JChemTableSetInfo for views not have any common
 * interface that can be used to determine whether a table belongs to it or not.
 * <br>
 * The role of this class is determine whether a view can be a primary table
 * of a TableSetInfo.
 */
public class JChemTableSetInfoForViewProvider implements TableSetInfoProvider {
    private static final Logger LOG = Logger.getLogger(JChemTableSetInfoForViewProvider.class.getName());

    /**
     * A view is its own primary table only when exactly one structural table set can be picked
     * from the tables it reads; otherwise null, so another provider may claim it.
     */
    @Override
    public DBTableInfo findPrimaryTable(DBTableInfo table, Context ctx) {
        if (!table.getType().equals(DBTableInfo.Type.VIEW)) {
            return null;
        }
        //get all TSIs for this view
        final DBItemsCache dbItemsCache = TableManagerAccessor.get().getDBItemsCache();
        // Null means no structural table set was found, or more than one set of the same
        // top-priority kind made the choice ambiguous.
        final TableSetInfo tsi = getStructuralTSI(dbItemsCache, table);
        if (null == tsi) {
            return null;
        }
        return table;
    }

    @Override
    public TableSetInfo createTableSetInfo(DBTableInfo primaryTable, Map<String, DBTableInfo> tables) {
        TableManagerAccessor impl = TableManagerAccessor.get();
        //recreate the TSI for this view
        final TableSetInfo tsi = getStructuralTSI(impl.getDBItemsCache(), primaryTable);
        // The instanceof checks run in the same priority order as getStructuralTSI, so the branch
        // taken matches the kind that was picked.
        if (tsi instanceof JChemCartridgeStandardTableSetInfo) {
            final JChemCartridgeStandardTableSetInfo cartStdTsi = (JChemCartridgeStandardTableSetInfo) tsi;
            DBTableInfo[] tableInfos = cartStdTsi.getTableInfos();
            assert tableInfos.length >= 3 : "JChemCartridgeStandardTableSetInfo should contain at least 3 DBTableInfos";
            LOG.log(Level.INFO, "Building TableSetInfo for cartStd view {0}", primaryTable);
            // Index 0 of the standard cartridge set is skipped, and the view takes its place as
            // primary table; index 3, the JSU table, is optional and passes null when the array
            // has only 3 entries.
            return impl.buildTableSetInfoForCartStdTable(primaryTable, // view
                    tableInfos[1],    // cartTable
                    tableInfos[2],    // ul
                    tableInfos.length > 3 ? tableInfos[3] : null, //jsu
                    cartStdTsi.getStructureColumnName(), // structureColumn
                    cartStdTsi.getIndexName(), impl.propertyTableForIndex(cartStdTsi.getIndexName()));
        } else if (tsi instanceof JChemCartridgeJChemBaseTableSetInfo) {
            final JChemCartridgeJChemBaseTableSetInfo cartJcbTsi = (JChemCartridgeJChemBaseTableSetInfo) tsi;
            DBTableInfo[] tableInfos = cartJcbTsi.getTableInfos();
            assert tableInfos.length >= 2 : "JChemCartridgeJChemBaseTableSetInfo should contain at least 2 DBTableInfos";
            LOG.log(Level.INFO, "Building TableSetInfo for cartJcb view {0}", primaryTable);
            // Unlike the standard cartridge case, the cartridge JChem base set starts at index 0
            // with the cartridge table, and index 1 is the UL table.
            return impl.buildTableSetInfoForCartJCBTable(primaryTable, // view
                    tableInfos[0], // cartTable
                    tableInfos[1], // ul
                    cartJcbTsi.getIndexName(), impl.propertyTableForIndex(cartJcbTsi.getIndexName()));
        } else if (tsi instanceof JChemBaseTableSetInfo) {
            final JChemBaseTableSetInfo jcbtsi = (JChemBaseTableSetInfo) tsi;
            DBTableInfo[] tableInfos = jcbtsi.getTableInfos();
            assert tableInfos.length >= 2 : "JChemBaseTableSetInfo should contain at least 2 DBTableInfos";
            DBTableInfo jchemTable = tableInfos[0];
            DBTableInfo ulTable = tableInfos[1];
            final String schemaPlusProptable = impl.getPropertyTableForJChemBaseTable(jchemTable.schemaPlusTable());
            // Both the UL table and the property table must be known; if either is missing the
            // view gets no JChem base table set and null is returned.
            if (ulTable != null && schemaPlusProptable != null) {
                LOG.log(Level.INFO, "Building TableSetInfo for jcb view {0}", primaryTable);
                return impl.buildTableSetInfoForJChemBaseTable(
                        primaryTable, //view
                        tableInfos[0], // jcbTable
                        tableInfos[1], // UL
                        schemaPlusProptable // property table
                );
            }
        }
        // Reached when no structural set was found, or when a JChem base set lacks its UL or
        // property table.
        return null;
    }

    /**
     * Determines the Structural Table Set info based on the involved TSIs which
     * contain a structural table set info, in the following priority order:
     * <ol>
     * <li>JChemCartridgeStandardTableSetInfo</li>
     * <li>JChemCartridgeJChemBaseTableSetInfo</li>
     * <li>JChemBaseTableSetInfo</li>
     * </ol>
     *
     * @return a TSI which is structural, or null if none is present.
     */
    private static TableSetInfo getStructuralTSI(DBItemsCache dbItemsCache, DBTableInfo table) {
        // Keys are the table names or aliases the view reads; several keys may map to the same
        // table set.
        final Map<String, TableSetInfo> involvedTables = TableSetInfoUtilities.getInvolvedTables(dbItemsCache, table);
        // sort the involved tables in eligible groups
        final Map<JChemBaseTableSetInfo, Set<String>> involvedJcbTables = Maps.newHashMap();
        final Map<JChemCartridgeJChemBaseTableSetInfo, Set<String>> involvedCartJcbTables = Maps.newHashMap();
        final Map<JChemCartridgeStandardTableSetInfo, Set<String>> involvedCartStdTables = Maps.newHashMap();
        for (Map.Entry<String, TableSetInfo> entry : involvedTables.entrySet()) {
            final TableSetInfo tsi = entry.getValue();
            final String tableAlias = entry.getKey(); //tablename or alias
            if (tsi instanceof JChemBaseTableSetInfo) {
                updateMap(involvedJcbTables, (JChemBaseTableSetInfo) tsi, tableAlias);
            } else if (tsi instanceof JChemCartridgeJChemBaseTableSetInfo) {
                updateMap(involvedCartJcbTables, (JChemCartridgeJChemBaseTableSetInfo) tsi, tableAlias);
            } else if (tsi instanceof JChemCartridgeStandardTableSetInfo) {
                updateMap(involvedCartStdTables, (JChemCartridgeStandardTableSetInfo) tsi, tableAlias);
            }
        }
        // pick highest priority group, but in each group it must be unambiguous
        if (involvedCartStdTables.size() == 1) {
            return involvedCartStdTables.keySet().iterator().next();
        } else if (involvedCartJcbTables.size() == 1) {
            return involvedCartJcbTables.keySet().iterator().next();
        } else if (involvedJcbTables.size() == 1) {
            return involvedJcbTables.keySet().iterator().next();
        }
        return null;
    }

    /**
     * Groups aliases by table set, creating the alias set the first time a table set is seen;
     * repeated aliases collapse.
     */
    private static <T extends TableSetInfo> void updateMap(Map<T, Set<String>> map, T tsi, String tableAlias) {
        Set<String> aliases = map.get(tsi);
        if (aliases == null) {
            aliases = Sets.newHashSet();
            map.put(tsi, aliases);
        }
        aliases.add(tableAlias);
    }
}
