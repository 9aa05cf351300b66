/*
 * Manages JChem base structure tables, each a main table plus its "_UL" companion table, using the
 * data source, platform, items cache, lazy loader and exception translator of a
 * JChemTableManagerImpl. Creating a table runs the JChem UpdateHandler over a ConnectionHandler.
 * It then clears the cached property data for the property table, rebuilds the table set info from
 * database metadata and the property table, and registers that info in the items cache. Building a
 * table set info reads the fingerprint, table type, version, stereo, tautomer and standardizer
 * settings from the property table and merges chemical terms definitions into the column infos.
 * Each method that prepares a ConnectionHandler releases it in a finally block and rethrows
 * SQLExceptions as translated unchecked exceptions.
 */
package com.im.ijcs.impl.ddl.jchem;

import chemaxon.jchem.base.storage.PersistenceException;
import chemaxon.jchem.db.DatabaseProperties;
import chemaxon.jchem.db.StructureTableOptions;
import chemaxon.jchem.db.TableStatistics;
import chemaxon.jchem.db.UpdateHandler;
import chemaxon.util.ConnectionHandler;

import com.google.common.annotations.VisibleForTesting;
import com.im.commons.db.DatabasePlatformX;
import com.im.commons.db.ddl.DBColInfo;
import com.im.commons.db.ddl.DBItemsCache;
import com.im.commons.db.ddl.DBTableInfo;
import com.im.commons.db.ddl.LazyLoader;
import com.im.commons.db.ddl.tablesets.AbstractJChemTableSetInfo;
import com.im.commons.db.ddl.tablesets.JChemBaseTableSetInfo;
import com.im.commons.db.ddl.tablesets.TableSetInfoFactory;
import com.im.commons.db.util.ConnectionHandlerSupport;
import com.im.commons.db.util.DBUtils;
import com.im.commons.db.util.SchemaQualifiedName;
import com.im.commons.progress.DFFeedback;
import com.im.ijcs.api.ddl.JChemCols;
import com.im.ijcs.impl.ddl.JChemTableManagerImpl;
import com.im.ijcs.impl.ddl.JChemTableProperties;
import com.im.ijcs.impl.util.JChemPropertiesData;

import java.sql.SQLException;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.sql.DataSource;

import org.openide.util.Exceptions;
import org.openide.util.NbBundle;
import org.springframework.jdbc.support.SQLExceptionTranslator;

public final class JChemBaseTableManager {

  private static final Logger LOG = Logger.getLogger(JChemBaseTableManager.class.getName());

  /**
   * Appended to the JChem table name to find its companion table; for example, table STRUCTS pairs
   * with STRUCTS_UL.
   */
  private static final String UL_SUFFIX = "_UL";

  /**
   * Source of every shared resource; the private getters below ask it again on each call rather
   * than keeping their own copies.
   */
  private final JChemTableManagerImpl tableManager;
  
  public JChemBaseTableManager(JChemTableManagerImpl tableManager) {
    this.tableManager = tableManager;
  }
  
  private DataSource getDataSource() {
    return tableManager.getDataSource();
  }

  private DatabasePlatformX getDatabasePlatform() {
    return tableManager.getDatabasePlatform();
  }

  private DBItemsCache getDbItemsCache() {
    return tableManager.getDBItemsCache();
  }

  private LazyLoader getLazyLoader() {
    return tableManager.getLazyLoader();
  }
  
  private SQLExceptionTranslator getExceptionTranslator() {
    return tableManager.getPublicExceptionTranslator();
  }

  /**
   * Matches on the schema-qualified name only, so allPropTables must hold names in the same
   * "schema.table" form that schemaPlusTable produces.
   */
  public boolean isJChemPropertyTable(DBTableInfo ti, Set<String> allPropTables) {
    return allPropTables.contains(ti.schemaPlusTable());
  }

  /**
   * Scans the property-table records that JChemPropertiesData returns for the data source and
   * returns the first one whose managed tables include this name; returns null when no property
   * table manages the table.
   */
  public String getPropertyTableForJChemBaseTable(String schemaPlusTable) {
    SchemaQualifiedName tableName = SchemaQualifiedName.valueOf(schemaPlusTable);
    for (JChemPropertiesData jcd : JChemPropertiesData.getAll(getDataSource())) {
      if (jcd.getManagedTables().contains(tableName)) {
        return jcd.getJChemPropertiesTableName().toString();
      }
    }
    return null;
  }

