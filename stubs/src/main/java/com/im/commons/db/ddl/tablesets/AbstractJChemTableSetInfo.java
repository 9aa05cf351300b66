// Stand-in for the outside library type com.im.commons.db.ddl.tablesets.AbstractJChemTableSetInfo:
// the common part of table sets that hold chemical structures.
package com.im.commons.db.ddl.tablesets;

import com.im.commons.db.ddl.DBColInfo;
import com.im.commons.db.ddl.DBTableInfo;
import com.im.commons.db.util.SchemaQualifiedName;
import com.im.commons.util.CaseInsensitiveMap;

import java.util.Collections;
import java.util.Map;

/**
 * A set of tables holding chemical structures: the structure column, the property table that
 * describes the set, the settings read from it, and the chemical-terms columns (columns of the
 * JChem table that carry a "chemicalTermsFormula" property).
 */
public abstract class AbstractJChemTableSetInfo extends TableSetInfo {

    /** The column property that holds a chemical-terms expression. */
    static final String CHEMICAL_TERMS_PROPERTY = "chemicalTermsFormula";

    private final String structureColumnName;
    private final SchemaQualifiedName propertyTable;
    private final Integer numberOfInts;
    private final Integer numberOfOnes;
    private final Integer numberOfEdges;
    private final Integer tableType;
    private final String tableVersion;
    private final Boolean absoluteStereo;
    private final Boolean tautomerDuplicateChecking;
    private final String standardizerConfig;

    AbstractJChemTableSetInfo(DBTableInfo[] tables, String structureColumnName, SchemaQualifiedName propertyTable,
            Integer numberOfInts, Integer numberOfOnes, Integer numberOfEdges, Integer tableType, String tableVersion,
            Boolean absoluteStereo, Boolean tautomerDuplicateChecking, String standardizerConfig) {
        super(tables);
        this.structureColumnName = structureColumnName;
        this.propertyTable = propertyTable;
        this.numberOfInts = numberOfInts;
        this.numberOfOnes = numberOfOnes;
        this.numberOfEdges = numberOfEdges;
        this.tableType = tableType;
        this.tableVersion = tableVersion;
        this.absoluteStereo = absoluteStereo;
        this.tautomerDuplicateChecking = tautomerDuplicateChecking;
        this.standardizerConfig = standardizerConfig;
    }

    /** The index in {@link #getTableInfos()} of the table with the structure and chemical-terms columns. */
    public abstract int getJChemTableIndex();

    /** The table with the structure and chemical-terms columns. */
    public DBTableInfo getJChemTableInfo() {
        return getTableInfos()[getJChemTableIndex()];
    }

    public String getStructureColumnName() {
        return structureColumnName;
    }

    public SchemaQualifiedName getPropertyTable() {
        return propertyTable;
    }

    /** The prefix of this set's keys in the property table: "table.SCHEMA.TABLE." of the JChem table. */
    public String getPropertyNamePrefixForJChemBaseTableInPropertyTable() {
        return "table." + getJChemTableInfo().schemaPlusTable() + ".";
    }

    /** Column name to chemical-terms expression, names compared ignoring case; read-only. */
    public Map<String, String> getChemicalTermsDefinitions() {
        Map<String, String> defs = new CaseInsensitiveMap<String, String>();
        for (DBColInfo ci : getJChemTableInfo().getColumns()) {
            String expr = ci.getProperty(CHEMICAL_TERMS_PROPERTY);
            if (expr != null) {
                defs.put(ci.getColumnName(), expr);
            }
        }
        return Collections.unmodifiableMap(defs);
    }

    /** The chemical-terms expression of the column, or null when it has none. */
    public String getChemicalTermsDefinitionForColumn(String columnName) {
        return getChemicalTermsDefinitions().get(columnName);
    }

    /** The legacy table-type code. */
    public Integer getTableType() {
        return tableType;
    }

    /** Fingerprint length in ints. */
    public Integer getNumberOfInts() {
        return numberOfInts;
    }

    /** Fingerprint bits set per pattern. */
    public Integer getNumberOfOnes() {
        return numberOfOnes;
    }

    /** Fingerprint pattern length in edges. */
    public Integer getNumberOfEdges() {
        return numberOfEdges;
    }

    public Boolean isAbsoluteStereo() {
        return absoluteStereo;
    }

    public Boolean isTautomerDuplicateChecking() {
        return tautomerDuplicateChecking;
    }

    @Override
    public String toString() {
        return super.toString() + "{structure=" + structureColumnName + ", propertyTable=" + propertyTable
                + ", fp=" + numberOfInts + "/" + numberOfOnes + "/" + numberOfEdges + ", tableType=" + tableType
                + ", version=" + tableVersion + ", absoluteStereo=" + absoluteStereo + ", tautomerDuplicateChecking="
                + tautomerDuplicateChecking + ", standardizer=" + standardizerConfig + "}";
    }
}
