// Stand-in for the outside library type StructureTableOptions: the settings of a
// structure table to be created by UpdateHandler.createStructureTable.
package chemaxon.jchem.db;

/** Settings of a new structure table; UpdateHandler records them in the property table. */
public class StructureTableOptions {

    private final String tableName;
    private final int tableType;
    private int fpNumberOfInts;
    private int fpNumberOfOnes;
    private int fpNumberOfBonds;
    private String standardizerConfig;
    private boolean absoluteStereo;
    private boolean tautomerDuplicateChecking;

    /**
     * @param tableName the (schema-qualified) structure table name
     * @param tableType the legacy table type code (see TableType)
     */
    public StructureTableOptions(String tableName, int tableType) {
        this.tableName = tableName;
        this.tableType = tableType;
    }

    public void setFpNumberOfInts(int n) {
        this.fpNumberOfInts = n;
    }

    public void setFpNumberOfOnes(int n) {
        this.fpNumberOfOnes = n;
    }

    public void setFpNumberOfBonds(int n) {
        this.fpNumberOfBonds = n;
    }

    /** The standardizer configuration, or null for none. */
    public void setStandardizerConfig(String config) {
        this.standardizerConfig = config;
    }

    public void setAbsoluteStereo(boolean absoluteStereo) {
        this.absoluteStereo = absoluteStereo;
    }

    /** Chooses the storage engine on databases that have several; Derby has none, so no effect here. */
    public void setMysqlTableType(int type) {
    }

    public void setTautomerDuplicateChecking(boolean check) {
        this.tautomerDuplicateChecking = check;
    }

    String getTableName() {
        return tableName;
    }

    int getTableType() {
        return tableType;
    }

    int getFpNumberOfInts() {
        return fpNumberOfInts;
    }

    int getFpNumberOfOnes() {
        return fpNumberOfOnes;
    }

    int getFpNumberOfBonds() {
        return fpNumberOfBonds;
    }

    String getStandardizerConfig() {
        return standardizerConfig;
    }

    boolean isAbsoluteStereo() {
        return absoluteStereo;
    }

    boolean isTautomerDuplicateChecking() {
        return tautomerDuplicateChecking;
    }
}
