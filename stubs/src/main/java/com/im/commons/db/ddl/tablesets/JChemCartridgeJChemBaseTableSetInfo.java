// Stand-in for the outside library type
// com.im.commons.db.ddl.tablesets.JChemCartridgeJChemBaseTableSetInfo: a structure table with its
// companion table, searched through a cartridge index.
package com.im.commons.db.ddl.tablesets;

import com.im.commons.db.ddl.DBTableInfo;
import com.im.commons.db.util.SchemaQualifiedName;

/**
 * A cartridge-indexed structure table (or a view over it) followed by its "_UL" table; index 0
 * holds the structure and chemical-terms columns.
 */
public class JChemCartridgeJChemBaseTableSetInfo extends JChemCartridgeAbstractTableSetInfo {

    JChemCartridgeJChemBaseTableSetInfo(DBTableInfo[] tables, String structureColumnName, SchemaQualifiedName propertyTable,
            Integer numberOfInts, Integer numberOfOnes, Integer numberOfEdges, Integer tableType, String tableVersion,
            Boolean absoluteStereo, Boolean tautomerDuplicateChecking, String standardizerConfig, String schemaPlusIndex) {
        super(tables, structureColumnName, propertyTable, numberOfInts, numberOfOnes, numberOfEdges, tableType,
                tableVersion, absoluteStereo, tautomerDuplicateChecking, standardizerConfig, schemaPlusIndex);
    }

    @Override
    public int getJChemTableIndex() {
        return 0;
    }
}
