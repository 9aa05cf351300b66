/*
 * Manages JChem-specific database objects on top of the generic table manager. It records which
 * schemas are in use and preloads their property-table data, and it creates, fills and drops JChem
 * property tables. It also adds, updates and drops Chemical Terms columns. Structure-table and
 * cartridge-index work goes to two helper managers built in the constructor with a reference back
 * to this instance. Cached property-table data from JChemPropertiesData is cleared after changes
 * to standardizer or Chemical Terms settings, so later reads reload it. Chemical Terms columns on
 * non-base tables are added by a background runner, which is parked in a concurrent map until a
 * later update on the same column waits for it.
 */
package com.im.ijcs.impl.ddl;

import chemaxon.descriptors.MolecularDescriptor;
import chemaxon.jchem.db.DatabaseProperties;
import chemaxon.jchem.db.JChemSearch;
import chemaxon.jchem.db.MDTableHandler;
import chemaxon.util.ConnectionHandler;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Maps;
import com.im.commons.db.AbstractDatabasePlatform;
import com.im.commons.db.DatabasePlatformX;
import com.im.commons.db.JChemTableUpdater;
import com.im.commons.db.datasource.BaseDataSource;
import com.im.commons.db.ddl.DBColInfo;
import com.im.commons.db.ddl.DBIndexInfo;
import com.im.commons.db.ddl.DBItemsCache;
import com.im.commons.db.ddl.DBTableInfo;
import com.im.commons.db.ddl.tablesets.AbstractJChemTableSetInfo;
import com.im.commons.db.ddl.tablesets.JChemBaseTableSetInfo;
import com.im.commons.db.ddl.tablesets.JChemCartridgeAbstractTableSetInfo;
import com.im.commons.db.ddl.tablesets.JChemCartridgeStandardTableSetInfo;
import com.im.commons.db.ddl.tablesets.JChemPropertyTableSetInfo;
import com.im.commons.db.ddl.tablesets.StandardTableSetInfo;
import com.im.commons.db.ddl.tablesets.TableSetInfo;
import com.im.commons.db.ddl.tablesets.TableSetInfoFactory;
import com.im.commons.db.util.ConnectionHandlerSupport;
import com.im.commons.db.util.DBUtils;
import com.im.commons.db.util.SchemaQualifiedName;
import com.im.commons.progress.DFFeedback;
import com.im.commons.progress.UIBackgroundRunnerRO;
import com.im.commons.util.CaseInsensitiveSet;
import com.im.ijcs.api.ddl.JChemTableManager;
import com.im.ijcs.api.ddl.dto.SchemaInfo;
import com.im.ijcs.impl.ddl.jchem.JChemBaseTableManager;
import com.im.ijcs.impl.ddl.jchem.JChemBaseTableModification;
import com.im.ijcs.impl.ddl.oracle.JChemCartridgeJChemBaseTableModification;
import com.im.ijcs.impl.ddl.oracle.OracleCartridgeTableManager;
import com.im.ijcs.impl.util.JChemPropertiesData;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.sql.DataSource;

import org.openide.util.NbBundle;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.support.SQLExceptionTranslator;
import org.springframework.util.StopWatch;

/**
 * Instances come only from create, because the constructor is private.
 */
public final class JChemTableManagerImpl extends TableManagerImpl implements JChemTableManager {

    private static final Logger LOG = Logger.getLogger(JChemTableManagerImpl.class.getName());
    /** Suffix of the cache registration table belonging to a property table. */
    private static final String CR_SUFFIX = "_CR";
    /**
     * Cartridge index operations go to this helper; the field is package-visible so tests can
     * reach it.
     */
    @VisibleForTesting
    final OracleCartridgeTableManager oracleCartridgeTableManager;
    /**
     * Operations on JChem structure tables and property-table lookups for them go to this helper.
     */
    @VisibleForTesting
    final JChemBaseTableManager jchemBaseTableManager;

    public OracleCartridgeTableManager getOracleCartridgeTableManager() {
        return oracleCartridgeTableManager;
    }

    public JChemBaseTableManager getJchemBaseTableManager() {
        return jchemBaseTableManager;
    }

    private JChemTableManagerImpl(DatabasePlatformX dbPlatform) {
        super(dbPlatform);
        // Both helpers get a reference to this manager and are built once; the final fields are
        // never reassigned.
        oracleCartridgeTableManager = new OracleCartridgeTableManager(this);
        jchemBaseTableManager = new JChemBaseTableManager(this);

    }

