/*
 * Holds a table manager and a table-set descriptor, both fixed at construction, and runs changes
 * on that set through the manager. Column renames are delegated to the manager together with the
 * descriptor. Dropping a set depends on the type of its first table info. Subclasses supply
 * buildTableSetInfo and dropTables; statistics generation returns null at this level.
 */
package com.im.ijcs.impl.ddl;

import com.im.commons.db.ddl.DBTableInfo;
import com.im.commons.db.ddl.tablesets.TableSetInfo;
import com.im.commons.db.util.SchemaQualifiedName;
import com.im.commons.progress.DFFeedback;
import com.im.ijcs.api.ddl.TableModification;

import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class AbstractTableModification<T extends TableSetInfo> implements TableModification {

    private static final Logger LOG = Logger.getLogger(AbstractTableModification.class.getName());

    protected final TableManagerImpl tableManager;
    private final T desc;

    public AbstractTableModification(TableManagerImpl tableManager, T desc) {
        this.tableManager = tableManager;
        this.desc = desc;
    }
    
    @Override
    public void updateColumnName(int tableIndex, String oldColumnName, String newColumnName, String definition, DFFeedback feedback) {
        // The descriptor is passed along so the manager knows which table set tableIndex refers
        // to.
        tableManager.updateColumnNameForStandardColumn(desc, tableIndex, oldColumnName, newColumnName, definition, feedback);
    }

    public abstract T buildTableSetInfo(String schema, String table, DFFeedback feedback);

    public T getDesc() {
        return desc;
    }

    protected String getSchema() {
        // The schema of the first table info stands for the whole set; an empty table-info array
        // would throw ArrayIndexOutOfBoundsException.
        return desc.getTableInfos()[0].getSchema();
    }

    @Override
    public String generateTableStatistics() {
        // Null means this base produces no statistics statement.
        return null;
    }

    @Override
    public final void dropTableSet(DFFeedback feedback) {
        // Only the first table info decides what is dropped. A TABLE hands the whole set to the
        // subclass's dropTables, a VIEW is dropped by its schema-qualified name, and an inline
        // view is only logged.
        DBTableInfo ti = getDesc().getTableInfos()[0];
        String name = SchemaQualifiedName.schemaPlusTable(ti.getSchema(), ti.getName());
        switch (ti.getType()) {
            case TABLE:
                LOG.log(Level.FINE, "Dropping table: {0}", name);
                dropTables(feedback);
                break;
            case VIEW:
                LOG.log(Level.FINE, "Dropping view: {0}", name);
                tableManager.dropView(name, feedback);
                break;
            case INLINE_VIEW:
                LOG.log(Level.FINE, "Dropping inline-view: {0}", name);
                // nothing needs to be done here
                break;
            // Any type not handled above throws, so a new table type must be added to this switch
            // before its sets can be dropped.
            default:
                throw new IllegalArgumentException("Unexpected table type " + ti.getType() + " when dropping " + name);
        }
    }

    /**
     * Within this class it is called only from dropTableSet, and only when the first table is a
     * plain TABLE.
     */
    protected abstract void dropTables(DFFeedback feedback);
    
}
