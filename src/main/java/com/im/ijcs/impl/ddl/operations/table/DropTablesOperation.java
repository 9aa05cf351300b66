/*
 * Drops the tables of the held table set in one call to the table manager and reports it as a
 * single DELETE change whose old state is that table set.
 */
package com.im.ijcs.impl.ddl.operations.table;

import com.im.commons.progress.DFFeedback;
import com.im.ijcs.api.ddl.JChemTableManager;
import com.im.ijcs.api.ddl.dto.InvocationDescription;
import com.im.ijcs.api.ddl.dto.ModelChangeDescription;

import java.util.ArrayList;
import java.util.List;

public class DropTablesOperation  extends AbstractTableOperation {

    public DropTablesOperation(JChemTableManager tm) {
        super(tm);
    }

    @Override
    protected List<ModelChangeDescription> executeImpl(InvocationDescription invDesc, DFFeedback feedback) {
        List<ModelChangeDescription> changes = new ArrayList<>();
        // Validation runs first, so dropTables is never reached with input that validateTable
        // rejects.
        validateTable();
        // The whole table set is handed to dropTables, not just the main table name.
        getTableManager().dropTables(tableSetInfo, feedback);
        ModelChangeDescription change = new ModelChangeDescription(getOperationId(),
                ModelChangeDescription.ChangeType.DELETE,
                ModelChangeDescription.MetaDataType.NONE,
                ModelChangeDescription.PhysicalType.TABLE,
                getParentId(), tableSetInfo, null);
        changes.add(change);
        return changes;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("Drop tables operation [")
                .append("main table=").append(tableSetInfo == null ? "<undefined>" : getTableName());
        builder.append("]");
        return builder.toString();
    }
}
