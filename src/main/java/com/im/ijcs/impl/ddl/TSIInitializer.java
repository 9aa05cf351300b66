package com.im.ijcs.impl.ddl;

import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.im.commons.base.ThreadContext;
import com.im.commons.db.DatabasePlatform;
import com.im.commons.db.DatabasePlatformX;
import com.im.commons.db.ddl.DBItemsCache;
import com.im.commons.db.ddl.DBTableInfo;
import com.im.commons.db.ddl.LazyLoader;
import com.im.commons.db.ddl.tablesets.TableSetInfo;
import com.im.commons.db.util.SchemaQualifiedName;
import com.im.commons.progress.DFFeedback;
import com.im.commons.util.CaseInsensitiveMap;
import com.im.ijcs.api.ddl.TableManagerAccessor;
import com.im.ijcs.api.ddl.TableSetInfoProvider;
import com.im.ijcs.api.ddl.dto.SchemaInfo;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.openide.util.Lookup;
import org.openide.util.NbBundle;
import org.springframework.util.StopWatch;

/**
 * In charge of initialising {@link TableSetInfo}s.
 */
final class TSIInitializer {


    /** Logger */
    private static final Logger LOG = Logger.getLogger(TSIInitializer.class.getName());

    /** Enclosing table manager instance. */
    private final JChemTableManagerImpl tableManager;


    /**
     * Constructor.
     *
     * @param tm  enclosing table manager object, cannot be <code>null</code>
     */
    public TSIInitializer(JChemTableManagerImpl tm) {
        this.tableManager = tm;
    }

    /**
     * Initialises {@link TableSetInfo} instances.
     *
     * @param performanceMode  one from some well-known strategies how to
     *                         initialise internal structures, cannot be <code>null</code>
     * @param tableSetInfos  {@link TableSetInfo} instances previously initialised
     *                       outside, may be <code>null</code>
     * @param virtualTableInfos  virtual tables info, may be <code>null</code>
     * @param tableNamesUsedByIJCSchema  names of all tables from IJC schema,
     *                                   must be specified in order to build the table infos for the IJC schema,
     *                                   may be <code>null</code>
     * @param feedback  feedback on processing progress
     */
    public void initTableSetInfos(
            SchemaInfo.PerformanceMode performanceMode,
            Collection<? extends TableSetInfo> tableSetInfos,
            Collection<? extends DBTableInfo> virtualTableInfos,
            Collection<String> tableNamesUsedByIJCSchema, DFFeedback feedback) {

        // The default schema is added first so it leads the iteration order of the linked set;
        // used schemas that repeat it are dropped by the set, so each schema is processed only
        // once.
        final Set<String> allSchemas = Sets.newLinkedHashSet();
        allSchemas.add(getDBItemsCache().getDefaultSchema());
        allSchemas.addAll(getDBItemsCache().getUsedSchemas());
        final Set<String> schemas = Collections.unmodifiableSet(allSchemas);

        // A null collection means nothing was prepared outside, so every table of every schema is
        // built and offered to all providers. An empty collection takes the other branch and
        // caches nothing from outside.
        if (tableSetInfos == null) {


            // The tableSetInfos was not provided to the TM prior to the construction
            // of it.

            // Process all existing and supported tables from all schemas in 'schemas' collection.
            initAllTableSetInfosForSchemas(schemas, tableNamesUsedByIJCSchema, performanceMode, feedback);

            // Virtual tables are handled only in this branch; when table set infos come from
            // outside, virtualTableInfos is ignored.
            initAllVirtualTableSetInfos(virtualTableInfos, feedback);


        } else {

            // The JChemTableManagerImpl was created with some non-empty list
            // of TableSetInfo instances

            // Cache the list of tableSetInfos first
            for (final TableSetInfo tsi : tableSetInfos) {
                // Outside infos are cached before the property fallback runs, so they are already
                // present when property table set infos are added.
                getDBItemsCache().addTableSetInfo(tsi);
            }

            // Initialise property table set infos as a fallback
            final Map<String, DBTableInfo> tis = new HashMap<>();
            // Property table names are schema-qualified strings. Only those whose schema is the
            // default or a used schema get a table info built.
            final Set<String> allPropTables = getDatabasePlatform().getJChemPropertyTableNames();
            for (String schemaPlusTable : allPropTables) {
                SchemaQualifiedName sqn = SchemaQualifiedName.valueOf(schemaPlusTable);
                if (schemas.contains(sqn.getSchema())) {
                    final DBTableInfo ti = getDatabasePlatform().buildTableInfo(sqn.getSchema(), sqn.getTable(),
                            getLazyLoader(), feedback);
                    tis.put(schemaPlusTable, ti);
                }
            }
            // Only the PropertiesTableSetInfoProvider instances take part here, and only TABLE
            // types are considered.
            initPropTableSetInfos(tis, feedback);
        }



        // Dumping the cache and the table manager can be costly, so it runs only when INFO is
        // enabled.
        if (LOG.isLoggable(Level.INFO)) {

            final StringBuilder b = new StringBuilder();
            getDBItemsCache().dump(b);

            final String cartInfo = tableManager.dump();

            LOG.log(Level.INFO, "{0}\n{1}", new Object[] {cartInfo, b.toString()});
        }
    }

