package com.im.ijcs.impl.ddl.oracle;

import chemaxon.jchem.db.TableType;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.Sets;
import com.im.commons.db.DatabasePlatformX;
import com.im.commons.db.ddl.DBColInfo;
import com.im.commons.db.ddl.DBDatabaseInfo;
import com.im.commons.db.ddl.DBIndexInfo;
import com.im.commons.db.ddl.DBItemsCache;
import com.im.commons.db.ddl.DBTableInfo;
import com.im.commons.db.ddl.LazyLoader;
import com.im.commons.db.ddl.tablesets.JChemBaseTableSetInfo;
import com.im.commons.db.ddl.tablesets.JChemCartridgeAbstractTableSetInfo;
import com.im.commons.db.ddl.tablesets.JChemCartridgeJChemBaseTableSetInfo;
import com.im.commons.db.ddl.tablesets.JChemCartridgeStandardTableSetInfo;
import com.im.commons.db.ddl.tablesets.StandardTableSetInfo;
import com.im.commons.db.ddl.tablesets.TableSetInfoFactory;
import com.im.commons.db.util.DBUtils;
import com.im.commons.db.util.SchemaQualifiedName;
import com.im.commons.progress.DFFeedback;
import com.im.commons.util.CaseInsensitiveMap;
import com.im.ijcs.api.ddl.JChemCols;
import com.im.ijcs.impl.ddl.AbstractJChemTableModification;
import com.im.ijcs.impl.ddl.JChemTableManagerImpl;
import com.im.ijcs.impl.ddl.JChemTableProperties;
import com.im.ijcs.impl.ddl.TableModificationSupport;
import com.im.ijcs.impl.util.JChemPropertiesData;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.sql.DataSource;

import org.openide.util.NbBundle;
import org.springframework.jdbc.BadSqlGrammarException;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.ResultSetExtractor;

/**
 * Provides access to parts of the Oracle cartridge, in a way that
 * encapsulates some of the version differences between the cartridge
 * versions supported by IJC.
 *
 * This class is primarily responsible for reading the structure columns
 * and indexables tables from JC_IDX_PROPERTY, the index names and the
 * columns that they're on.
 *
 * This also directly interacts with the database to create and remove
 * cartridge JChem indexes.
 *
 */
public final class OracleCartridgeTableManager {

    private static final Logger LOG = Logger.getLogger(OracleCartridgeTableManager.class.getName());

    private static final String JSU_SUFFIX = "_JSU";

    private static final String UL_SUFFIX = "_UL";

    private final JChemTableManagerImpl tableManager;

    private final Map<String, String> jcIdxPropertyTableData;
    private final Map<String, String> indexTableData;
    private final Map<String, String> indexColumnData;

    /**
     *
     * @return A map version of the data in the JC_IDX_PROPERTY table, mapping the value of the prop_name column
     * to the value of the prop_value column. For instance, the property table row for the index table of the index
     * <code>IJC.JC_OXIDE_STDTAB_JSU</code> would give the entry
     * <code>IJC.JC_OXIDE_STDTAB_JSU.idxTable</code> -> <code>IJC.OXIDE_STDTAB_JSU_UL</code>
     */
    private Map<String, String> getJcIdxPropertyTableData() {
        return this.jcIdxPropertyTableData;
    }

    /**
     *
     * @return The index name -> table name map of the cartridge indexes.
     */
    public Map<String, String> getIndexTableData() {
        return this.indexTableData;
    }

    /**
     *
     * @return The index name -> column name the cartridge index is on. These are as they appear in the database.
     */
    private Map<String, String> getIndexColumnData() {
        return this.indexColumnData;
    }

    private final CartTableVersionHandler cartTableVersionHandler;

    @VisibleForTesting
    public CartTableVersionHandler getCartTableVersionHandler() {
        return this.cartTableVersionHandler;
    }

    public OracleCartridgeTableManager(JChemTableManagerImpl tableManager) {
        this.tableManager = tableManager;
        this.jcIdxPropertyTableData = new CaseInsensitiveMap<String, String>();
        this.indexTableData = new CaseInsensitiveMap<String, String>();
        this.indexColumnData = new CaseInsensitiveMap<String, String>();
        // The version handler is created only when the cartridge is installed. Otherwise it stays
        // null, and callers of getCartTableVersionHandler must not dereference it.
        this.cartTableVersionHandler = (tableManager.getDatabasePlatform().getDBInfo().isCartridgeInstalled() ?
                createCartTableVersionHandlerInstance() :
                    null);
    }

    private DatabasePlatformX getDatabasePlatform() {
        return tableManager.getDatabasePlatform();
    }

    CartTableVersionHandler createCartTableVersionHandlerInstance() {
        final String indexVersion = getDatabasePlatform().getDBInfo().getJChemCartServerJChemTableVersion();
        // A null cartridge JChem table version selects the CartVersion50101 handler. Any non-null
        // value selects CartVersionLatest.
        if (indexVersion == null) {
            return new CartVersion50101(tableManager);
        } else {
            return new CartVersionLatest(tableManager);
        }
    }

