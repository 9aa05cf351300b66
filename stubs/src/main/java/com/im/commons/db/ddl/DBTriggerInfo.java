// Stand-in for the outside library type com.im.commons.db.ddl.DBTriggerInfo: the description of a
// trigger.
package com.im.commons.db.ddl;

import com.im.commons.db.util.SchemaQualifiedName;

/**
 * A trigger on a table.
 */
public final class DBTriggerInfo {

    private final String schemaName;
    private final String triggerName;
    private final String tableName;

    public DBTriggerInfo(String schemaName, String triggerName, String tableName) {
        this.schemaName = schemaName;
        this.triggerName = triggerName;
        this.tableName = tableName;
    }

    @Override
    public String toString() {
        return SchemaQualifiedName.schemaPlusTable(schemaName, triggerName) + " ON " + tableName;
    }
}