  /**
   * Read the table properties from the property table and build the table set info for a JChem table.
   *
   * @param dbView The view to use for the column infos, or null to merge the chemical terms definitions into the jchem table.
   * @param jchemTable The jchemTable, which was already read, so we can directly use the reference.
   * @param ulTable The table info of the '_UL' table.
   * @param schemaPlusProptable The schema (in case it is unqualified) plus the table name of the property table.
   * @return The JChemTableSetInfo describing this JChem table.
   */
  public JChemBaseTableSetInfo buildTableSetInfoForJChemBaseTable(DBTableInfo dbView, DBTableInfo jchemTable,
          DBTableInfo ulTable, String schemaPlusProptable) {
    SchemaQualifiedName propTable = SchemaQualifiedName.valueOf(schemaPlusProptable);
    JChemTableProperties props = JChemTableProperties.getTableProperties(getDataSource(), propTable,
            jchemTable.schemaPlusTable()).get();
    // Holds the three fingerprint settings, which are passed by index 0 to 2 to the factory below.
    Integer[] fpInfo = props.readFingerprintInfo();
    Integer tableContents = props.readTableType();
    String tableVersion = props.readTableVersion();
    Boolean absoluteStereo = props.readAbsoluteStereo();
    Boolean tautomerDuplicateChecking = props.readTautomerDuplicateChecking();
    String szr = props.readStandardizerConfig();
    // Now check the "dynamic" properties, i.e. the chemical term definitions, which need to be merged with the real column infos
    DBTableInfo ctTi;
    // A given view is used as is for the column infos, so the chemical terms definitions are read
    // from the property table only when no view is passed.
    if (dbView != null) {
      ctTi = dbView;
    } else {
      Map<String, String> ctDefs = props.readChemicalTermsDefinitions();
      ctTi = JChemTableManagerImpl.addChemicalTermsToColumnInfos(jchemTable, ctDefs);
    }

    String cdStruct = JChemCols.CD_STRUCTURE.name();
    // Looks up the structure column in the merged infos so its actual column name is used, and
    // falls back to the plain enum name when the column is not found.
    DBColInfo structCi = ctTi.getColumn(cdStruct);
    String structColumnName = structCi != null ? structCi.getColumnName() : cdStruct;
    // The JChem table info goes first at index 0 and the UL table second;
    // updateChemicalTermColumnNameForJChemBaseTable relies on getTableInfos()[0] being the JChem
    // table.
    return TableSetInfoFactory.createJChemBaseTableSetInfo(new DBTableInfo[]{ctTi, ulTable},
            structColumnName, propTable,
            fpInfo[0], fpInfo[1], fpInfo[2], tableContents, tableVersion, absoluteStereo,
            tautomerDuplicateChecking, szr);
  }

  /**
   * Reads fresh metadata for both the table and its "_UL" companion, then builds the info with no
   * view, so the chemical terms definitions from the property table are merged into the column
   * infos.
   */
  JChemBaseTableSetInfo buildTableSetInfoForJChemBaseTable(String dbSchemaName, String tableName,
          String schemaPlusProptable, DFFeedback feedback) {
    DBTableInfo jchemTable = getDatabasePlatform().buildTableInfo(dbSchemaName, tableName, getLazyLoader(), feedback);
    DBTableInfo ulTable = getDatabasePlatform().buildTableInfo(dbSchemaName, tableName+UL_SUFFIX, getLazyLoader(), feedback);
    return buildTableSetInfoForJChemBaseTable(null, jchemTable, ulTable, schemaPlusProptable);
  }

  /**
   * Update the ChemicalTerms column name in the property table, and clear the properties data.
   *
   * @param desc The Table Set Info.
   * @param oldColumnName The old chemical term column name.
   * @param newColumnName The new chemical term column name.
   * @param feedback The progress feedback.
   */
  void updateChemicalTermColumnNameForJChemBaseTable(AbstractJChemTableSetInfo desc, String oldColumnName,
          String newColumnName, DFFeedback feedback) {
    LOG.log(Level.INFO, "Updating ChemicalTerms column name from {0} to {1}", new Object[]{oldColumnName, newColumnName});
    // The ConnectionHandler is prepared for the property table, where DatabaseProperties stores
    // the chemical terms definitions.
    ConnectionHandler conh = ConnectionHandlerSupport.prepareConnectionHandler(getDataSource(), desc.getPropertyTable().toString());
    try {
      String schemaPlusTable = desc.getTableInfos()[0].schemaPlusTable();
      String ctExpr = desc.getChemicalTermsDefinitionForColumn(oldColumnName);
      // The rename needs an existing expression to carry over; a column without a definition fails
      // before the property table is touched.
      if (ctExpr == null) {
      throw new IllegalStateException(NbBundle.getMessage(JChemBaseTableManager.class,
              "EXC_noCTDefFound", oldColumnName));
      }
      DatabaseProperties dbProps = new DatabaseProperties(conh, false);
      // The old entry is deleted before the expression is written under the new name, so the
      // definition ends up under only one column name.
      dbProps.deleteChemTermForColumn(schemaPlusTable, oldColumnName);
      dbProps.setChemTermForColumn(schemaPlusTable, newColumnName, ctExpr);

      // Clears the cached property data so later reads see the definition under its new column
      // name.
      JChemPropertiesData.get(getDataSource(), desc.getPropertyTable()).clear();
    } catch (SQLException sqle) {
      throw DBUtils.translate(getExceptionTranslator(), NbBundle.getMessage(JChemBaseTableManager.class,
              "EXC_renamingCTCol", oldColumnName), null, sqle);
    } finally {
      ConnectionHandlerSupport.releaseConnectionHandler(conh, getDataSource());
    }
  }