    public static JChemTableManagerImpl create(DatabasePlatformX dbPlatform) {
        return new JChemTableManagerImpl(dbPlatform);
    }

    /**
     * Fills the item cache's schema lists, refreshes cartridge data for each used schema, then
     * loads properties for every property table whose schema is in use or has no schema. Each step
     * is timed by one StopWatch, and the summary is logged at INFO.
     */
    @Override
    public void setDBSchemas(List<String> dbSchemasNames, DFFeedback feedback) {
        StopWatch clock = new StopWatch("Initializing database schemas");

        DBItemsCache dbItemsCache = getDBItemsCache();

        // The full schema list is stored before the used subset so the cache holds both.
        dbItemsCache.setAllSchemas(getDatabasePlatform().getSchemaNames());

        // A null list is treated as "no extra schemas", so only the default schema is processed
        // below.
        dbSchemasNames = dbSchemasNames != null ? dbSchemasNames : Collections.<String>emptyList();

        // The used schemas go to both the cache and the platform; the cast throws
        // ClassCastException if the platform is not an AbstractDatabasePlatform.
        dbItemsCache.setUsedSchemas(dbSchemasNames);
        ((AbstractDatabasePlatform) getDatabasePlatform()).setUsedSchemas(dbSchemasNames);

        Set<String> allUsedSchemas = new LinkedHashSet<String>();
        //collect all used schemas
        String defaultSchema = dbItemsCache.getDefaultSchema();
        // Names are upper-cased with the English locale so case variants collapse in the
        // insertion-ordered set, with the default schema first. For example, default "scott" plus
        // used ["SCOTT", "hr"] gives {"SCOTT", "HR"} and two cartridge refreshes. A null default
        // adds a null entry, which is also refreshed.
        allUsedSchemas.add(defaultSchema != null ? defaultSchema.toUpperCase(Locale.ENGLISH) : null);
        for (String schemaName : dbItemsCache.getUsedSchemas()) {
            allUsedSchemas.add(schemaName != null ? schemaName.toUpperCase(Locale.ENGLISH) : null);
        }
        for (String dbSchemaName : allUsedSchemas) {
            // StopWatch needs each task stopped before the next starts, hence the start/stop pair
            // around every refresh.
            clock.start("Getting data for cartridge for schema " + dbSchemaName);
            oracleCartridgeTableManager.refreshCartridgeTableData(dbSchemaName);
            clock.stop();
        }

        clock.start("Building property table data");
        Set<String> allPropTables = getDatabasePlatform().getJChemPropertyTableNames();
        for(String proptableName: allPropTables) {
            SchemaQualifiedName sqn = SchemaQualifiedName.valueOf(proptableName);
            // A table with no schema part is always processed; otherwise its upper-cased schema
            // must be in the used set.
            if(sqn.getSchema()!=null && !allUsedSchemas.contains(sqn.getSchema().toUpperCase(Locale.ENGLISH))) {
                // skip this property table because its schema is not used
                continue;
            }
            LOG.log(Level.FINE, "Building property table data for {0}", proptableName);
            // The properties are loaded here, up front; the returned value is not kept.
            JChemPropertiesData.get(getDataSource(), sqn).getProperties();
        }
        clock.stop();
        LOG.log(Level.INFO, "Initialising database schemas took:\n{0}", clock.prettyPrint());
    }

    @Override
    public void initTableSetInfos(SchemaInfo.PerformanceMode performanceMode, Collection<? extends TableSetInfo> tableSetInfos,
            Collection<? extends DBTableInfo> virtualTableInfos, Collection<String> tableNamesUsedByIJCSchema, DFFeedback feedback) {
        // A new TSIInitializer is created for each call and does all the work.
        new TSIInitializer(this).initTableSetInfos(performanceMode, tableSetInfos, virtualTableInfos, tableNamesUsedByIJCSchema, feedback);
    }