    /**
     * This is intended for testing. It acts in the same way as {@link #refreshCartridgeTableData(java.lang.String)}
     * but uses the supplied data instead of loading it from the database.
     * @param dbSchemaName The schema name. If null, this operation acts on all schemas, otherwise it only affects the named schema.
     * @param jcIdxPropertyTableData Map of `db schema name.JChemProperties` -> index table name (uppercase) where `db schema name` is uppercase.
     * @param indexTableData Map of `db schema name.index name` -> `db schema name.table name` for all indexes with known index table
     * @param indexColumnData Map of `db schema name.index name` -> column name (uppercase).
     */
    @VisibleForTesting
    public void updateCartridgeData(String dbSchemaName, Map<String, String> jcIdxPropertyTableData, Map<String, String> indexTableData, Map<String, String> indexColumnData) {
        // The old entries for the schema are removed before the new ones are added, so indexes
        // dropped since the last load disappear. Entries for other schemas are kept.
        clearDataForSchema(dbSchemaName, getJcIdxPropertyTableData());
        clearDataForSchema(dbSchemaName, getIndexTableData());
        clearDataForSchema(dbSchemaName, getIndexColumnData());
        getJcIdxPropertyTableData().putAll(jcIdxPropertyTableData);
        getIndexTableData().putAll(indexTableData);
        getIndexColumnData().putAll(indexColumnData);
    }

    private void clearDataForSchema(String dbSchemaName, Map<String, String> data) {
        if (dbSchemaName == null) {
            data.clear();
        } else {
            Iterator<String> it = data.keySet().iterator();
            while (it.hasNext()) {
                String key = it.next();
                // Matching uses the raw key with the schema plus a dot as prefix. This is a
                // case-sensitive startsWith even though the maps themselves are case-insensitive,
                // so the schema name must be given in the same case as the stored keys.
                if (key.startsWith(dbSchemaName + ".")) {
                    it.remove();
                }
            }
        }
    }

    private String getCartridgeOwner() {
        return tableManager.getDatabasePlatform().getDBInfo().getCartridgeOwner();
    }

    private JdbcTemplate getJdbcTemplate() {
        return tableManager.getJdbcTemplate();
    }

    /**
     * @param dbSchemaName The schema name. If null, treats it as a flush.
     */
    @SuppressWarnings("unchecked")
    public void refreshCartridgeTableData(final String dbSchemaName) {
        // With no schema, or when no cartridge owner is known, every cached map is flushed. A null
        // schema clears the data for all schemas, not just one.
        if (dbSchemaName == null || getCartridgeOwner() == null) {
            // Nothing for it. Flush the data
            Map<String, String> jcIdxPropertyTableData = Collections.emptyMap();
            Map<String, String> indexTableData = Collections.emptyMap();
            Map<String, String> indexColumnData = Collections.emptyMap();
            updateCartridgeData(dbSchemaName, jcIdxPropertyTableData, indexTableData, indexColumnData);
            return;
        }
        // This is a one-element array so the anonymous extractor can increment it; local variables
        // captured by inner classes must be effectively final.
        final int[] count = {0};
        final ResultSetExtractor extractor = new ResultSetExtractor() {
            @Override
            public Object extractData(ResultSet rs) throws SQLException {
                Map<String, String> tableData = new CaseInsensitiveMap<String, String>();
                Map<String, String> colData = new CaseInsensitiveMap<String, String>();
                while (rs.next()) {
                    String index = rs.getString(1);
                    String tSchema = rs.getString(2);
                    String table = rs.getString(3);
                    String col = rs.getString(4);
                    // Index keys are qualified with the requested schema rather than the
                    // TABLE_OWNER column, because the query only returns indexes whose OWNER is
                    // dbSchemaName. The table, by contrast, is qualified with its own owner and
                    // may live in another schema.
                    String spi = SchemaQualifiedName.schemaPlusTable(dbSchemaName, index);
                    String spt = SchemaQualifiedName.schemaPlusTable(tSchema, table);
                    tableData.put(spi, spt);
                    colData.put(spi, col);
                    count[0]++;
                }
                // The extractor can return only one object, so two maps are packed into a list.
                // Index 0 holds index to schema-qualified table, and index 1 holds index to
                // column. refreshCartridgeTableData relies on this order.
                List<Map<String, String>> maps = new ArrayList<Map<String, String>>();
                maps.add(tableData);
                maps.add(colData);
                return maps;
            }
        };
        final String sqlIndexes
                = "select i.INDEX_NAME, i.TABLE_OWNER, i.TABLE_NAME, c.COLUMN_NAME\n"
                + "from ALL_INDEXES i, ALL_IND_COLUMNS c\n"
                // ITYP_OWNER is the owner of the cartridge index type, OWNER the owner of the index
                + "where i.ITYP_OWNER = ?\n"
                + "and i.OWNER = ?\n"
                + "and i.ITYP_NAME='JC_IDXTYPE'\n"
                + "and i.INDEX_NAME = c.INDEX_NAME\n"
                + "and i.OWNER = c.INDEX_OWNER\n";
        List<Map<String,String>> indexMaps = (List<Map<String,String>>)getJdbcTemplate().query(
                sqlIndexes, new Object[] {getCartridgeOwner(), dbSchemaName}, extractor);
        // The schema name is concatenated into the SQL rather than bound, because Oracle cannot
        // bind identifiers.
        String sqlProps = "select prop_name, prop_value from " + dbSchemaName + ".JC_IDX_PROPERTY";
        Map<String, String> propsData;
        try {
            propsData = (Map<String, String>) getJdbcTemplate().query(
                    sqlProps, new ResultSetExtractor() {
                        @Override
                        public Object extractData(ResultSet rs) throws SQLException {
                            Map<String,String> data = new CaseInsensitiveMap<String, String>();
                            while (rs.next()) {
                                String name = rs.getString(1);
                                String value = rs.getString(2);
                                data.put(name, value);
                            }
                            return data;
                        }
                    }
            );
        } catch (BadSqlGrammarException dae) {
            // count is filled by the first query's extractor, which runs before this one. It
            // therefore tells whether any cartridge indexes were seen when the property table
            // turns out to be unreadable.
            if (count[0] == 0) {
                LOG.log(Level.FINER, "Failed to read property table data for cartridge - no cartridge tables present?", dae);
            } else {
                LOG.log(Level.WARNING, "Failed to read property table data for cartridge but cartridge indexes were present - does the IJC user have privileges to read the JC_IDX_PROPERTY table in the schema " + dbSchemaName + "?", dae);
            }
            // This is ok - it could mean that there are no cartridge indexes in use
            propsData = Collections.emptyMap();
        }
        updateCartridgeData(dbSchemaName, propsData, indexMaps.get(0), indexMaps.get(1));
    }