  public AbstractJChemTableSetInfo createJChemBaseTable(String dbSchemaName, String table,
          String schemaPlusProptable, int tableType, int numberOfInts, int numberOfOnes, int numberOfEdges,
          boolean absoluteStereo, boolean tautomerDuplicateChecking, String standardizerConfig, DFFeedback feedback) {
    String schemaPlusTable = SchemaQualifiedName.schemaPlusTable(dbSchemaName, table);
    // Gives an unqualified property table name the cache's default schema, so the connection
    // handler, the cache clearing and the rebuild all use the same qualified name.
    schemaPlusProptable = SchemaQualifiedName.addSchemaToTableIfMissing(getDbItemsCache().getDefaultSchema(), schemaPlusProptable);
    // tableType indexes TABLE_TYPE_NAMES, so an out-of-range value throws here, before any
    // connection is prepared or table created.
    LOG.log(Level.FINE, "Creating JChem table type of {0} for {1}",
            new Object[]{UpdateHandler.TABLE_TYPE_NAMES[tableType], schemaPlusTable});
    ConnectionHandler conh = ConnectionHandlerSupport.prepareConnectionHandler(getDataSource(), schemaPlusProptable);
    try {
      StructureTableOptions opts = new StructureTableOptions(schemaPlusTable, tableType);
      opts.setFpNumberOfInts(numberOfInts);
      opts.setFpNumberOfOnes(numberOfOnes);
      opts.setFpNumberOfBonds(numberOfEdges);
      opts.setStandardizerConfig(standardizerConfig);
      opts.setAbsoluteStereo(absoluteStereo);
      opts.setMysqlTableType(1);
      opts.setTautomerDuplicateChecking(tautomerDuplicateChecking);
      UpdateHandler.createStructureTable(conh, opts);
    } catch (SQLException sqle) {
      throw DBUtils.translate(getExceptionTranslator(), NbBundle.getMessage(JChemBaseTableManager.class,
              "EXC_creatJChemTable"), null, sqle);
    } finally {
      ConnectionHandlerSupport.releaseConnectionHandler(conh, getDataSource());
    }
    LOG.log(Level.INFO, "Created JChem table {0}", schemaPlusTable);
    // Clears the cached properties for the property table before rebuilding, so the new table's
    // entries are read from the database; the rebuilt info is then registered in the items cache
    // and returned.
    JChemPropertiesData.get(getDataSource(), SchemaQualifiedName.valueOf(schemaPlusProptable)).clear();
    AbstractJChemTableSetInfo desc = buildTableSetInfoForJChemBaseTable(dbSchemaName, table, schemaPlusProptable, feedback);
    getDbItemsCache().addTableSetInfo(desc);
    return desc;
  }

  /**
   * Returns JChem's printable statistics text for the JChem table; an SQLException is translated,
   * and a PersistenceException is wrapped in an IllegalStateException that carries the same
   * localized message.
   */
  String generateTableStatisticsForJChemBaseTable(AbstractJChemTableSetInfo desc) {
    ConnectionHandler conh = ConnectionHandlerSupport.prepareConnectionHandler(getDataSource(), desc.getPropertyTable().toString());
    try {
      String schemaPlusTable = desc.getJChemTableInfo().schemaPlusTable();
      TableStatistics ts = new TableStatistics();
      return ts.getPrintableStats(conh, schemaPlusTable);
    } catch (SQLException sqle) {
      throw DBUtils.translate(getExceptionTranslator(), NbBundle.getMessage(JChemBaseTableManager.class,
              "EXC_readingStatistics"), null, sqle);
    } catch (PersistenceException pe) {
      IllegalStateException ise = new IllegalStateException(pe);
      Exceptions.attachLocalizedMessage(ise, NbBundle.getMessage(JChemBaseTableManager.class, "EXC_readingStatistics"));
      throw ise;
    } finally {
      ConnectionHandlerSupport.releaseConnectionHandler(conh, getDataSource());
    }
  }

  /**
   * Returns the cached table set info for the qualified name, cast to JChemBaseTableSetInfo; a
   * cached entry of another type throws ClassCastException.
   */
  @VisibleForTesting
  public AbstractJChemTableSetInfo getTableSetInfoForJChemBaseTable(String schemaPlusTable, String schemaPlusProptable) {
    return (JChemBaseTableSetInfo) getDbItemsCache().getTableSetInfo(schemaPlusTable);
  }

  /**
   * Joins the schema and table into a qualified name and delegates to the lookup above.
   */
  public AbstractJChemTableSetInfo getTableSetInfoForJChemBaseTable(String dbSchemaName, String table, String schemaPlusProptable) {
    return getTableSetInfoForJChemBaseTable(SchemaQualifiedName.schemaPlusTable(dbSchemaName, table), schemaPlusProptable);
  }
  
}