    /**
     * Writes each entry of props into an existing property table, one setProperty call per key in
     * the map's iteration order.
     */
    public void setJChemPropertyTableProperties(final String dbSchemaName, final String propTableName, Map<String, String> props, DFFeedback feedback) throws DataAccessException {
        String schemaPlusProptable = SchemaQualifiedName.schemaPlusTable(dbSchemaName, propTableName);
        // Null or empty input returns before any connection is prepared.
        if ((props == null) || (props.isEmpty())) {
            return;
        }
        ConnectionHandler conh = ConnectionHandlerSupport.prepareConnectionHandler(getDataSource(), schemaPlusProptable);
        try {
            // A missing property table is an IllegalStateException rather than an implicit create.
            if (!DatabaseProperties.propertyTableExists(conh)) {
                throw new IllegalStateException(NbBundle.getMessage(JChemBaseTableManager.class, "EXC_JChemPropertiesTableNotExists", schemaPlusProptable));
            }

            DatabaseProperties dbProps = new DatabaseProperties(conh);

            if (props != null && !props.isEmpty()) {
                Set<String> keys = props.keySet();
                Iterator<String> it = keys.iterator();
                while (it.hasNext()) {
                    String key = it.next();
                    String value = props.get(key);
                    dbProps.setProperty(key, value);
                }
            }

        } catch (SQLException se) {
            // SQLException is turned into Spring's DataAccessException hierarchy by the manager's
            // translator.
            throw DBUtils.translate(getExceptionTranslator(), "Error setting property to property table", null, se);
        } finally {
            // The handler is released on success and on failure alike.
            ConnectionHandlerSupport.releaseConnectionHandler(conh, getDataSource());
        }

    }

    /**
     * Exposes the inherited exception translator to callers outside the class hierarchy.
     */
    public SQLExceptionTranslator getPublicExceptionTranslator() {
        return getExceptionTranslator();
    }

    /**
     * Creates a property table and writes the initial props into it. It then refreshes the
     * platform's list of property-table names and builds table infos for the table and its
     * cache-registration companion. The combined set info is added to the cache and returned.
     */
    @Override
    public JChemPropertyTableSetInfo createJChemPropertyTable(String dbSchemaName, String proptable, Map<String, String> props, DFFeedback feedback) throws DataAccessException {
        String schemaPlusProptable = SchemaQualifiedName.schemaPlusTable(dbSchemaName, proptable);
        ConnectionHandler conh = ConnectionHandlerSupport.prepareConnectionHandler(getDataSource(), schemaPlusProptable);
        try {
            // Creating over an existing table is refused with IllegalStateException.
            if (DatabaseProperties.propertyTableExists(conh)) {
                throw new IllegalStateException(NbBundle.getMessage(JChemBaseTableManager.class, "EXC_JChemPropertiesTableAlrExists", schemaPlusProptable));
            }
            DatabaseProperties.createPropertyTable(conh);
            LOG.log(Level.INFO, "Property table {0} created", schemaPlusProptable);

            DatabaseProperties dbProps = new DatabaseProperties(conh);

            if (props != null && props.size() > 0) {
                Set<String> keys = props.keySet();
                Iterator<String> it = keys.iterator();
                while (it.hasNext()) {
                    String key = it.next();
                    String value = props.get(key);
                    dbProps.setProperty(key, value);
                }

            }

            // The name list is rebuilt before the table infos are built so the new table is known
            // to the platform.
            getDatabasePlatform().buildJChemPropertyTableNames();

            DBTableInfo ti = getDatabasePlatform().buildTableInfo(dbSchemaName, proptable, getLazyLoader(), feedback);

            // The companion table name is the property table name plus "_CR"; for example,
            // "JCHEMPROPERTIES" becomes "JCHEMPROPERTIES_CR".
            DBTableInfo cr = getDatabasePlatform().buildTableInfo(dbSchemaName, proptable + CR_SUFFIX, getLazyLoader(), feedback);
            JChemPropertyTableSetInfo tsi = initTableSetInfoForPropertyTable(ti, cr);
            getDBItemsCache().addTableSetInfo(tsi);

            return tsi;

        } catch (SQLException se) {
            throw DBUtils.translate(getExceptionTranslator(), "Error creating JChem property table", null, se);
        } finally {
            ConnectionHandlerSupport.releaseConnectionHandler(conh, getDataSource());
        }

    }

    /**
     * Picks the single-table factory variant when no cache-registration table info is given,
     * otherwise the two-table variant. Adding the result to the cache is left to the caller.
     */
    JChemPropertyTableSetInfo initTableSetInfoForPropertyTable(DBTableInfo propTable, DBTableInfo cacheRegistrationTable) {
        JChemPropertyTableSetInfo info;
        if (cacheRegistrationTable == null) {
            info = TableSetInfoFactory.createJChemPropertyTableSetInfo(propTable);
        } else {
            info = TableSetInfoFactory.createJChemPropertyTableSetInfo(propTable, cacheRegistrationTable);
        }
        LOG.log(Level.FINE, "Adding TableSetInfo to cache for property table {0}", propTable.schemaPlusTable());
        return info;
    }

