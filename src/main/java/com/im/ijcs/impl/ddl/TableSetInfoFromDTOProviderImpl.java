/*
 * Rebuilds a TableSetInfo from an entity description and its list of table infos by dispatching on
 * the entity's implementation type string to the matching build method of a TableManagerAccessor
 * obtained on each call. The position of each table info in the list gives its role. Index 0 holds
 * the primary table or view, index 1 the second table of the set, and indexes 2 and optional 3
 * hold further cartridge tables. For an unrecognised type the method returns null.
 */
package com.im.ijcs.impl.ddl;

import com.im.commons.Pair;
import com.im.commons.db.ddl.DBTableInfo;
import com.im.commons.db.ddl.tablesets.TableSetInfo;
import com.im.commons.db.util.SchemaQualifiedName;
import com.im.ijcs.api.ddl.TableManagerAccessor;
import com.im.ijcs.api.ddl.TableSetInfoFromDTOProvider;
import com.im.ijcs.api.ddl.dto.EntityInfo;

import java.util.List;
import java.util.logging.Logger;

public class TableSetInfoFromDTOProviderImpl implements TableSetInfoFromDTOProvider {

    private static final Logger LOG = Logger.getLogger(TableSetInfoFromDTOProviderImpl.class.getName());

    private static final String ENTITY_TYPE_STANDARD = "IJC_Default_Implementation_v1_DBEntityStandard";
    private static final String ENTITY_TYPE_JCHEMBASE = "IJC_Default_Implementation_v1_DBEntityJChemBase";
    private static final String ENTITY_TYPE_JCHEMCART_JCHEMBASE = "IJC_Default_Implementation_v1_DBEntityJChemCartJChemBase";
    private static final String ENTITY_TYPE_JCHEMCART_STANDARD = "IJC_Default_Implementation_v1_DBEntityJChemCartStandard";
    private static final String ENTITY_TYPE_SQL = "IJC_Default_Implementation_v1_DBEntitySql";

    /**
     * When the first entry is a view, a JChem table is synthesised: its name is the second entry's
     * name minus its last three characters, e.g. ABCDEF gives ABC, and it takes the view's columns
     * and primary-key columns. Otherwise the first entry is the JChem table and the view is null.
     * In the view case the list must hold at least two entries.
     */
    private static Pair<DBTableInfo, DBTableInfo> findJChemTable(List<DBTableInfo> tableInfos) {
        DBTableInfo dbView, jchemTable;
        if (tableInfos.get(0).getType() == DBTableInfo.Type.VIEW) {
            dbView = tableInfos.get(0);
            jchemTable = new SyntheticTableInfo(
                    new SchemaQualifiedName(
                    tableInfos.get(1).getSchema(),
                    tableInfos.get(1).getName().substring(0, tableInfos.get(1).getName().length() - 3)),
                    DBTableInfo.Type.TABLE,
                    tableInfos.get(0).getColumns(),
                    tableInfos.get(0).getPrimaryKeyColumns(), null);
        } else {
            dbView = null;
            jchemTable = tableInfos.get(0);
        }
        return Pair.of(dbView, jchemTable);
    }

    @Override
    public TableSetInfo createTsi(EntityInfo ei, List<DBTableInfo> tableInfos) {
        TableSetInfo tsi = null;

        TableManagerAccessor tableManager = TableManagerAccessor.get();

        String entityType = ei.getImplType();

        if (ENTITY_TYPE_STANDARD.equals(entityType)
                || ENTITY_TYPE_SQL.equals(entityType)) {

            // SQL entities are built the same way as standard tables, from the first table info
            // only.
            tsi = tableManager.buildTableSetInfoForStandardTable(tableInfos.get(0));

        } else if (ENTITY_TYPE_JCHEMBASE.equals(entityType)) {

            Pair<DBTableInfo, DBTableInfo> pair = findJChemTable(tableInfos);
            DBTableInfo dbView = pair.first;
            DBTableInfo jchemTable = pair.second;

            String schemaPlusProptable = tableManager.getPropertyTableForJChemBaseTable(
                    jchemTable.schemaPlusTable());

            tsi = tableManager.buildTableSetInfoForJChemBaseTable(
                    dbView, jchemTable, tableInfos.get(1), schemaPlusProptable);

        } else if (ENTITY_TYPE_JCHEMCART_STANDARD.equals(entityType)) {
            // The index table name is upper-cased before lookup; the resolved index name then
            // yields both the structure column and the property table.
            String cartIndexName = tableManager.indexForIndexTable(
                    tableInfos.get(1).schemaPlusTable().toUpperCase());

            String structureColumn = tableManager.structureColumnForIndex(cartIndexName);
            String schemaPlusProptable = tableManager.propertyTableForIndex(cartIndexName);

            // The fourth table info is optional; with only three entries null is passed in its
            // place.
            tsi = tableManager.buildTableSetInfoForCartStdTable(
                    tableInfos.get(0), tableInfos.get(1), tableInfos.get(2),
                    tableInfos.size() > 3 ? tableInfos.get(3) : null, structureColumn,
                    cartIndexName, schemaPlusProptable);

        } else if (ENTITY_TYPE_JCHEMCART_JCHEMBASE.equals(entityType)) {
            // Here the index name is resolved from the first entry, the view or JChem table, not
            // from an index table.
            String cartIndexName = tableManager.indexNameForCartridgeTable(
                    tableInfos.get(0).schemaPlusTable().toUpperCase());

            Pair<DBTableInfo, DBTableInfo> pair = findJChemTable(tableInfos);
            DBTableInfo dbView = pair.first;
            DBTableInfo jchemTable = pair.second;

            String schemaPlusProptable = tableManager.getPropertyTableForJChemBaseTable(
                    jchemTable.schemaPlusTable());

            tsi = tableManager.buildTableSetInfoForCartJCBTable(dbView, jchemTable,
                    tableInfos.get(1), cartIndexName, schemaPlusProptable);
        }
        return tsi;
    }

}