    private DatabasePlatformX getDatabasePlatform() {
        return tableManager.getDatabasePlatform();
    }

    private DBItemsCache getDBItemsCache() {
        return tableManager.getDBItemsCache();
    }

    private LazyLoader getLazyLoader() {
        return tableManager.getLazyLoader();
    }

    /**
     * Process all existing and supported tables from all schemas in
     * <code>dbSchemaNames</code>. All tables and views are processed separately.
     *
     * @param dbSchemaNames  names of the DB schemas to process
     * @param tableNamesUsedByIJCSchema  names of all tables from IJC schema.
     *                                   Used in case of an eager initialisation to pre-fetch all TableInfos in one query.
     *                                   May be <code>null</code> if no IJC schema is being used
     * @param performanceMode  one from some well-known strategies how to
     *                         initialise internal structures
     * @param feedback feedback on processing progress
     */
    private void initAllTableSetInfosForSchemas(
            final Collection<String> dbSchemaNames, final Collection<String> tableNamesUsedByIJCSchema,
            final SchemaInfo.PerformanceMode performanceMode, final DFFeedback feedback) {

        // The same clock is passed into createTableSetInfosForSchema, which starts and stops one
        // task per schema. A StopWatch allows only one running task, so each start must be matched
        // by a stop before the next.
        final StopWatch clock = new StopWatch("Initializing all TableSetInfos for schemas: " + dbSchemaNames);

        // Keys are case-insensitive. If two schemas yield the same key, the later schema
        // overwrites the earlier entry.
        final Map<String, DBTableInfo> tis = new CaseInsensitiveMap();
        for (String name : dbSchemaNames) {
            tis.putAll(createTableSetInfosForSchema(name, tableNamesUsedByIJCSchema, performanceMode, feedback, clock));
        }

        clock.start("Building TableSetInfos");

        final Collection<? extends TableSetInfoProvider> providers = Lookup.getDefault().
                lookupAll(TableSetInfoProvider.class);
        final DatabasePlatform platform = getDatabasePlatform();
        // Every provider is initialised with the platform before any findPrimaryTable call, and
        // both TABLE and VIEW passes share these initialised instances.
        for (TableSetInfoProvider provider : providers) {
            provider.init(platform);
        }
        // Tables are grouped and cached before views. Each pass groups only infos of its own type.
        createTableSetInfos(providers, tis, DBTableInfo.Type.TABLE, feedback);
        createTableSetInfos(providers, tis, DBTableInfo.Type.VIEW, feedback);

        clock.stop();
        LOG.log(Level.INFO, "Initialising TableSetInfos took:\n{0}", clock.prettyPrint());
     }


    private void initPropTableSetInfos(final Map<String, DBTableInfo> tis, final DFFeedback feedback) {
        // Only providers that are PropertiesTableSetInfoProvider instances pass this filter.
        final Iterable<? extends TableSetInfoProvider> propertiesTableSetInfoProviders =
                Iterables.filter(Lookup.getDefault().lookupAll(TableSetInfoProvider.class),
                new Predicate<TableSetInfoProvider>() {

            @Override
            public boolean apply(final TableSetInfoProvider p) {
                return p instanceof PropertiesTableSetInfoProvider;
            }
        });
        createTableSetInfos(propertiesTableSetInfoProviders, tis, DBTableInfo.Type.TABLE, feedback);
    }