    /**
     * Create a cartridge JChem index. Any necessary additional structure checks should be made before calling here.
     * This method does not require any information on the IJC index.
     * @param schemaPlusTable
     * @param structureColName
     * @param schemaPlusIndex
     * @param params The parameters to the index. Note you should not submit chemicalTerms parameters (e.g. 'HEAD_AND_TAIL') in here.
     * @param feedback
     */
    void createJChemCartIndex(String schemaPlusTable, String structureColName, String schemaPlusIndex, Map<String, String> params, List<String> chemTermsDefs, String createChemTermsFunctionName, DFFeedback feedback) {
        String paramsStr = buildParamsString(params, chemTermsDefs, createChemTermsFunctionName);
        // The whole parameter string is passed to the SQL writer as a single VARCHAR literal. This
        // is where any quoting happens, which is why the individual values are not enquoted.
        paramsStr = getDatabasePlatform().getDBInfo().getSQLWriter().writeValueToSQL(paramsStr, DBDatabaseInfo.ColumnSQLType.VARCHAR);
        StringBuilder builder = new StringBuilder();
        builder.append("CREATE INDEX ").append(schemaPlusIndex)
                .append(" ON ").append(schemaPlusTable).append("(").append(structureColName).append(")")
                .append(" INDEXTYPE IS ").append(getCartridgeOwner()).append(".jc_idxtype")
                .append(" PARAMETERS(").append(paramsStr).append(")");
        String sql = builder.toString();
        getJdbcTemplate().execute(sql);
        LOG.log(Level.INFO, "Created JChem cartridge index {0} for table {1}", new Object[] {
            schemaPlusIndex,
            schemaPlusTable
        });
    }

    private String buildParamsString(Map<String, String> params, List<String> chemTermsDefs, String ctParamName) {
        List<String> allParams = new ArrayList<String>();
        allParams.addAll(params.values());
        if (chemTermsDefs != null && !chemTermsDefs.isEmpty()) {
            allParams.add(ctParamName);
            allParams.addAll(chemTermsDefs);
        }
        // The separator is chosen as a string that occurs in none of the parameter values or
        // chemical terms definitions, so splitting the parameters later cannot break a value
        // apart.
        String sep = DBUtils.findStringNotPresent(allParams);
        String sepValue = JChemTableManagerImpl.createSeparatorStringDefinition(sep);
        StringBuilder builder = new StringBuilder();
        // The separator definition comes first, so the cartridge knows how to split the entries
        // that follow. For two params a=1 and b=2 with separator S, the output is the separator
        // definition, then "a=1Sb=2".
        builder.append(sepValue);
        int i = 0;
        // Entries are written in the map's iteration order. A LinkedHashMap, as built by
        // createCartCreationParamsForStandardTable, keeps the insertion order.
        for (Map.Entry<String, String> e : params.entrySet()) {
            // i counts entries across both loops, so the separator goes between every pair of
            // entries, including the first chemical terms entry after the params.
            if (i > 0) {
                builder.append(sep);
            }
            // No need to enquote the values, the SQL writer will do it
            builder.append(e.getKey()).append("=").append(e.getValue());
            i++;
        }
        if (chemTermsDefs != null && !chemTermsDefs.isEmpty()) {
            for (String e : chemTermsDefs) {
                if (i > 0) {
                    builder.append(sep);
                }
                // Note we do not enquote this as it is a complete 'expression=value'
                builder.append(ctParamName).append("=").append(e);
                i++;
            }
        }
        return builder.toString();
    }

