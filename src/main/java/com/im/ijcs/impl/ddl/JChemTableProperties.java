/*
 * Reads one JChem table's settings from the JChem property table. The static factories load all
 * rows through JChemPropertiesData and build a key prefix of the form table.<name>. or
 * idxtable.<name>. They return an instance only when some key starts with that prefix, ignoring
 * case. The instance appends fixed suffixes to the prefix and converts each value through
 * readProperty, which falls back to a default when the value is missing.
 */
package com.im.ijcs.impl.ddl;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.im.commons.db.util.SchemaQualifiedName;
import com.im.commons.util.CaseInsensitiveMap;
import com.im.ijcs.impl.util.JChemPropertiesData;

import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.sql.DataSource;

/**
 * Helper class to read a JChem generated table's properties.
 */
public final class JChemTableProperties {

    private static final Logger LOG = Logger.getLogger(JChemTableProperties.class.getName());
    /**
     * Holds all rows of the property table, not just this table's; only keys under propNameBase
     * are read.
     */
    private final Map<? extends String, ? extends String> data;
    /**
     * Ends with a dot, as in table.S.T., so suffixes are appended directly.
     */
    private final String propNameBase;

    public static Optional<JChemTableProperties> getTableProperties(DataSource dataSource, SchemaQualifiedName schemaPlusProptable, String schemaPlusTable) {
        return getProperties(dataSource, schemaPlusProptable, propertyNamePrefixForTable(schemaPlusTable));
    }

    public static Optional<JChemTableProperties> getIndexTableProperties(DataSource dataSource, SchemaQualifiedName schemaPlusProptable, String schemaPlusIndexTable) {
        return getProperties(dataSource, schemaPlusProptable, propertyNamePrefixForIndexTable(schemaPlusIndexTable));
    }

    public static Optional<JChemTableProperties> getProperties(DataSource dataSource, SchemaQualifiedName schemaPlusProptable, String propBase) {
        // Absent when the map is null or has no key under the prefix, so callers can tell apart
        // tables that have no JChem properties.
        Map<? extends String, ? extends String> propTableData = JChemPropertiesData.get(dataSource, schemaPlusProptable).getProperties();
        if (propTableData == null || !containsCaseInsensitivePrefix(propTableData, propBase)) {
            return Optional.absent();
        }
        return Optional.of(new JChemTableProperties(propTableData, propBase));
    }

    /**
     * Case-insensitive, as are the reads below.
     */
    private static boolean containsCaseInsensitivePrefix(Map<? extends String, ? extends String> map, String prefix) {
        Preconditions.checkNotNull(map, "The map is null");
        Preconditions.checkNotNull(prefix, "The key prefix is null");
        // Both sides are lower-cased, so TABLE.S.T.version matches the prefix table.s.t.; the
        // first matching key ends the scan.
        String lowerCasePrefix = prefix.toLowerCase();
        for (String key : map.keySet()) {
            if (key.toLowerCase().startsWith(lowerCasePrefix)) {
                return true;
            }
        }
        return false;
    }

    private static String propertyNamePrefixForTable(String schemaPlusTable) {
        return "table." + schemaPlusTable + ".";
    }

    private static String propertyNamePrefixForIndexTable(String schemaPlusIndexTable) {
        return "idxtable." + schemaPlusIndexTable + ".";
    }

    public JChemTableProperties(Map<? extends String, ? extends String> propTableData, String propBase) {
        this.data = propTableData;
        this.propNameBase = propBase;
    }

    @VisibleForTesting
    static <T> T readProperty(Map<? extends String, ? extends String> data, String prop, Class<T> returnType, T defaultValue) {
        // This lookup uses the map's own key matching, not the lower-casing used in the prefix
        // check.
        final String value = data.get(prop);
        LOG.log(Level.INFO, "PROP: {0} => {1}", new Object[]{prop, value});
        T result = null;
        // Only String, Integer and Boolean are converted; for any other class the result stays
        // null and the default is returned.
        if (returnType == String.class) {
            result = (T) value;
        } else if (returnType == Integer.class) {
            if (value == null) {
                LOG.log(Level.FINE, "Integer PROP ''{0}'' is null, data: {1}", new Object[]{prop, data});
            }
            // A non-numeric value throws NumberFormatException instead of falling back to the
            // default.
            result = value != null ? (T) Integer.valueOf(value) : null;
        } else if (returnType == Boolean.class) {
            if (value == null) {
                LOG.log(Level.FINE, "Boolean PROP ''{0}'' is null, data = {1}", new Object[]{prop, data});
            }
            // Boolean.valueOf gives true only for "true" in any case, so a value such as "yes"
            // reads as false, not as the default.
            result = value != null ? (T) Boolean.valueOf(value) : null;
        }
        // A missing key returns defaultValue; for example, a missing absoluteStereo reads as
        // FALSE.
        return result == null ? defaultValue : result;
    }

    public Boolean readAbsoluteStereo() {
        return readProperty(data, propNameBase + "absoluteStereo", Boolean.class, Boolean.FALSE);
    }

    public Boolean readDuplicateFiltering() {
        return readProperty(data, propNameBase + "duplicateFiltering", Boolean.class, Boolean.FALSE);
    }

    public Boolean readTautomerDuplicateChecking() {
        return readProperty(data, propNameBase + "tautomerDuplicateFiltering", Boolean.class, Boolean.FALSE);
    }

    public Integer readTableType() {
        return readProperty(data, propNameBase + "tableType", Integer.class, null);
    }

    public String readTableVersion() {
        return readProperty(data, propNameBase + "version", String.class, null);
    }

    /**
     * Returns bits converted to 32-bit words, then ones, then edges; for example, 512 bits gives
     * 16. Any missing entry stays null in its slot.
     */
    public Integer[] readFingerprintInfo() {
        String prop = propNameBase + "fingerprint.numberOfBits";
        Integer numberOfBits = readProperty(data, prop, Integer.class, null);
        LOG.log(Level.FINER, "PROP: {0}={1}", new Object[]{prop, numberOfBits});

        prop = propNameBase + "fingerprint.numberOfOnes";
        Integer numberOfOnes = readProperty(data, prop, Integer.class, null);
        LOG.log(Level.FINER, "PROP: {0}={1}", new Object[]{prop, numberOfOnes});

        prop = propNameBase + "fingerprint.numberOfEdges";
        Integer numberOfEdges = readProperty(data, prop, Integer.class, null);
        LOG.log(Level.FINER, "PROP: {0}={1}", new Object[]{prop, numberOfEdges});

        return new Integer[]{
            numberOfBits == null ? null : numberOfBits / 32,
            numberOfOnes,
            numberOfEdges};
    }

    public String readStandardizerConfig() {
        return readProperty(data, propNameBase + "standardizerConfig", String.class, null);
    }

    public Map<String, String> readChemicalTermsDefinitions() {
        Map<String, String> defs = new CaseInsensitiveMap();
        String ctBase = propNameBase + "chemTermColumn.";
        for (Map.Entry<? extends String, ? extends String> e : data.entrySet()) {
            String k = e.getKey();
            // Keys are matched ignoring case, like the presence check; the text after the prefix
            // is the column name.
            if (k.regionMatches(true, 0, ctBase, 0, ctBase.length())) {
                // For example, the key table.S.T.chemTermColumn.LOGP gives the column LOGP, with
                // its expression as the value.
                String colName = k.substring(ctBase.length());
                String ctDef = e.getValue();
                defs.put(colName, ctDef);
            }
        }
        return defs;
    }

}