    /**
     * Drops a property table only if it exists and has no structure tables registered in it.
     * Either failed check throws IllegalArgumentException. It also drops the "_CR" companion table
     * and rebuilds the platform's list of property-table names.
     */
    @Override
    public void dropJChemPropertyTable(String dbSchemaName, String propTable, DFFeedback feedback) {
        SchemaQualifiedName schemaPlusProptable = new SchemaQualifiedName(dbSchemaName, propTable);
        ConnectionHandler conh = ConnectionHandlerSupport.prepareConnectionHandler(getDataSource(), schemaPlusProptable.toString());
        try {
            if (!DatabaseProperties.propertyTableExists(conh)) {
                throw new IllegalArgumentException(NbBundle.getMessage(JChemBaseTableManager.class, "EXC_JChemPropertiesTableNotExists", propTable));
            }
            DatabaseProperties dbProps = new DatabaseProperties(conh);

            Collection<String> jchemTables = dbProps.getStructureTableNames();
            // Any registered structure table blocks the drop.
            if (!jchemTables.isEmpty()) {
                throw new IllegalArgumentException(NbBundle.getMessage(JChemBaseTableManager.class, "EXC_JChemPropertiesTableNotEmpty", propTable));
            }

            String sql = getDatabasePlatform().sqlDropTable(schemaPlusProptable.toString());

            getJdbcTemplate().execute(sql);

            // Cached data for the dropped table is cleared right after the DROP so stale
            // properties are not served.
            JChemPropertiesData.get(getDataSource(), schemaPlusProptable).clear();

            // Appends "_CR" to the qualified name's string form, so the companion sits in the same
            // schema.
            sql = getDatabasePlatform().sqlDropTable(schemaPlusProptable + CR_SUFFIX);

            // A failure to drop the companion is logged at FINE and ignored, so the call still
            // succeeds when that table cannot be dropped.
            try {
                getJdbcTemplate().execute(sql);
            } catch (DataAccessException dae) {
                LOG.log(Level.FINE, null, dae);
            }


            getDatabasePlatform().buildJChemPropertyTableNames();

            LOG.log(Level.INFO, "Property table {0} deleted", schemaPlusProptable);

        } catch (SQLException se) {
            throw DBUtils.translate(getExceptionTranslator(), "Failed to delete property table", null, se);
        } finally {
            ConnectionHandlerSupport.releaseConnectionHandler(conh, getDataSource());
        }
    }

    /**
     * Collects, in a CaseInsensitiveSet, the tables managed through the property table's data plus
     * the cartridge tables tied to it.
     */
    public CaseInsensitiveSet getTablesAssociatedWithPropertyTable(String schemaPlusProptable) {

        CaseInsensitiveSet tables = new CaseInsensitiveSet();
        addPropertyTableTables(tables, schemaPlusProptable);
        tables.addAll(oracleCartridgeTableManager.cartridgeTablesAssociatedWithPropertiesTable(schemaPlusProptable));

        return tables;
    }

    private void addPropertyTableTables(Set<String> tables, String schemaPlusProptable) {
        Set<? extends SchemaQualifiedName> data = JChemPropertiesData.get(getDataSource(),
                SchemaQualifiedName.valueOf(schemaPlusProptable)).getManagedTables();
        for (SchemaQualifiedName sqn : data) {
            tables.add(sqn.toString());
        }
    }

    /**
     * Read from the platform's DB info; dump adds cartridge details only when this is non-null.
     */
    @VisibleForTesting
    String getCartridgeOwner() {
        return getDatabasePlatform().getDBInfo().getCartridgeOwner();
    }

    /**
     * Dumps information helpful when debugging runtime problems.
     */
    String dump() {
        StringBuilder builder = new StringBuilder();
        DataSource ds = getDataSource();

        // Driver, URL and user are included only for a BaseDataSource, which exposes those
        // getters.
        if (ds != null && ds instanceof BaseDataSource) {
            BaseDataSource dds = (BaseDataSource) ds;
            builder.append("Driver: ").append(dds.getDriverClassName());
            builder.append("\nURL: ").append(dds.getUrl());
            builder.append("\nUser: ").append(dds.getUsername());
            builder.append("\n");
        }

        if (getCartridgeOwner() != null) {
            builder.append(oracleCartridgeTableManager.dumpCartridgeData());
        }

        return builder.toString();
    }

