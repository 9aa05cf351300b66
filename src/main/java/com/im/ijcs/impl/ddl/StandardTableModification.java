/*
 * Renames, drops and rebuilds a standard table set through the TableManagerImpl given at
 * construction. Each operation uses only the first table of the set's descriptor.
 */
package com.im.ijcs.impl.ddl;

import com.im.commons.db.ddl.DBTableInfo;
import com.im.commons.db.ddl.tablesets.StandardTableSetInfo;
import com.im.commons.db.util.SchemaQualifiedName;
import com.im.commons.progress.DFFeedback;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * table by table DB entity modification support for standard tables
 *
 */
public final class StandardTableModification extends AbstractTableModification<StandardTableSetInfo> {

    private static final Logger LOG = Logger.getLogger(StandardTableModification.class.getName());

    public StandardTableModification(TableManagerImpl tableManager, StandardTableSetInfo desc) {
        super(tableManager, desc);
    }

    @Override
    public void alterTableName(String newName, DFFeedback feedback) {
        // The first table name of the set is taken as the current name, and newName is handed to
        // the platform exactly as given.
        String oldName = getDesc().getTableNames()[0].toString();

        LOG.log(Level.FINE, "Altering table name from {0} to {1}", new Object[]{oldName, newName});
        // The platform builds the rename statement for its own SQL dialect, and it runs straight
        // away through the JDBC template; feedback is not used here.
        String sql = tableManager.getDatabasePlatform().sqlAlterTableName(oldName, newName);
        tableManager.getJdbcTemplate().execute(sql);
        LOG.log(Level.INFO, "Altered table name from {0} to {1}", new Object[]{oldName, newName});
    }

    @Override
    protected void dropTables(DFFeedback feedback) {
        DBTableInfo ti = getDesc().getTableInfos()[0];
        // This check runs only when assertions are enabled. The drop then uses the
        // schema-qualified name rebuilt from the table info.
        assert ti.getType() == DBTableInfo.Type.TABLE : "Expecting a table, but got: " + ti.getType();
        final String name = SchemaQualifiedName.schemaPlusTable(ti.getSchema(), ti.getName());
        tableManager.dropStandardTable(name, feedback);
    }

    @Override
    public StandardTableSetInfo buildTableSetInfo(String schema, String table, DFFeedback feedback) {
        // Building is delegated entirely to the table manager, with schema and table passed
        // unchanged.
        return tableManager.buildTableSetInfoForStandardTable(schema, table, feedback);
    }


}
