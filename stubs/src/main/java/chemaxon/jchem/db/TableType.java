// Stand-in for the outside library type TableType: the kinds of structure table
// and their legacy int codes (the codes stored under the "tableType" property).
package chemaxon.jchem.db;

/** Structure-table kinds; the legacy code is the index into UpdateHandler.TABLE_TYPE_NAMES. */
public enum TableType {
    MOLECULES(0),
    ANY_STRUCTURES(1),
    REACTIONS(2),
    QUERY_STRUCTURES(3),
    MARKUSH_LIBRARIES(4),
    /** Returned for a code that names no kind. */
    UNKNOWN(-1);

    private final int legacyCode;

    TableType(int legacyCode) {
        this.legacyCode = legacyCode;
    }

    /** The kind with that legacy code, or UNKNOWN. */
    public static TableType fromLegacyCode(int code) {
        for (TableType t : values()) {
            if (t.legacyCode == code) {
                return t;
            }
        }
        return UNKNOWN;
    }
}