    /**
     * The schema and table are joined into one qualified name before lookup; the result is null
     * when the table is not a JChem base table, which isJChemBaseTable relies on.
     */
    public String getPropertyTableForJChemBaseTable(String dbSchemaName, String table) {
        return getJchemBaseTableManager().getPropertyTableForJChemBaseTable(SchemaQualifiedName.schemaPlusTable(dbSchemaName, table));
    }

    /**
     * "Pure" means a JChem base table that the cartridge manager does not report as indexed.
     */
    boolean isPureJChemBaseTable(String schemaPlusTable) {
        return isJChemBaseTable(schemaPlusTable) && !oracleCartridgeTableManager.isIndexed(schemaPlusTable);
    }

    private boolean isJChemBaseTable(String schemaPlusTable) {
        return getJchemBaseTableManager().getPropertyTableForJChemBaseTable(schemaPlusTable) != null;
    }

    /**
     * Extends the base column info with a "chemicalTermsFormula" property taken from the property
     * table's Chemical Terms definitions, looked up by column name. An IllegalStateException is
     * thrown when the table has no table set info.
     */
    @Override
    DBColInfo buildColumnInfo(String dbSchemaName, String table, String column, DFFeedback feedback) {
        DBColInfo colInfo = super.buildColumnInfo(dbSchemaName, table, column, feedback);
        TableSetInfo tsi = getTableSetInfo(dbSchemaName, table, null);
        if (tsi == null) {
            throw new IllegalStateException("No TableSetInfo for table: " + dbSchemaName + "." + table);
        }
        if (tsi instanceof AbstractJChemTableSetInfo && colInfo != null) {
            Map<? extends String, ? extends String> ctDefs = 
                    fetchChemicalTermsDefsFromPropertyTableData((AbstractJChemTableSetInfo) tsi);
            // A column with no definition in the map is returned unchanged by
            // addChemicalTermsToColumnInfo.
            colInfo = addChemicalTermsToColumnInfo(colInfo, ctDefs.get(colInfo.getColumnName()));
        }
        return colInfo;
    }

    /**
     * Returns ti unchanged for a null or empty map. Otherwise every column is passed through
     * addChemicalTermsToColumnInfo, and the table info is rebuilt with the new list in the
     * original order. For example, {"LOGP": "logp()"} tags only column LOGP and leaves the others
     * as they were.
     */
    public static DBTableInfo addChemicalTermsToColumnInfos(DBTableInfo ti, Map<String, String> ctDefs) {
        if (ctDefs == null || ctDefs.isEmpty()) {
            return ti;
        }
        List<DBColInfo> updatedCols = new ArrayList<>();
        for (DBColInfo ci : ti.getColumns()) {
            String colName = ci.getColumnName();
            String ct = ctDefs.get(colName);
            DBColInfo nue = addChemicalTermsToColumnInfo(ci, ct);
            updatedCols.add(nue);
        }
        return ti.updateColumns(updatedCols);
    }

    /**
     * A null expression leaves the column as is; otherwise a copy with the formula property is
     * returned from updateProperty.
     */
    private static DBColInfo addChemicalTermsToColumnInfo(DBColInfo col, String ctExpr) {
        if (ctExpr == null) {
            return col;
        }
        return col.updateProperty("chemicalTermsFormula", ctExpr);
    }

    public AbstractJChemTableSetInfo getTableSetInfoForJChemBaseTable(String dbSchemaName, 
            String table, String schemaPlusProptable) {
        return getJchemBaseTableManager().getTableSetInfoForJChemBaseTable(dbSchemaName, table, schemaPlusProptable);
    }

    @Override
    public AbstractJChemTableSetInfo createJChemBaseTable(String dbSchemaName, String table, String schemaPlusProptable, 
            int tableType, int numberOfInts, int numberOfOnes, int numberOfEdges, boolean absoluteStereo, boolean tautomerDuplicateChecking, String standardizerConfig, DFFeedback feedback) {
        // Creation of the structure table goes wholly to the JChem base table helper.
        return getJchemBaseTableManager().createJChemBaseTable(dbSchemaName, table, schemaPlusProptable, tableType, numberOfInts, numberOfOnes, 
                numberOfEdges, absoluteStereo, tautomerDuplicateChecking, standardizerConfig, feedback);
    }

    @Override
    public JChemCartridgeAbstractTableSetInfo createJChemCartIndex(JChemBaseTableSetInfo desc, String structureColName,
            String schemaPlusIndexName, Map<String, String> params, DFFeedback feedback) {
        // This overload indexes an existing JChem base table; the overload below indexes a
        // standard table with its own fingerprint settings.
        return oracleCartridgeTableManager.createJChemCartIndex(desc, structureColName, schemaPlusIndexName, params, feedback);
    }

