// Stand-in for the outside library type
// com.im.commons.db.ddl.tablesets.JChemCartridgeAbstractTableSetInfo: the common part of table sets
// searched through a structure-cartridge index.
package com.im.commons.db.ddl.tablesets;

import com.im.commons.db.ddl.DBTableInfo;
import com.im.commons.db.util.SchemaQualifiedName;

/**
 * A structure table set searched through a cartridge index.
 */
public abstract class JChemCartridgeAbstractTableSetInfo extends AbstractJChemTableSetInfo {

    private final String indexName;

    JChemCartridgeAbstractTableSetInfo(DBTableInfo[] tables, String structureColumnName, SchemaQualifiedName propertyTable,
            Integer numberOfInts, Integer numberOfOnes, Integer numberOfEdges, Integer tableType, String tableVersion,
            Boolean absoluteStereo, Boolean tautomerDuplicateChecking, String standardizerConfig, String schemaPlusIndex) {
        super(tables, structureColumnName, propertyTable, numberOfInts, numberOfOnes, numberOfEdges, tableType,
                tableVersion, absoluteStereo, tautomerDuplicateChecking, standardizerConfig);
        this.indexName = schemaPlusIndex;
    }

    /** The cartridge index, always as "schema.index". */
    public String getIndexName() {
        return indexName;
    }

    @Override
    public String toString() {
        return super.toString() + "{index=" + indexName + "}";
    }
}
