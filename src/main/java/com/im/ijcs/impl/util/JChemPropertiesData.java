/*
 * Caches the name/value pairs of a JChem property table for each DataSource and table name, and
 * derives from keys of the form table.<name>.fingerprint.numberOfBits the set of tables the
 * property table manages. The static get and getAll methods hand out shared instances from a
 * registry keyed weakly by DataSource, so entries can go once a DataSource is collected. Each
 * instance loads on its first getProperties or getManagedTables call under a read/write lock and
 * keeps the result until clear. On SQL Server, loading first rewrites keys that name tables
 * without a schema to use DBO, then reads the table again.
 */
package com.im.ijcs.impl.util;

import chemaxon.util.DatabaseTools;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Maps;
import com.im.commons.Pair;
import com.im.commons.db.DBType;
import com.im.commons.db.datasource.BaseDataSource;
import com.im.commons.db.util.SchemaQualifiedName;
import com.im.commons.util.CaseInsensitiveMap;
import com.im.commons.util.ImmutableCaseInsensitiveMap;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.sql.DataSource;

import net.jcip.annotations.GuardedBy;

import org.openide.util.Lookup;
import org.openide.util.Utilities;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.ResultSetExtractor;

public final class JChemPropertiesData {

    private static final Logger LOG = Logger.getLogger(JChemPropertiesData.class.getName());

    // NOTE all operations should be synchronized on this
    private static final Map<DataSource, Map<SchemaQualifiedName, JChemPropertiesData>> INSTANCES = new WeakHashMap<>();

    /**
     * Both arguments must be non-null. The registry lock covers both lookup and creation, so
     * concurrent callers with equal arguments share one instance.
     */
    public static JChemPropertiesData get(DataSource ds, SchemaQualifiedName propTableName) {
        Preconditions.checkNotNull(ds, "ds");
        Preconditions.checkNotNull(propTableName, "propTableName");

        synchronized (INSTANCES) {
            Map<SchemaQualifiedName, JChemPropertiesData> map = INSTANCES.get(ds);

            if (map == null) {
                map = Maps.newHashMap();
                INSTANCES.put(ds, map);
            }

            JChemPropertiesData jpd = map.get(propTableName);

            if (jpd == null) {
                // The instance holds its DataSource only through a weak reference, so the registry
                // value does not keep its own weak key alive.
                jpd = new JChemPropertiesData(new DataSourceRef(ds), propTableName);
                map.put(propTableName, jpd);
            }

            return jpd;
        }

    }

    public static Set<? extends JChemPropertiesData> getAll(DataSource ds) {
        Preconditions.checkNotNull(ds, "ds");

        synchronized (INSTANCES) {
            Map<SchemaQualifiedName, JChemPropertiesData> map = INSTANCES.get(ds);

            // An unseen DataSource gets an empty entry. The result is a snapshot copy, so
            // instances that get creates later do not appear in it.
            if (map == null) {
                map = Maps.newHashMap();
                INSTANCES.put(ds, map);
            }

            return ImmutableSet.copyOf(map.values());
        }
    }

    /**
     * Group 1 takes everything between "table." and ".fingerprint.numberOfBits", dots included;
     * table.DBO.MOLS.fingerprint.numberOfBits yields DBO.MOLS.
     */
    private static final Pattern PATT_PROP_TABLE_TABLES = Pattern.compile("table\\.(.*)\\.fingerprint\\.numberOfBits");

    private final ReentrantReadWriteLock rwl = new ReentrantReadWriteLock();
    private final ReentrantReadWriteLock.ReadLock rl = rwl.readLock();
    private final ReentrantReadWriteLock.WriteLock wl = rwl.writeLock();

    /**
     * Both caches are written together under the write lock and read as a pair under the read
     * lock; null means not yet loaded, or cleared.
     */
    @GuardedBy("rwl")
    private ImmutableCaseInsensitiveMap<String> cachedProps = null;

    @GuardedBy("rwl")
    private ImmutableSet<SchemaQualifiedName> cachedTables = null;

    private final Reference<DataSource> dataSourceRef;
    private final SchemaQualifiedName jchemPropsTableName;

    private JChemPropertiesData(Reference<DataSource> ref, SchemaQualifiedName propTableName) {
        this.dataSourceRef = ref;
        this.jchemPropsTableName = propTableName;
    }

    private DataSource getDataSource() {
        // Once the DataSource has been collected this throws IllegalStateException, so a later
        // load fails instead of querying.
        DataSource ds = dataSourceRef.get();

        if (ds != null) {
            return ds;
        }

        throw new IllegalStateException("No DataSource for JChemPropertiesData: " + this);
    }

    private static final class DataSourceRef extends WeakReference<DataSource> implements Runnable {

        public DataSourceRef(DataSource ds) {
            // Registering with the active reference queue makes run execute after the DataSource
            // is collected.
            super(ds, Utilities.activeReferenceQueue());
        }

        @Override
        public void run() {
            // touching the weak map lets it expunge entries of collected data sources
            synchronized (INSTANCES) {
                INSTANCES.size();
            }
        }
    }

