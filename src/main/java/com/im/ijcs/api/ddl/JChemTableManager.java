/*
 * Extends the table manager's DDL to structure tables. It creates and drops their property tables,
 * creates structure tables and cartridge indexes over structure or standard tables, and rebuilds
 * cartridge indexes. It also adds, changes and drops chemical terms columns and changes the
 * standardizer and absolute stereo settings. The create and update methods return a table set or
 * column info describing the result. Arguments prefixed schemaPlus are schema-qualified names; the
 * other methods take the database schema as a separate argument.
 */
package com.im.ijcs.api.ddl;

import com.im.commons.db.ddl.DBColInfo;
import com.im.commons.db.ddl.DBIndexInfo;
import com.im.commons.db.ddl.DBTableInfo;
import com.im.commons.db.ddl.tablesets.AbstractJChemTableSetInfo;
import com.im.commons.db.ddl.tablesets.JChemBaseTableSetInfo;
import com.im.commons.db.ddl.tablesets.JChemCartridgeAbstractTableSetInfo;
import com.im.commons.db.ddl.tablesets.JChemCartridgeStandardTableSetInfo;
import com.im.commons.db.ddl.tablesets.JChemPropertyTableSetInfo;
import com.im.commons.db.ddl.tablesets.StandardTableSetInfo;
import com.im.commons.db.ddl.tablesets.TableSetInfo;
import com.im.commons.progress.DFFeedback;
import com.im.ijcs.api.ddl.dto.SchemaInfo;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.springframework.dao.DataAccessException;

/** A table manager that also handles structure tables, their property tables and cartridge indexes. */
public interface JChemTableManager extends TableManager {

    /** The database schemas in use besides the default one; null means none. Call before initTableSetInfos. */
    void setDBSchemas(List<String> dbSchemasNames, DFFeedback feedback);

    /** Fills the cache: from the given table sets, or from the database when tableSetInfos is null. */
    void initTableSetInfos(SchemaInfo.PerformanceMode performanceMode, Collection<? extends TableSetInfo> tableSetInfos,
            Collection<? extends DBTableInfo> virtualTableInfos, Collection<String> tableNamesUsedByIJCSchema,
            DFFeedback feedback);

    /**
     * DataAccessException is Spring's unchecked exception, so callers need no catch clause. The
     * result is the table set of the created property table.
     */
    JChemPropertyTableSetInfo createJChemPropertyTable(String dbSchemaName, String proptable, Map<String, String> props,
            DFFeedback feedback) throws DataAccessException;

    /**
     * Takes the schema and the table name separately, unlike the schemaPlus arguments of the
     * create methods.
     */
    void dropJChemPropertyTable(String dbSchemaName, String propTable, DFFeedback feedback);

    /**
     * The new table's schema and name are separate arguments, while its property table is given
     * schema-qualified. Of these settings, the standardizer and absolute stereo have their own
     * update methods below.
     */
    AbstractJChemTableSetInfo createJChemBaseTable(String dbSchemaName, String table, String schemaPlusProptable,
            int tableType, int numberOfInts, int numberOfOnes, int numberOfEdges, boolean absoluteStereo,
            boolean tautomerDuplicateChecking, String standardizerConfig, DFFeedback feedback);

    /**
     * Overload for a structure table: the index goes on structureColName of desc's table, and its
     * options come as a map of string pairs.
     */
    JChemCartridgeAbstractTableSetInfo createJChemCartIndex(JChemBaseTableSetInfo desc, String structureColName,
            String schemaPlusIndexName, Map<String, String> params, DFFeedback feedback);

    /**
     * Overload for a standard table: the property table, table type, counts, standardizer and
     * duplicate options are separate arguments here instead of a map.
     */
    JChemCartridgeStandardTableSetInfo createJChemCartIndex(StandardTableSetInfo desc, String structureColName,
            String schemaPlusIndexName, String schemaPlusProptable, int tableType, int numberOfInts, int numberOfOnes,
            int numberOfEdges, String standardizer, boolean absoluteStereo, boolean duplicateFiltering,
            boolean tautomerDuplicateChecking, DFFeedback feedback);

    /**
     * Unlike TableManager.rebuildIndex, this takes a recalculate flag, which is passed on to the
     * rebuild.
     */
    void rebuildCartridgeIndex(DBIndexInfo index, boolean recalculate, DFFeedback feedback);

    /**
     * Returns a DBColInfo for the column after its expression is replaced.
     */
    DBColInfo updateChemicalTermsColumn(AbstractJChemTableSetInfo tInfo, DBColInfo colInfo,
            String newChemicalTermsExpression, DFFeedback feedback);

    /**
     * colClass, nativeType and columnDefinition describe the new column, as the same arguments do
     * in TableManager.addColumn.
     */
    DBColInfo addChemicalTermsColumn(AbstractJChemTableSetInfo desc, String chemTermsColumnName, String colClass,
            String nativeType, String columnDefinition, String chemicalTermsExpression, DFFeedback feedback);

    /**
     * Names the column by string, while updateChemicalTermsColumn takes its DBColInfo.
     */
    void dropChemicalTermsColumn(AbstractJChemTableSetInfo desc, String columnName, DFFeedback feedback);

    /**
     * Returns a table set info for the table with stndzr as its standardizer configuration.
     */
    AbstractJChemTableSetInfo updateStandardizer(AbstractJChemTableSetInfo desc, String stndzr, DFFeedback feedback);

    /**
     * Returns a table set info in the same way as updateStandardizer, here for the absolute stereo
     * flag.
     */
    AbstractJChemTableSetInfo updateAbsoluteStereo(AbstractJChemTableSetInfo desc, boolean newValue,
            DFFeedback feedback);
}