    private DataSource getDataSource() {
        return tableManager.getDataSource();
    }

    public JChemCartridgeJChemBaseTableSetInfo buildTableSetInfoForCartJCBTable(DBTableInfo view, DBTableInfo jchemTable, DBTableInfo ulTable,
            String schemaPlusIndex, String schemaPlusProptable) {
        JChemTableProperties props = JChemTableProperties.getTableProperties(getDataSource(), SchemaQualifiedName.valueOf(schemaPlusProptable), jchemTable.schemaPlusTable()).get();
        Integer fpInfo[] = props.readFingerprintInfo();
        Integer tableContents = props.readTableType();
        String tableVersion = props.readTableVersion();
        Boolean absoluteStereo = props.readAbsoluteStereo();
        Boolean tautomerDuplicateChecking = props.readTautomerDuplicateChecking();
        String szr = props.readStandardizerConfig();
        Map<String, String> ctDefs = props.readChemicalTermsDefinitions();
        // When a view is given it is used as-is. Otherwise the chemical terms columns from the
        // properties are added to the JChem table's column infos.
        DBTableInfo ctTi = (view != null ? view : JChemTableManagerImpl.addChemicalTermsToColumnInfos(jchemTable, ctDefs));
        String[] splitSchemaFromTable = SchemaQualifiedName.splitSchemaFromTable(schemaPlusProptable);
        DBColInfo structCi = ctTi.getColumn(JChemCols.CD_STRUCTURE.name());
        // If the structure column is not found, this falls back to the name CD_STRUCTURE. When the
        // column does exist, its actual name is used.
        String structColumnName = (structCi != null ? structCi.getColumnName() : JChemCols.CD_STRUCTURE.name());
        return TableSetInfoFactory.createJChemCartridgeJChemBaseTableSetInfo(
                new DBTableInfo[] {ctTi, ulTable},
                structColumnName,
                new SchemaQualifiedName(splitSchemaFromTable[0], splitSchemaFromTable[1]),
                fpInfo[0],
                fpInfo[1],
                fpInfo[2],
                tableContents,
                tableVersion,
                absoluteStereo,
                tautomerDuplicateChecking,
                szr,
                schemaPlusIndex);
    }

    private LazyLoader getLazyLoader() {
        return tableManager.getLazyLoader();
    }

    private JChemCartridgeJChemBaseTableSetInfo buildTableSetInfoForCartJCBTable(String schemaPlusTable,
            String schemaPlusIndex, String schemaPlusProptable, DFFeedback feedback) {
        String[] jcbTab = SchemaQualifiedName.splitSchemaFromTable(schemaPlusTable);
        DBTableInfo jchemTable = getDatabasePlatform().buildTableInfo(jcbTab[0], jcbTab[1], getLazyLoader(), feedback);
        // The companion table name is the JChem table name plus "_UL", built in the same schema.
        DBTableInfo ulTable = getDatabasePlatform().buildTableInfo(jcbTab[0], jcbTab[1] + UL_SUFFIX, getLazyLoader(), feedback);
        assert jchemTable != null;
        assert ulTable != null;
        assert schemaPlusIndex != null;
        assert schemaPlusProptable != null;
        return buildTableSetInfoForCartJCBTable(null, jchemTable, ulTable, schemaPlusIndex, schemaPlusProptable);
    }

    public JChemCartridgeStandardTableSetInfo buildTableSetInfoForCartStdTable(DBTableInfo stdTable, DBTableInfo idxTable, DBTableInfo idxTableUL,
            DBTableInfo jsuTable,
            String structureColumn, String schemaPlusIndex, String schemaPlusProptable) {
        JChemTableProperties props = JChemTableProperties.getIndexTableProperties(
                getDataSource(),
                SchemaQualifiedName.valueOf(schemaPlusProptable),
                idxTable.schemaPlusTable()).get();
        Integer fpInfo[] = props.readFingerprintInfo();
        Integer tableContents = props.readTableType();
        String tableVersion = props.readTableVersion();
        Boolean absoluteStereo = props.readAbsoluteStereo();
        Boolean duplicateFiltering = props.readDuplicateFiltering();
        Boolean tautomerDuplicateChecking = props.readTautomerDuplicateChecking();
        String szr = props.readStandardizerConfig();
        Map<String, String> ctDefs = props.readChemicalTermsDefinitions();
        DBTableInfo ctTi = JChemTableManagerImpl.addChemicalTermsToColumnInfos(idxTable, ctDefs);
        String[] splitSchemaFromTable = SchemaQualifiedName.splitSchemaFromTable(schemaPlusProptable);
        return TableSetInfoFactory.createJChemCartridgeStandardTableSetInfo(
                jsuTable == null ? new DBTableInfo[] {stdTable, ctTi, idxTableUL}
                        : new DBTableInfo[] {stdTable, ctTi, idxTableUL, jsuTable},
                structureColumn,
                new SchemaQualifiedName(splitSchemaFromTable[0], splitSchemaFromTable[1]),
                fpInfo[0],
                fpInfo[1],
                fpInfo[2],
                tableContents,
                tableVersion,
                absoluteStereo,
                duplicateFiltering,
                tautomerDuplicateChecking,
                szr,
                schemaPlusIndex,
                new SchemaQualifiedName(idxTable));
    }