    public SchemaQualifiedName getJChemPropertiesTableName() {
        return jchemPropsTableName;
    }

    public Map<? extends String, ? extends String> getProperties() {
        Pair<ImmutableCaseInsensitiveMap<String>, ImmutableSet<SchemaQualifiedName>> data = getCachedData();
        return data.first;
    }

    public Set<? extends SchemaQualifiedName> getManagedTables() {
        Pair<ImmutableCaseInsensitiveMap<String>, ImmutableSet<SchemaQualifiedName>> data = getCachedData();
        return data.second;
    }

    /**
     * Drops both caches so that the next getProperties or getManagedTables call reloads from the
     * database.
     */
    public void clear() {
        wl.lock();
        try {
            cachedProps = null;
            cachedTables = null;
        } finally {
            wl.unlock();
        }
    }

    private Pair<ImmutableCaseInsensitiveMap<String>, ImmutableSet<SchemaQualifiedName>> getCachedData() {
        rl.lock();
        try {
            if (cachedProps == null) {
                // Must release read lock before acquiring write lock
                rl.unlock();
                wl.lock();
                try {
                    // Recheck state because another thread might have
                    // acquired write lock and changed state before we did.
                    if (cachedProps == null) {
                        cachedProps = loadData();
                        cachedTables = grepTablesFromPropertyNames(cachedProps.keySet());
                    }

                } finally {
                    // Downgrade by acquiring read lock before releasing write lock
                    rl.lock();
                    wl.unlock(); // Unlock write, still hold read
                }
            }

            // The read lock still held here means both fields come from the same load, even if
            // clear runs at the same time.
            return Pair.of(cachedProps, cachedTables);

        } catch (Throwable ex) {
            // Failures are logged and rethrown unchanged. The outer finally can always release the
            // read lock, because the inner finally takes it again even after a failed load.
            LOG.log(Level.SEVERE, "Loading properties from " + jchemPropsTableName + " table failed", ex);

            throw ex;

        } finally {
            rl.unlock();
        }
    }

    private ImmutableCaseInsensitiveMap<String> loadData() {
        // A Loader registered in the default Lookup takes precedence over the built-in JDBC
        // loader.
        Loader loader = Lookup.getDefault().lookup(Loader.class);

        if (loader == null) {
            loader = defaultLoader;
        }

        Map<String, String> data = loader.load(jchemPropsTableName);


        DataSource ds = getDataSource();
        if (ds instanceof BaseDataSource) {
            BaseDataSource bds = (BaseDataSource) ds;
            // Only SQL Server data sources go through the schema fix, and the table is read a
            // second time only if some row was actually renamed.
            if (bds.getDbType() == DBType.SQLSERVER) {
                boolean reload = fixJChemProperties(ds, jchemPropsTableName, data);
                if (reload) {
                    data = loader.load(jchemPropsTableName);
                }
            }
        }

        ImmutableCaseInsensitiveMap<String> map = ImmutableCaseInsensitiveMap.copyOf(data);
        // Logging a fresh Throwable records the call stack of the load that found the table empty.
        if (map.isEmpty() && LOG.isLoggable(Level.FINE)) {
            Throwable t = new Throwable("No data in '" + jchemPropsTableName + "'");
            LOG.log(Level.FINE, null, t);
        }

        return map;
    }

    private static boolean fixJChemProperties(DataSource ds, SchemaQualifiedName jchemPropsTable, Map<String, String> data) {
        final ImmutableSet<SchemaQualifiedName> tables = grepTablesFromPropertyNames(data.keySet());
        // Returns false, so no reload happens, when there are no table keys, when every table has
        // a schema, or when the ijc.test.database system property is set.
        if (tables.isEmpty()) {
            return false;
        }

        final Set<SchemaQualifiedName> tablesWithoutSchema = tables.stream()
                .filter(table -> table.getSchema() == null)
                .collect(Collectors.toSet());
        if (tablesWithoutSchema.isEmpty()) {
            return false;
        }

        if (System.getProperties().getProperty("ijc.test.database") != null) {
            return false;
        }

        LOG.log(Level.INFO, "Found {0} tables without schema in {1}", new Object[]{tablesWithoutSchema.size(), jchemPropsTable});

        final Map<String, String> prefixes = Maps.newHashMap();

        // Each schema-less table N maps the prefix table.N. to table.DBO.N.; for MOLS, table.MOLS.
        // becomes table.DBO.MOLS. (the trailing dot is part of the prefix).
        for (SchemaQualifiedName sqn : tablesWithoutSchema) {
            final String without = "table." + sqn.getTable() + ".";
            final String with = "table." + "DBO." + sqn.getTable() + ".";
            prefixes.put(without, with);
        }

        final JdbcTemplate jdbc = new JdbcTemplate(ds);
        final String sql = "UPDATE " + jchemPropsTable + " SET prop_name = ? WHERE prop_name = ?";

        boolean reload = false;

        for (String key : data.keySet()) {
            for (Map.Entry<String, String> entry : prefixes.entrySet()) {
                final String without = entry.getKey();

                // Prefixes match without regard to case and the rest of the key is kept. Key
                // table.mols.fingerprint.numberOfBits becomes
                // table.DBO.MOLS.fingerprint.numberOfBits, and the UPDATE matches on the key
                // exactly as it was read.
                if (key.toLowerCase(Locale.US).startsWith(without.toLowerCase(Locale.US))) {
                    final String with = entry.getValue();
                    final String updated = with + key.substring(without.length());

                    LOG.log(Level.INFO, "Updating {0} to {1}", new Object[]{key, updated});

                    final int rows = jdbc.update(sql, updated, key);

                    // A reload is requested only if the database reports at least one changed row.
                    if (rows > 0) {
                        reload = true;
                    }
                }
            }
        }

        return reload;
    }