    private void createTableSetInfos(
            final Iterable<? extends TableSetInfoProvider> providers,
            final Map<String, DBTableInfo> tis,
            final DBTableInfo.Type type,
            final DFFeedback feedback) {

        // Providers run with a TableManagerAccessor bound in the thread context, so they can reach
        // this table manager while the Runnable executes.
        ThreadContext.runInContext(new Runnable() {

            @Override
            public void run() {

                // INLINE_VIEW is rejected because the "table"/"view" label below treats every
                // non-TABLE type as a view.
                Preconditions.checkArgument(!type.equals(DBTableInfo.Type.INLINE_VIEW),
                        "This method should not be called with parameter %s", DBTableInfo.Type.INLINE_VIEW);
                final String tableType = type.equals(DBTableInfo.Type.TABLE) ? "table" : "view";
                final Map<DBTableInfo, Set<DBTableInfo>> primaryToAllTable = Maps.newHashMap();
                final Map<DBTableInfo, TableSetInfoProvider> primaryTableToProvider = Maps.newHashMap();

                for (DBTableInfo ti : tis.values()) {

                    // Infos of other types are left for the pass that handles their type.
                    if (!ti.getType().equals(type)) {
                        continue;
                    }

                    // The context exposes all table infos plus the tables involved with this one,
                    // so a provider can map a secondary table to its primary table.
                    final TableSetInfoProvider.Context ctx = TableSetInfoProvider.Context.create(tis,
                            TableSetInfoUtilities.getInvolvedTables(getDBItemsCache(), ti));

                    // Loop through all TableSetInfoProviders and ask them for a primary
                    // table
                    for (TableSetInfoProvider provider : providers) {

                        // Providers are asked in lookup order. The first one that returns a
                        // primary table wins for this table info, and the loop then breaks.
                        final DBTableInfo primaryTable = provider.findPrimaryTable(ti, ctx);
                        if (primaryTable != null) {

                            // Remember the first provider found for this primary table
                            final TableSetInfoProvider storedProvider =
                                    primaryTableToProvider.get(primaryTable);
                            // The first provider to claim a primary table owns it. A later,
                            // different provider returning the same primary table only logs a
                            // warning, and the current table info is then not added to that
                            // primary's group.
                            if (storedProvider == null) {
                                primaryTableToProvider.put(primaryTable, provider);
                            } else if (!provider.equals(storedProvider)) {

                                // The same primary table found for different providers.
                                LOG.log(Level.WARNING, "More than one TableSetInfoProvider defined "
                                        + "for primary table {0}", primaryTable.schemaPlusTable());
                                break;
                            }

                            // No tables collected for this primary table yet
                            Set<DBTableInfo> allTables = primaryToAllTable.get(primaryTable);
                            // A primary table's own info is grouped with it only if a provider
                            // returns it as the primary for itself.
                            if (allTables == null) {
                                allTables = Sets.newHashSet();
                                primaryToAllTable.put(primaryTable, allTables);
                            }
                            allTables.add(ti);

                            break;
                        }
                    }

                }

                // Now, all the primary tables are gathered together with all tables
                // connected with them, the providers are here too
                for (DBTableInfo primaryTable : primaryToAllTable.keySet()) {

                    final String schemaPlusTable = primaryTable.schemaPlusTable();
                    // Every key in primaryToAllTable was put into primaryTableToProvider in the
                    // same step, so these null checks guard that invariant rather than normal
                    // input.
                    final TableSetInfoProvider provider = Preconditions.checkNotNull(
                            primaryTableToProvider.get(primaryTable), "Provider was not found for %s %s.", tableType,
                            schemaPlusTable);
                    final ImmutableSet<DBTableInfo> allTables = ImmutableSet.copyOf(Preconditions.checkNotNull(
                            primaryToAllTable.get(primaryTable), "No tables are connected with primary table %s",
                            schemaPlusTable));

                    // A failure for one primary table is logged and reported as a feedback
                    // warning, and the rest of the tables are still processed. A null result is
                    // skipped without any warning.
                    try {

                        final TableSetInfo tableSetInfo = provider.createTableSetInfo(primaryTable,
                                TableSetInfoUtilities.createInsensitiveMap(allTables));
                        if (tableSetInfo != null) {
                            addToCache(tableSetInfo);
                        }
                    } catch (Exception ex) {
                        LOG.log(Level.INFO, "TableSetInfo was not built for table: " + schemaPlusTable, ex);
                        feedback.addMessage(DFFeedback.Type.WARNING,
                                ex.getLocalizedMessage() + "\n" + NbBundle.getMessage(JChemTableManagerImpl.class,
                                "OUT_tableInfoNotInit",
                                schemaPlusTable),
                                null);
                    }
                }
            }
        }, ImmutableMap.<Class<?>, Object>of(TableManagerAccessor.class,
                TableManagerAccessorImpl.create(tableManager)));
    }