    private JChemCartridgeStandardTableSetInfo buildTableSetInfoForCartStdTable(String schemaPlusTable,
            String structureColumnName, String schemaPlusIndex, String schemaPlusIndexTable, String schemaPlusProptable, DFFeedback feedback) {
        String[] stdTab = SchemaQualifiedName.splitSchemaFromTable(schemaPlusTable);
        String[] idxTab = SchemaQualifiedName.splitSchemaFromTable(schemaPlusIndexTable);
        // Builds the _JSU table name by cutting JSU_SUFFIX's length off the end of the index table
        // name and appending JSU_SUFFIX again, so a name ending in "_JSU" comes back unchanged.
        // The name must be at least four characters long or substring throws.
        String jsuTab = idxTab[1].substring(0, idxTab[1].length() - JSU_SUFFIX.length()) + JSU_SUFFIX;
        DBTableInfo stdTable = getDatabasePlatform().buildTableInfo(stdTab[0], stdTab[1], getLazyLoader(), feedback);
        DBTableInfo idxTable = getDatabasePlatform().buildTableInfo(idxTab[0], idxTab[1], getLazyLoader(), feedback);
        DBTableInfo idxTableUL = getDatabasePlatform().buildTableInfo(idxTab[0], idxTab[1] + UL_SUFFIX, getLazyLoader(), feedback);
        DBTableInfo jsuTable = getDatabasePlatform().buildTableInfo(idxTab[0], jsuTab, getLazyLoader(), feedback);
        // This asserts on the split array stdTab, not on stdTable. Asserts only run when the JVM
        // enables them.
        assert stdTab != null;
        assert idxTable != null;
        assert idxTableUL != null;
        assert schemaPlusIndex != null;
        assert schemaPlusProptable != null;
        assert structureColumnName != null;
        return buildTableSetInfoForCartStdTable(stdTable, idxTable, idxTableUL, jsuTable, structureColumnName, schemaPlusIndex, schemaPlusProptable);
    }

    /**
     * Get the structure column for a named cartridge index.
     * @param cartIndexName
     * @return The structure column name, or null.
     */
    public String structureColumnForIndex(String cartIndexName) {
        return getIndexColumnData().get(cartIndexName);
    }

    /**
     * Given the name of a cartridge index, return the name of the associated property table.
     * @param schemaPlusIndexName
     * @return The schema qualified property table name, or null.
     */
    public String propertyTableForIndex(String schemaPlusIndexName) {
        // Keys in the property data take the form "SCHEMA.INDEX.JChemProperties", with the index
        // name as the prefix.
        return getJcIdxPropertyTableData().get(schemaPlusIndexName + ".JChemProperties");
    }

    /**
     * Given the name of a cartridge index, get the index table name.
     * @param schemaPlusIndexName
     * @return The schema qualified index table name, or null if none exists.
     */
    public String indexTableForIndex(String schemaPlusIndexName) {
        return getJcIdxPropertyTableData().get(schemaPlusIndexName + ".idxTable");
    }

    /**
     * The inverse of {@link #indexTableForIndex(java.lang.String) } - given the index table for a cartridge index, get the name of the
     * cartridge index.
     * @param schemaPlusIndexTableName
     * @return The schema qualified index name, or null.
     */
    public String indexForIndexTable(String schemaPlusIndexTableName) {
        for (Map.Entry<String, String> e : getJcIdxPropertyTableData().entrySet()) {
            if (e.getValue().equalsIgnoreCase(schemaPlusIndexTableName)) {
                // Strips ".idxTable" from the key to get the index name. It assumes a value match
                // only happens for idxTable keys; a JChemProperties entry with the same value
                // would be cut at the wrong length.
                return e.getKey().substring(0, e.getKey().length() - ".idxTable".length());
            }
        }
        return null;
    }

