// Stand-in for the outside library type
// com.im.commons.db.ddl.tablesets.JChemCartridgeStandardTableSetInfo: a plain table with a
// structure column, searched through a cartridge index and its index tables.
package com.im.commons.db.ddl.tablesets;

import com.im.commons.db.ddl.DBTableInfo;
import com.im.commons.db.util.SchemaQualifiedName;

import java.util.Arrays;

/**
 * A plain table (or view) with a cartridge index on its structure column, followed by the index
 * table (which holds the chemical-terms columns), the index's "_UL" table and, optionally, its JSU
 * table.
 */
public class JChemCartridgeStandardTableSetInfo extends JChemCartridgeAbstractTableSetInfo {

    private final Boolean duplicateFiltering;
    private final int jchemTableIndex;

    JChemCartridgeStandardTableSetInfo(DBTableInfo[] tables, String structureColumnName, SchemaQualifiedName propertyTable,
            Integer numberOfInts, Integer numberOfOnes, Integer numberOfEdges, Integer tableType, String tableVersion,
            Boolean absoluteStereo, Boolean duplicateFiltering, Boolean tautomerDuplicateChecking,
            String standardizerConfig, String schemaPlusIndex, SchemaQualifiedName indexTable) {
        super(tables, structureColumnName, propertyTable, numberOfInts, numberOfOnes, numberOfEdges, tableType,
                tableVersion, absoluteStereo, tautomerDuplicateChecking, standardizerConfig, schemaPlusIndex);
        this.duplicateFiltering = duplicateFiltering;
        this.jchemTableIndex = Arrays.asList(getTableNames()).indexOf(indexTable);
    }

    /** The index of the index table. */
    @Override
    public int getJChemTableIndex() {
        return jchemTableIndex;
    }

    /** The index table's key prefix in the property table: "idxtable.SCHEMA.TABLE.". */
    @Override
    public String getPropertyNamePrefixForJChemBaseTableInPropertyTable() {
        return "idxtable." + getJChemTableInfo().schemaPlusTable() + ".";
    }

    public Boolean isDuplicateFiltering() {
        return duplicateFiltering;
    }
}