    /**
     * Adds <code>tableSetInfo</code> to the internal cache.
     *
     * @param tableSetInfo {@link TableSetInfo} to add, cannot be <code>null</code>
     */
    private void addToCache(final TableSetInfo tableSetInfo) {
        getDBItemsCache().addTableSetInfo(tableSetInfo);
    }


    /**
     * Builds table infos for a DB schema <code>dbSchemaName</code>.
     *
     * @param dbSchemaName  name of a DB schema to process
     * @param tableNamesUsedByIJCSchema  names of all tables from IJC schema.
     *                                   Used in case of an eager initialisation to pre-fetch all TableInfos in one query.
     *                                   May be <code>null</code> if no IJC schema is being used
     * @param performanceMode  defines the behaviour regarding the number
     *                         of DB queries and memory needed to store the data
     * @param feedback  feedback on progress
     * @param clock  a clock to start and stop every relevant part of this task, cannot be <code>null</code>
     *
     * @return a map of TableInfos of the schema
     */
    private Map<String, DBTableInfo> createTableSetInfosForSchema(final String dbSchemaName,
            final Collection<String> tableNamesUsedByIJCSchema, final SchemaInfo.PerformanceMode performanceMode,
            final DFFeedback feedback, final StopWatch clock) throws IllegalStateException {

        clock.start("Getting table infos for schema " + dbSchemaName);

        final Map<String, DBTableInfo> tisForSchema;

        if (performanceMode == SchemaInfo.PerformanceMode.EAGER) {

            Preconditions.checkNotNull(tableNamesUsedByIJCSchema, "tableNamesUsedByIJCSchema");
            tisForSchema = getDatabasePlatform().buildTableInfos(dbSchemaName, tableNamesUsedByIJCSchema,
                    getLazyLoader(), feedback);
        } else {
            tisForSchema = getDatabasePlatform().buildTableInfosLazy(dbSchemaName, getLazyLoader(), feedback);
        }

        clock.stop();

        return tisForSchema;
    }


    /**
     * Creates a TableSetInfo for every table in <code>tableInfos</code> and stores them in cache.
     *
     * @param tableInfos collection of tableinfos, may be <code>null</code>
     * @param feedback feedback
     */
    private void initAllVirtualTableSetInfos(final Collection<? extends DBTableInfo> tableInfos,
            final DFFeedback feedback) {

        if (tableInfos != null) {
            for (final DBTableInfo ti : tableInfos) {

                // Only the first primary key column is used, so every virtual table info must have
                // at least one primary key column; an empty list throws.
                final TableSetInfo tsi = tableManager.createInlineView(ti.getSchema(), ti.getName(),
                        ti.getPrimaryKeyColumns().get(0), ti.getSQL(), feedback);

                assert tsi != null : "No TableSetInfo for " + ti;
                getDBItemsCache().addTableSetInfo(tsi);

                // The checks run only with assertions enabled. They require the cache to hold
                // exactly this one instance under the table's qualified name.
                final List<? extends TableSetInfo> tsis = getDBItemsCache().getTableSetInfos(new SchemaQualifiedName(ti));
                assert tsis != null && tsis.size() == 1 : "Wrong TableSetInfo from dbItemsCache for " + ti + ", got: " + tsis;
                assert tsis.get(0) == tsi : "Wrong TableSetInfo from dbItemsCache, expecting "
                        + tsi + ", but got: " + tsis.get(0);
            }
        }
    }
}