    private JChemCartridgeAbstractTableSetInfo buildTableSetInfoForCartridgeIndex(String schemaPlusIndex, String schemaPlusTable, DFFeedback feedback) {
        String structureColumnName = structureColumnForIndex(schemaPlusIndex);
        String schemaPlusIndexTable = indexTableForIndex(schemaPlusIndex);
        String schemaPlusProptable = propertyTableForIndex(schemaPlusIndex);
        final JChemCartridgeAbstractTableSetInfo desc;
        // An index with no idxTable property entry is treated as a cartridge index on a JChem base
        // table. Otherwise it is treated as a cartridge index on a standard table with a separate
        // index table.
        if (schemaPlusIndexTable == null) {
            desc = buildTableSetInfoForCartJCBTable(schemaPlusTable, schemaPlusIndex, schemaPlusProptable, feedback);
        } else {
            desc = buildTableSetInfoForCartStdTable(schemaPlusTable, structureColumnName, schemaPlusIndex, schemaPlusIndexTable, schemaPlusProptable, feedback);
        }
        return desc;
    }

    /**
     * Reverse the table -> index data map to find the name of the index associated with this table.
     * @param schemaPlusTable
     * @return null if no association.
     */
    public String indexNameForCartridgeTable(String schemaPlusTable) {
        for (Map.Entry<String, String> e : getIndexTableData().entrySet()) {
            // Comparison here is case-sensitive, unlike indexForIndexTable, so the argument must
            // match the stored schema.table case exactly.
            if (e.getValue().equals(schemaPlusTable)) {
                return e.getKey();
            }
        }
        return null;
    }

    /**
     * @param schemaPlusTable Build a table set info for the cartridge index associated with this table
     * @return The table set info, or null if none present.
     */
    private JChemCartridgeAbstractTableSetInfo buildTableSetInfoForCartridgeTable(String schemaPlusTable, DFFeedback feedback) {
        String schemaPlusIndex = indexNameForCartridgeTable(schemaPlusTable);
        if (schemaPlusIndex != null) {
            return buildTableSetInfoForCartridgeIndex(schemaPlusIndex, schemaPlusTable, feedback);
        }
        return null;
    }

    /**
     * Check to see whether the named table has a cartridge index associated with it. If so, this will build a table set info
     * from the underlying tables and properties. If not, it will return null.
     * @param dbSchemaName The Oracle schema to look in, e.g. "IJC"
     * @param table The table name without the cartridge suffixes on it, or other schema prefixes, e.g. "OXIDE_STD"
     * @param feedback
     * @return The index info, or null.
     */
    JChemCartridgeAbstractTableSetInfo buildTableSetInfoForCartridgeTable(String dbSchemaName, String table, DFFeedback feedback) {
        String schemaPlusTable = SchemaQualifiedName.schemaPlusTable(dbSchemaName, table);
        return buildTableSetInfoForCartridgeTable(schemaPlusTable, feedback);
    }

    private DBItemsCache getDBItemsCache() {
        return tableManager.getDBItemsCache();
    }

    /**
     * Create a cartridge JChem index for a base JChem tableset.
     * @param desc The base JChem tableset
     * @param structureColName
     * @param schemaPlusIndexName
     * @param params
     * @param feedback
     * @return The table set info of the new cartridge index.
     */
    public JChemCartridgeAbstractTableSetInfo createJChemCartIndex(JChemBaseTableSetInfo desc, String structureColName,
            String schemaPlusIndexName,
            Map<String, String> params,
            DFFeedback feedback) {
        DBTableInfo ti = desc.getTableInfos()[0];
        // An index name without a schema gets the default schema. This must happen before the
        // index is created so that the later lookup uses the same key.
        schemaPlusIndexName = SchemaQualifiedName.addSchemaToTableIfMissing(getDBItemsCache().getDefaultSchema(), schemaPlusIndexName);
        createJChemCartIndex(desc.getTableInfos()[0].schemaPlusTable(), structureColName, schemaPlusIndexName,
                params, null /* chemTermsDefs */, null /* createChemTermsFunctionName */, feedback);
        // The cached cartridge data must be reloaded after CREATE INDEX. Otherwise the new index
        // is not in the maps, and building the table set info finds no column, index table or
        // property table for it.
        refreshCartridgeTableData(SchemaQualifiedName.valueOf(schemaPlusIndexName).getSchema());
        return buildTableSetInfoForCartridgeIndex(schemaPlusIndexName, ti.schemaPlusTable(), feedback);
    }