    @Override
    public JChemCartridgeStandardTableSetInfo createJChemCartIndex(StandardTableSetInfo desc,
            String structureColName, String schemaPlusIndexName, String schemaPlusProptable,
            int tableType, int numberOfInts, int numberOfOnes, int numberOfEdges,
            String standardizer, boolean absoluteStereo, boolean duplicateFiltering,
            boolean tautomerDuplicateChecking, DFFeedback feedback) {
        return oracleCartridgeTableManager.createJChemCartIndex(desc, structureColName, schemaPlusIndexName,
                schemaPlusProptable, tableType, numberOfInts, numberOfOnes, numberOfEdges, standardizer, absoluteStereo, duplicateFiltering, tautomerDuplicateChecking, feedback);
    }

    @Override
    public void rebuildCartridgeIndex(DBIndexInfo index, boolean recalculate, DFFeedback feedback) {
        oracleCartridgeTableManager.rebuildCartridgeIndex(index, recalculate, feedback);
    }

    /**
     * If addChemicalTermsColumn left a background task for this column info, the call waits for
     * it, removes the entry and returns colInfo unchanged. Otherwise the column definition is
     * changed through a table modification, which may give the column a new name. The property
     * data is cleared, and the column info is rebuilt under the returned name.
     */
    @Override
    public final DBColInfo updateChemicalTermsColumn(AbstractJChemTableSetInfo tInfo, final DBColInfo colInfo, String newChemicalTermsExpression, DFFeedback feedback) {
        UIBackgroundRunnerRO bg = chemTermsTasks.get(colInfo);
        if (bg != null) {
            bg.getTask().waitFinished();
            chemTermsTasks.remove(colInfo);
            return colInfo;
        }
        AbstractJChemTableModification mod = TableModificationSupport.createAbstractJChem(this, tInfo);
        String oldName = colInfo.getColumnName();
        String newColname =
                mod.updateChemicalTermsColumnDefinition(oldName, colInfo.getColumnDefinition(), newChemicalTermsExpression, feedback);
        AbstractJChemTableSetInfo desc = mod.getDesc();
        // Clearing the cache makes buildColumnInfo reread the updated Chemical Terms definitions.
        JChemPropertiesData.get(getDataSource(), desc.getPropertyTable()).clear();
        DBTableInfo old = tInfo.getJChemTableInfo();
        return buildColumnInfo(old.getSchema(), old.getName(), newColname, feedback);
    }