    /**
     * Keys that don't match the pattern are ignored, and an empty input gives an empty set.
     */
    private static ImmutableSet<SchemaQualifiedName> grepTablesFromPropertyNames(Set<? extends String> propertyNames) {
        final ImmutableSet.Builder<SchemaQualifiedName> tables = ImmutableSet.builder();

        for (String propertyName : propertyNames) {
            Matcher m = PATT_PROP_TABLE_TABLES.matcher(propertyName);
            if (m.matches()) {
                String schemaPlusTable = m.group(1); // something like DBO.TABLE
                tables.add(SchemaQualifiedName.valueOf(schemaPlusTable));
            }
        }

        return tables.build();
    }

    @VisibleForTesting
    public interface Loader {

        Map<String, String> load(SchemaQualifiedName propTableName);
    }

    /**
     * An instance field rather than a static one, so that load can reach this object's DataSource.
     */
    private final Loader defaultLoader = new Loader() {
        @Override
        public Map<String, String> load(SchemaQualifiedName jchemPropsTableName) {
            Map<String, String> data;

            final JdbcTemplate jdbc = new JdbcTemplate(getDataSource());
            jdbc.setFetchSize(1000);

            final String sql = String.format("select PROP_NAME, PROP_VALUE from %s", jchemPropsTableName);

            try {
                // A failed first query is logged and treated as an empty table instead of being
                // thrown.
                data = jdbc.query(sql, new JChemPropertiesExtractor(true, false) /* use PROP_VALUE only */);
            } catch (DataAccessException dae) {
                LOG.log(Level.INFO, "Can't read property table: '" + jchemPropsTableName + "'", dae);
                data = Collections.emptyMap();
            }

            // STEP 2: check properties where value is null
            final Set<String> propsToFetch = new HashSet<>();

            for (Map.Entry<String, String> entry : data.entrySet()) {
                if (entry.getValue() == null) {
                    propsToFetch.add(entry.getKey());
                }
            }

            // Names whose PROP_VALUE was null are read again from PROP_VALUE_EXT with one
            // placeholder per name; three names give IN (?,?,?).
            if (!propsToFetch.isEmpty()) {
                final StringBuilder sb = new StringBuilder("select PROP_NAME, PROP_VALUE_EXT from ");
                sb.append(jchemPropsTableName).append(" where PROP_NAME IN (");

                boolean first = true;
                for (String propName : propsToFetch) {
                    if (!first) {
                        sb.append(',');
                    }
                    sb.append('?');
                    first = false;
                }

                sb.append(")");

                try {
                    final Map<String, String> dataExt = jdbc.query(sb.toString(), new JChemPropertiesExtractor(false, true) /* use PROP_VALUE_EXT only */, propsToFetch.toArray());
                    // The EXT values overwrite the null entries. If that query fails, those
                    // entries stay null.
                    data.putAll(dataExt);
                } catch (DataAccessException dae) {
                    LOG.log(Level.INFO, "Can't read EXT values in property table: '" + jchemPropsTableName + "'", dae);
                }
            }
            return data;
        }
    };

    private static final class JChemPropertiesExtractor implements ResultSetExtractor<Map<String, String>> {

        private final boolean extractPropValue;
        private final boolean extractPropValueExt;

        private JChemPropertiesExtractor(boolean extractPropValue, boolean extractPropValueExt) {
            this.extractPropValue = extractPropValue;
            this.extractPropValueExt = extractPropValueExt;
        }

        @Override
        public Map<String, String> extractData(ResultSet rs) throws SQLException {
            // Keys ignore case, like the cache built from this map.
            final Map<String, String> data = new CaseInsensitiveMap();

            while (rs.next()) {
                final String name = rs.getString("PROP_NAME");
                String value = null;

                if (extractPropValue) {
                    value = rs.getString("PROP_VALUE");
                }

                // PROP_VALUE_EXT is read as bytes only when PROP_VALUE gave no value, and decoded
                // with the platform default charset. An SQL NULL leaves the name mapped to null.
                if (value == null && extractPropValueExt) {
                    final byte[] b = DatabaseTools.readBytes(rs, "PROP_VALUE_EXT");

                    if (!rs.wasNull()) {
                        value = new String(b);
                    }
                }

                data.put(name, value);
            }

            return data;
        }
    }
}
