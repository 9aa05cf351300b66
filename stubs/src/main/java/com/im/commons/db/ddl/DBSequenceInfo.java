// Stand-in for the outside library type com.im.commons.db.ddl.DBSequenceInfo: the description of
// a sequence.
package com.im.commons.db.ddl;

/**
 * A sequence: its schema, name and value type (e.g. "INTEGER").
 */
public final class DBSequenceInfo {

    private final String schemaName;
    private final String sequenceName;
    private final String type;

    public DBSequenceInfo(String schemaName, String sequenceName, String type) {
        this.schemaName = schemaName;
        this.sequenceName = sequenceName;
        this.type = type;
    }

    public String getSequenceName() {
        return sequenceName;
    }

    /** The type of the values, e.g. "INTEGER". */
    public String getType() {
        return type;
    }

    @Override
    public String toString() {
        return (schemaName != null ? schemaName + "." : "") + sequenceName + " AS " + type;
    }
}