    /**
     * Create a cartridge JChem index at a TableSetInfo level from an existing StandardTableSetInfo.
     *
     * The default schema is used for the index and property table names if one is not explicitly specified.
     *
     * @param desc The base JChem tableset
     * @param structureColName The name of the structure column
     * @param schemaPlusIndexName The full name of the cartridge index to be created.
     * @param schemaPlusProptable The property table name of the index.
     * @param tableType
     * @param numberOfInts
     * @param numberOfOnes
     * @param numberOfEdges
     * @param standardizer
     * @param absoluteStereo
     * @param duplicateFiltering
     * @param tautomerDuplicateChecking
     * @param feedback
     * @return The table set info of the new cartridge index.
     */
    public JChemCartridgeStandardTableSetInfo createJChemCartIndex(StandardTableSetInfo desc, String structureColName,
            String schemaPlusIndexName, String schemaPlusProptable,
            int tableType, int numberOfInts, int numberOfOnes, int numberOfEdges,
            String standardizer,
            boolean absoluteStereo, boolean duplicateFiltering,
            boolean tautomerDuplicateChecking, DFFeedback feedback) {
        schemaPlusIndexName = SchemaQualifiedName.addSchemaToTableIfMissing(getDBItemsCache().getDefaultSchema(), schemaPlusIndexName);
        schemaPlusProptable = SchemaQualifiedName.addSchemaToTableIfMissing(getDBItemsCache().getDefaultSchema(), schemaPlusProptable);
        DBTableInfo ti = desc.getTableInfos()[0];
        // Build the parameters of the cartridge index
        Map<String, String> params = createCartCreationParamsForStandardTable(schemaPlusProptable, tableType, numberOfInts, numberOfOnes, numberOfEdges,
                standardizer, absoluteStereo, duplicateFiltering, tautomerDuplicateChecking);
        createJChemCartIndex(ti.schemaPlusTable(), structureColName, schemaPlusIndexName, params, null /* chemTermsDefs */, null /* createChemTermsFunctionName */, feedback);
        String schemaName = SchemaQualifiedName.valueOf(schemaPlusIndexName).getSchema();
        // The refresh of the index's schema follows index creation so that the new index's
        // properties and index table are known before the table set info is built.
        refreshCartridgeTableData(schemaName);
        // Cached property values for this property table are cleared so that the table set info
        // reads the values written by the new index.
        JChemPropertiesData.get(getDataSource(), SchemaQualifiedName.valueOf(schemaPlusProptable)).clear();
        // The cast relies on the index having an idxTable entry after the refresh. If it does not,
        // the JChem base path returns a different type and the cast fails.
        return (JChemCartridgeStandardTableSetInfo) buildTableSetInfoForCartridgeIndex(schemaPlusIndexName, ti.schemaPlusTable(), feedback);
    }

    Map<String, String> createCartCreationParamsForStandardTable(String propertyTableName,
            int tableType, int numberOfInts, int numberOfOnes, int numberOfEdges,
            String standardizer, boolean absoluteStereo,
            boolean duplicateFiltering, boolean tautomerDuplicateChecking) {
        Map<String, String> params = new LinkedHashMap<String, String>();
        params.put("JChemPropertiesTable", propertyTableName);
        // Unknown legacy codes reach the default branch and throw IllegalArgumentException.
        switch (TableType.fromLegacyCode(tableType)) {
            case MOLECULES:
                params.put("tableType", "molecules");
                break;
            case ANY_STRUCTURES:
                params.put("tableType", "anyStructures");
                break;
            case REACTIONS:
                params.put("tableType", "reactions");
                break;
            case QUERY_STRUCTURES:
                params.put("tableType", "queries");
                break;
            case MARKUSH_LIBRARIES:
                params.put("tableType", "markush");
                break;
            default:
                throw new IllegalArgumentException("Illegal or invalid JChem table type: " + tableType);
        }
        // The fingerprint arguments are stored under different names: numberOfInts maps to
        // fp_size, numberOfEdges to pat_length, and numberOfOnes to fp_bit.
        params.put("fp_size", "" + numberOfInts);
        params.put("pat_length", "" + numberOfEdges);
        params.put("fp_bit", "" + numberOfOnes);
        // No need to enquote std_config since it's a quoted arg anyway in the SQL writer
        if (standardizer != null) {
            params.put("std_config", "" + standardizer);
        }
        if (absoluteStereo) {
            params.put("absoluteStereo", "y");
        } else {
            params.put("absoluteStereo", "n");
        }
        if (duplicateFiltering) {
            params.put("duplicateFiltering", "y");
        } else {
            params.put("duplicateFiltering", "n");
        }
        if (tautomerDuplicateChecking) {
            params.put("TDF", "y");
        } else {
            params.put("TDF", "n");
        }
        return params;
    }

    /**
     * Dump all cartridge data for inspection
     * @return The cartridge data as text.
     */
    public String dumpCartridgeData() {
        StringBuilder builder = new StringBuilder();
        builder
                .append("JChemCartridgeIndexInfo[\n")
                .append("  owner=").append(getCartridgeOwner())
                .append(", \n")
                .append("  JC_IDX_PROPERTY Table:\n");
        for (Map.Entry<String, String> e : getJcIdxPropertyTableData().entrySet()) {
            builder.append("    ").append(e.getKey())
                    .append(" => ").append(e.getValue())
                    .append("\n");
        }
        builder.append("  Index table info:\n");
        for (Map.Entry<String, String> e : getIndexTableData().entrySet()) {
            builder.append("    ").append(e.getKey())
                    .append(" => ").append(e.getValue())
                    .append("\n");
        }
        builder.append("  Index column info:\n");
        for (Map.Entry<String, String> e : getIndexColumnData().entrySet()) {
            builder.append("    ").append(e.getKey())
                    .append(" => ").append(e.getValue())
                    .append("\n");
        }
        builder.append("]\n");
        return builder.toString();
    }