    /**
     * Adds a Chemical Terms column through a background runner. For JChem base table modifications
     * the caller waits for the task and uses the real column name. For other modifications it
     * polls for at most 60 s until the column appears or the task ends. It then registers the
     * running task under the returned column info so updateChemicalTermsColumn can wait for it.
     */
    @Override
    public DBColInfo addChemicalTermsColumn(AbstractJChemTableSetInfo desc,
            final String chemTermsColumnName, String colClass,
            String nativeType, String columnDefinition, final String chemicalTermsExpression,
            final DFFeedback feedback) {
        final AbstractJChemTableModification mod = TableModificationSupport.createAbstractJChem(this, desc);
        // The atomic references carry the column info and the real column name between the caller
        // thread and the background task.
        final AtomicReference<DBColInfo> ciRef = new AtomicReference<DBColInfo>();
        final AtomicReference<String> realColNameRef = new AtomicReference<String>();
        UIBackgroundRunnerRO bg = new UIBackgroundRunnerRO("Adding ChemTerms column: " + chemTermsColumnName, false) {

            @Override
            public void phase1InRequestProcessor() {
                LOG.log(Level.FINE, "Adding ChemTerms column ''{0}''", chemTermsColumnName);
                // The modification may return a different name than requested; it is stored for
                // the caller.
                String realColName = mod.addChemicalTermsColumn(chemTermsColumnName, colClass, nativeType, columnDefinition, chemicalTermsExpression, getEnvironment().getFeedback());
                realColNameRef.set(realColName);
                // The caller sets ciRef only after polling; if it is set, the entry that caller
                // put in chemTermsTasks is removed when the task ends.
                DBColInfo ci = ciRef.get();
                if (ci != null) {
                    chemTermsTasks.remove(ci);
                }
                LOG.log(Level.FINE, "ChemTerms column ''{0}'' added.", chemTermsColumnName);
            }
        };
        bg.start();
        DBTableInfo old = desc.getJChemTableInfo();
        // This read runs right after bg.start(), so the background task has usually not set the
        // name yet and the requested name is used. The blocking branch below reads the reference
        // again after the task is done.
        String columnName = Strings.isNullOrEmpty(realColNameRef.get())
                ? chemTermsColumnName : realColNameRef.get();
        DBColInfo ci;
        // Only these two modification types block until the background task is finished.
        boolean updateColId = (mod instanceof JChemBaseTableModification || mod instanceof JChemCartridgeJChemBaseTableModification);
        if (updateColId) {
            bg.getTask().waitFinished();
            if (!Strings.isNullOrEmpty(realColNameRef.get())) {
                columnName = realColNameRef.get();
            }
            ci = buildColumnInfo(old.getSchema(), old.getName(), columnName, feedback);
            return ci;
        }
        long ts = System.currentTimeMillis();
        // poll for up to a minute until the new column shows up or the background task ends
        while (System.currentTimeMillis() - ts < 60000) {
            // Polling probes the requested name, not the real name, because the real name may not
            // be known yet.
            DBColInfo ci1 = super.buildColumnInfo(old.getSchema(), old.getName(), chemTermsColumnName, false, feedback);
            if (ci1 != null) {
                LOG.log(Level.FINE, "New ChemTerms column detected: {0}", ci1);
                break;
            }
            if (bg.getTask().isFinished()) {
                LOG.log(Level.FINE, "No ChemTerms column detected, task finished, waiting for column ''{0}'', but got column ''{1}''", new Object[]{chemTermsColumnName, realColNameRef.get()});
                break;
            } else {
                LOG.log(Level.FINE, "No new ChemTerms column detected yet: {0}", System.currentTimeMillis() - ts);
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException ex) {
                    LOG.log(Level.INFO, "Thread interrupted", ex);
                    break;
                }
            }
        }
        // Outside the blocking branch, columnName is still the requested name unless the task had
        // already stored a non-empty real name before the first read.
        ci = buildColumnInfo(old.getSchema(), old.getName(), columnName, feedback);
        // The expression is attached directly because the definitions in the property table may
        // not be written yet.
        ci = addChemicalTermsToColumnInfo(ci, chemicalTermsExpression);
        ciRef.set(ci);
        // The task stays in the map until it ends or until updateChemicalTermsColumn waits on it.
        chemTermsTasks.put(ci, bg);
        int rowCount = getRowCount(desc);
        // Progress is reported as complete for the table's row count; for example, 500 rows gives
        // a determinate range of 500 advanced by 500.
        feedback.switchToDeterminate(rowCount);
        feedback.progress(rowCount);
        return ci;
    }
    /**
     * Pending column-add tasks, keyed by the column info handed to the caller. The map is
     * concurrent because background tasks remove entries from their own threads.
     */
    private final Map<DBColInfo, UIBackgroundRunnerRO> chemTermsTasks = Maps.newConcurrentMap();

    private Map<? extends String, ? extends String> fetchChemicalTermsDefsFromPropertyTableData(AbstractJChemTableSetInfo desc) {
        // Definitions are stored under a per-table property name prefix, so only this table's
        // entries are read.
        String propBase = desc.getPropertyNamePrefixForJChemBaseTableInPropertyTable();
        JChemTableProperties props = JChemTableProperties.getProperties(getDataSource(),
                desc.getPropertyTable(), propBase).get();
        return props.readChemicalTermsDefinitions();
    }

    @Override
    public void dropChemicalTermsColumn(AbstractJChemTableSetInfo desc, String columnName, DFFeedback feedback) {
        TableModificationSupport.createAbstractJChem(this, desc).dropChemicalTermsColumnDefinition(columnName, feedback);
    }

    /**
     * A comma yields an empty string; any other separator yields "sep=" plus the separator plus a
     * space. For example, ";" gives "sep=; ", and null gives "sep=null ".
     */
    public static String createSeparatorStringDefinition(String sep) {
        String sepValue;
        if (",".equals(sep)) {
            sepValue = "";
        } else {
            sepValue = "sep=" + sep + " ";
        }
        return sepValue;
    }

    @Override
    public AbstractJChemTableSetInfo updateStandardizer(AbstractJChemTableSetInfo desc, String stndzr, DFFeedback feedback) {
        // The first table info is used as the table whose set info is rebuilt after the change.
        DBTableInfo ti = desc.getTableInfos()[0];
        AbstractJChemTableModification tmod = TableModificationSupport.createAbstractJChem(this, desc);
        tmod.updateStandardizer(stndzr, feedback);
        // Cached property data is cleared before the rebuild so the new standardizer setting is
        // read back.
        JChemPropertiesData.get(getDataSource(), desc.getPropertyTable()).clear();

        return (AbstractJChemTableSetInfo) tmod.buildTableSetInfo(ti.getSchema(), ti.getName(), feedback);


    }

    public int getPublicRowCount(TableSetInfo desc) {
        return getRowCount(desc);
    }

    @Override
    public AbstractJChemTableSetInfo updateAbsoluteStereo(AbstractJChemTableSetInfo desc, boolean newValue, DFFeedback feedback) {
        // Rebuilt the same way as updateStandardizer, without clearing the cached property data.
        DBTableInfo ti = desc.getTableInfos()[0];
        AbstractJChemTableModification mod = TableModificationSupport.createAbstractJChem(this, desc);
        mod.updateAbsoluteStereo(newValue, feedback);
        return (AbstractJChemTableSetInfo) mod.buildTableSetInfo(ti.getSchema(), ti.getName(), feedback);
    }

    public JChemTableUpdater createJChemTableUpdater(String dbSchemaName, String propTableName) throws SQLException {
        String schemaPlusProptable = SchemaQualifiedName.schemaPlusTable(dbSchemaName, propTableName);
        // Each associated table's set infos are checked, and only JChem base tables are passed to
        // the updater; the immutable set drops repeats.
        Set<String> tables = getDBItemsCache().getTablesAssociatedWithPropertyTable(schemaPlusProptable);
        ImmutableSet.Builder<String> jcbTables = ImmutableSet.builder();
        for (String tableSqn : tables) {
            List<? extends TableSetInfo> tsis =
                    getDBItemsCache().getTableSetInfos(SchemaQualifiedName.valueOf(tableSqn));
            for (TableSetInfo tsi : tsis) {
                if (tsi instanceof JChemBaseTableSetInfo) {
                    jcbTables.add(tsi.schemaPlusTable());
                }
            }
        }
        // The multi-connection handler is not released here; it is handed to the updater together
        // with the table set.
        ConnectionHandler conh = ConnectionHandlerSupport.prepareConnectionHandlerMutliConnectionNoTx(getDataSource(), schemaPlusProptable);
        return new JChemTableUpdater(conh, jcbTables.build());
    }

    /**
     * The first table name of the set is the table queried, through a connection prepared for its
     * property table.
     */
    public JChemSearch.DissimilarityMetrics retrieveDissimilarityMetrics(AbstractJChemTableSetInfo desc) {
        String table = desc.getTableNames()[0].toString();
        LOG.log(Level.FINE, "Preparing dissimilarity metrics for table {0}", table);
        ConnectionHandler conh = ConnectionHandlerSupport.prepareConnectionHandler(getDataSource(), desc.getPropertyTable().toString());
        try {
            return JChemSearch.getDissimilarityMetrics(conh, table);
        } catch (SQLException sqle) {
            throw DBUtils.translate(getExceptionTranslator(), "Failed to retrieve molecular descriptors", null, sqle);
        } finally {
            ConnectionHandlerSupport.releaseConnectionHandler(conh, getDataSource());
        }
    }

      /**
       * Builds one descriptor per ID in the order the table handler returns them; an empty ID
       * array gives an empty list. SQL failures are translated, and the handler is released in
       * every case.
       */
      public List<MolecularDescriptor> retrieveMolecularDescriptors(AbstractJChemTableSetInfo desc) {
        String table = desc.getTableNames()[0].toString();
        LOG.log(Level.INFO, "Preparing molecular descriptors for table {0}", table);
        ConnectionHandler conh = ConnectionHandlerSupport.prepareConnectionHandler(getDataSource(), desc.getPropertyTable().toString());
        try {
            try {
                MDTableHandler mdth = new MDTableHandler(conh, table);
                String[] descriptorIds = mdth.getMolecularDescriptors();
                List<MolecularDescriptor> descriptors = new ArrayList<MolecularDescriptor>();
                for (int x = 0; x < descriptorIds.length; x++) {
                    String mdName = descriptorIds[x];
                    MolecularDescriptor descriptor = mdth.createMD(mdName);
                    descriptors.add(descriptor);
                }
                return descriptors;
            } catch (SQLException sqle) {
                throw DBUtils.translate(getExceptionTranslator(), "Failed to retreive molecular descriptors",
                        null, sqle);
            }
        } finally {
            ConnectionHandlerSupport.releaseConnectionHandler(conh, getDataSource());
        }
    }

}
