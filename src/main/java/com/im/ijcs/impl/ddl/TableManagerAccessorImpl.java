/*
 * Adapts a JChemTableManagerImpl to the TableManagerAccessor interface by forwarding each call,
 * arguments unchanged, either to the wrapped manager itself or to one of its two sub-managers. The
 * JChem base table manager serves property-table lookups and JChem base table sets. The Oracle
 * cartridge table manager serves index, index-table and cartridge table-set lookups. Apart from
 * the wrapped manager the class holds no state, so every result and exception comes from that
 * manager.
 */
package com.im.ijcs.impl.ddl;

import com.im.commons.db.DatabasePlatformX;
import com.im.commons.db.ddl.DBItemsCache;
import com.im.commons.db.ddl.DBTableInfo;
import com.im.commons.db.ddl.tablesets.JChemCartridgeJChemBaseTableSetInfo;
import com.im.commons.db.ddl.tablesets.JChemCartridgeStandardTableSetInfo;
import com.im.commons.db.ddl.tablesets.TableSetInfo;
import com.im.ijcs.api.ddl.TableManagerAccessor;

import java.util.Map;
import java.util.Set;

final class TableManagerAccessorImpl implements TableManagerAccessor {

  /**
   * Set once in the constructor and never reassigned; methods ask it for a sub-manager on every
   * call instead of caching one, so whatever it returns at call time is used.
   */
  private final JChemTableManagerImpl tableManager; 

  /**
   * The only way to get an instance, because the constructor is private; the class is
   * package-private, so only code in this package can call this.
   */
  static TableManagerAccessorImpl create(JChemTableManagerImpl tableManager) {
    return new TableManagerAccessorImpl(tableManager); 
  }

  private TableManagerAccessorImpl(JChemTableManagerImpl tableManager) {
    this.tableManager = tableManager;
  }

  @Override
  public DBItemsCache getDBItemsCache() {
    return tableManager.getDBItemsCache();
  }

  @Override
  public DatabasePlatformX getDatabasePlatform() {
    return tableManager.getDatabasePlatform();
  }
  
  @Override
  public String getPropertyTableForJChemBaseTable(String schemaPlusTable) {
    return tableManager.getJchemBaseTableManager().getPropertyTableForJChemBaseTable(schemaPlusTable);
  }

  @Override
  public boolean isJChemPropertyTable(DBTableInfo propertyTable,
      Set<String> allPropTables) {
    return tableManager.getJchemBaseTableManager().isJChemPropertyTable(propertyTable, allPropTables);
  }

  @Override
  public TableSetInfo initTableSetInfoForPropertyTable(DBTableInfo primaryTable,
      DBTableInfo cacheRegistrationTable) {
    return tableManager.initTableSetInfoForPropertyTable(primaryTable, cacheRegistrationTable);
  }

  @Override
  public boolean isPureJChemBaseTable(String schemaPlusTable) {
    return tableManager.isPureJChemBaseTable(schemaPlusTable);
  }

  @Override
  public String propertyTableForIndex(String schemaPlusIndexName) {
    // The cartridge lookups pass the name exactly as received, with no case change or
    // qualification done here.
    return tableManager.getOracleCartridgeTableManager().propertyTableForIndex(schemaPlusIndexName);
  }

  @Override
  public String structureColumnForIndex(String cartIndexName) {
    return tableManager.getOracleCartridgeTableManager().structureColumnForIndex(cartIndexName);
  }

  @Override
  public String indexTableForIndex(String cartIndexName) {
    return tableManager.getOracleCartridgeTableManager().indexTableForIndex(cartIndexName);
  }

  @Override
  public Map<String, String> getIndexTableData() {
    return tableManager.getOracleCartridgeTableManager().getIndexTableData();
  }

  @Override
  public String indexForIndexTable(String schemaPlusIndexTable) {
    return tableManager.getOracleCartridgeTableManager().indexForIndexTable(schemaPlusIndexTable);
  }

  @Override
  public String indexNameForCartridgeTable(String schemaPlusCartridgeTable) {
    return tableManager.getOracleCartridgeTableManager().indexNameForCartridgeTable(schemaPlusCartridgeTable);
  }

  /**
   * The build methods forward their arguments in the same order without checking them, so nulls,
   * such as an absent view, reach the sub-manager as given.
   */
  @Override
  public JChemCartridgeJChemBaseTableSetInfo buildTableSetInfoForCartJCBTable(
      DBTableInfo view, DBTableInfo jchemTable, DBTableInfo ulTable,
      String cartIndexName, String cartridgePropTable) {
    return tableManager.getOracleCartridgeTableManager().buildTableSetInfoForCartJCBTable(
        view, jchemTable, ulTable, cartIndexName, cartridgePropTable);
  }

  @Override
  public JChemCartridgeStandardTableSetInfo buildTableSetInfoForCartStdTable(
      DBTableInfo table, DBTableInfo indexTable, DBTableInfo indexULTable, 
      DBTableInfo jsuTable, String structureColumn, 
      String cartIndexName, String cartridgePropTable) {
    return tableManager.getOracleCartridgeTableManager().buildTableSetInfoForCartStdTable(
        table, indexTable, indexULTable, jsuTable, structureColumn, cartIndexName, cartridgePropTable);
  }

  @Override
  public TableSetInfo buildTableSetInfoForJChemBaseTable(
      DBTableInfo view, DBTableInfo jsqTable, DBTableInfo ulTable, String propertyTable) {
    return tableManager.getJchemBaseTableManager().buildTableSetInfoForJChemBaseTable(
        view, jsqTable, ulTable, propertyTable);
  }

  @Override
  public TableSetInfo buildTableSetInfoForStandardTable(DBTableInfo table) {
    return tableManager.buildTableSetInfoForStandardTable(table);
  }
}