    @SuppressWarnings("unchecked")
    public String generateTableStatisticsForCartIndex(String dbSchemaName, String indexName) {
        String sql
                = "select jchem_core_pkg.get_idx_stats(?, ?, null) from dual";
        // The index statistics come from the cartridge package function. The third argument is
        // passed as null.
        return getJdbcTemplate().queryForObject(sql, new Object[] {dbSchemaName, indexName}, String.class);
    }

    void updateAbsoluteStereoForCartStdIndex(String schemaPlusIndex, boolean newValue, DFFeedback feedback) {
        // The index name is formatted straight into the DDL. Only the absoluteStereo parameter is
        // changed by the rebuild.
        String sql = String.format("ALTER INDEX %s REBUILD PARAMETERS ('absoluteStereo=%s')", schemaPlusIndex, newValue ? "y" : "n");
        getJdbcTemplate().execute(sql);
    }

    void dropChemicalTermForColumnForJChemIndex(JChemCartridgeAbstractTableSetInfo desc, String columnName, DFFeedback feedback) {
        String chemicalTermsExpression = desc.getChemicalTermsDefinitionForColumn(columnName);
        if (chemicalTermsExpression == null || chemicalTermsExpression.length() == 0) {
            LOG.warning("No chemical terms expression was specified - cannot delete from cartridge index. You may need to fix this manually");
            feedback.addMessage(DFFeedback.Type.WARNING, NbBundle.getMessage(JChemTableManagerImpl.class, "ERR_noChemTermsToDelete"), null);
        } else {
            AbstractJChemTableModification mod = TableModificationSupport.createAbstractJChem(tableManager, desc);
            // The call passes a null replacement and false, so the expression is removed from the
            // index definition rather than replaced.
            getCartTableVersionHandler().fixChemTermsDefinitionForJChemIndex(desc, columnName, chemicalTermsExpression, null, false, feedback);
            LOG.info("Deleted chemical terms expression from cartridge index ");
            // The property cache is cleared after the change so that later reads see the updated
            // chemical terms definitions.
            JChemPropertiesData.get(getDataSource(), mod.getDesc().getPropertyTable()).clear();
        }
    }

    void dropJChemCartIndex(String schemaPlusIndex, String schemaPlusProptable, DFFeedback feedback) {
        // The property table argument is not used by this method. Only the index is dropped here.
        String sql = "DROP INDEX " + schemaPlusIndex;
        getJdbcTemplate().execute(sql);
        LOG.log(Level.INFO, "Dropped JChem cartridge index {0}", schemaPlusIndex);
    }

    /**
     * Rebuild a cartridge JChem index.
     *
     * @param index The index to rebuild.
     * @param recalculate if true, will rebuild indexables. If false, will only reindex the string indexing table.
     * @param feedback The feedback to send errors to.
     */
    public void rebuildCartridgeIndex(DBIndexInfo index, boolean recalculate, DFFeedback feedback) {
        // skipRecalc is the inverse of recalculate: recalculate=true sends 'n', and
        // recalculate=false sends 'y'.
        String sql = String.format("ALTER INDEX %s REBUILD PARAMETERS ('skipRecalc=%s')", index.getSchemaPlusIndex(), recalculate ? "n" : "y");
        getJdbcTemplate().execute(sql);
    }

    /**
     * Find the set of tables (note: tables, not indexes) which use a given properties table. Does not
     * look at other index types.
     *
     * Note: the set may contain null if a cartridge index using this properties table has no known table.
     *
     * @param schemaPlusProptable
     * @return The schema qualified table names.
     */
    public Set<String> cartridgeTablesAssociatedWithPropertiesTable(String schemaPlusProptable) {
        Set<String> tables = Sets.newHashSet();
        for (Map.Entry<String, String> e : getJcIdxPropertyTableData().entrySet()) {
            String k = e.getKey();
            if (k.endsWith(".JChemProperties")) {
                String spi = k.substring(0, k.length() - ".JChemProperties".length());
                String v = e.getValue();
                if (schemaPlusProptable.equalsIgnoreCase(v)) {
                    // This check looks up the index name spi, but the set holds table names. Two
                    // indexes on the same table add the same table only once because the set
                    // removes duplicates, and a missing table adds null.
                    if (!tables.contains(spi)) {
                        String tab = getIndexTableData().get(spi);
                        tables.add(tab);
                    }
                }
            }
        }
        return tables;
    }

    @VisibleForTesting
    public Set<String> getCartidgeIndexNames() {
        Set<String> names = getIndexTableData().keySet();
        // The returned view is read-only but live: it reflects later refreshes of the index table
        // data.
        return Collections.unmodifiableSet(names);
    }

    public boolean isIndexed(String schemaPlusTable) {
        Set<String> indexNames = getCartidgeIndexNames();
        for (String idxName : indexNames) {
            String indexTable = getIndexTableData().get(idxName);
            // A case-sensitive comparison against the stored schema.table values.
            if (indexTable != null && indexTable.equals(schemaPlusTable)) {
                return true;
            }
        }
        return false;
    }
}
