// Stand-in for the outside library type com.im.commons.db.ddl.tablesets.TableSetInfoFactory:
// builds table sets.
package com.im.commons.db.ddl.tablesets;

import com.im.commons.db.ddl.DBTableInfo;
import com.im.commons.db.util.SchemaQualifiedName;

/**
 * Builds each kind of table set. Fingerprint sizes and flags come from the property table and may
 * be null.
 */
public final class TableSetInfoFactory {

    private TableSetInfoFactory() {
    }

    public static StandardTableSetInfo createStandardTableSetInfo(DBTableInfo table) {
        return new StandardTableSetInfo(table);
    }

    public static JChemPropertyTableSetInfo createJChemPropertyTableSetInfo(DBTableInfo propTable) {
        return new JChemPropertyTableSetInfo(new DBTableInfo[]{propTable});
    }

    public static JChemPropertyTableSetInfo createJChemPropertyTableSetInfo(DBTableInfo propTable,
            DBTableInfo cacheRegistrationTable) {
        return new JChemPropertyTableSetInfo(new DBTableInfo[]{propTable, cacheRegistrationTable});
    }

    /** @param tables {structure table (or view), "_UL" table} */
    public static JChemBaseTableSetInfo createJChemBaseTableSetInfo(DBTableInfo[] tables, String structureColumnName,
            SchemaQualifiedName propertyTable, Integer numberOfInts, Integer numberOfOnes, Integer numberOfEdges,
            Integer tableType, String tableVersion, Boolean absoluteStereo, Boolean tautomerDuplicateChecking,
            String standardizerConfig) {
        return new JChemBaseTableSetInfo(tables, structureColumnName, propertyTable, numberOfInts, numberOfOnes,
                numberOfEdges, tableType, tableVersion, absoluteStereo, tautomerDuplicateChecking, standardizerConfig);
    }

    /** @param tables {structure table (or view), "_UL" table} */
    public static JChemCartridgeJChemBaseTableSetInfo createJChemCartridgeJChemBaseTableSetInfo(DBTableInfo[] tables,
            String structureColumnName, SchemaQualifiedName propertyTable, Integer numberOfInts, Integer numberOfOnes,
            Integer numberOfEdges, Integer tableType, String tableVersion, Boolean absoluteStereo,
            Boolean tautomerDuplicateChecking, String standardizerConfig, String schemaPlusIndex) {
        return new JChemCartridgeJChemBaseTableSetInfo(tables, structureColumnName, propertyTable, numberOfInts,
                numberOfOnes, numberOfEdges, tableType, tableVersion, absoluteStereo, tautomerDuplicateChecking,
                standardizerConfig, schemaPlusIndex);
    }

    /**
     * @param tables {table (or view), index table, index "_UL" table[, JSU table]}
     * @param indexTable the name of the index table among them
     */
    public static JChemCartridgeStandardTableSetInfo createJChemCartridgeStandardTableSetInfo(DBTableInfo[] tables,
            String structureColumnName, SchemaQualifiedName propertyTable, Integer numberOfInts, Integer numberOfOnes,
            Integer numberOfEdges, Integer tableType, String tableVersion, Boolean absoluteStereo,
            Boolean duplicateFiltering, Boolean tautomerDuplicateChecking, String standardizerConfig,
            String schemaPlusIndex, SchemaQualifiedName indexTable) {
        return new JChemCartridgeStandardTableSetInfo(tables, structureColumnName, propertyTable, numberOfInts,
                numberOfOnes, numberOfEdges, tableType, tableVersion, absoluteStereo, duplicateFiltering,
                tautomerDuplicateChecking, standardizerConfig, schemaPlusIndex, indexTable);
    }
}
