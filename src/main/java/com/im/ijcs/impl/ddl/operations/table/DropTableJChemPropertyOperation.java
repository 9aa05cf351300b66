/*
 * Drops a JChem property table named by the table set held in the inherited state, and records the
 * removal as a single DELETE change. The table set must be present and must be a
 * JChemPropertyTableSetInfo. Otherwise executeImpl throws IllegalArgumentException before anything
 * is dropped.
 */
package com.im.ijcs.impl.ddl.operations.table;

import com.im.commons.db.ddl.tablesets.JChemPropertyTableSetInfo;
import com.im.commons.progress.DFFeedback;
import com.im.ijcs.api.ddl.JChemTableManager;
import com.im.ijcs.api.ddl.dto.InvocationDescription;
import com.im.ijcs.api.ddl.dto.ModelChangeDescription;

import java.util.ArrayList;
import java.util.List;

import org.openide.util.NbBundle;

public class DropTableJChemPropertyOperation extends AbstractTableOperation {

    public DropTableJChemPropertyOperation(JChemTableManager tm) {
        super(tm);
    }

    @Override
    protected List<ModelChangeDescription> executeImpl(InvocationDescription invDesc, DFFeedback feedback) {
        List<ModelChangeDescription> changes = new ArrayList<>();
        if (getTableSetInfo() == null) {
            throw new IllegalArgumentException(NbBundle.getMessage(DropTableJChemPropertyOperation.class, "EXC_mustSpecifyTableName"));
        }
        // Only property table sets reach dropJChemPropertyTable; any other kind of table set is
        // rejected instead of dropped.
        if(!(getTableSetInfo() instanceof JChemPropertyTableSetInfo)){
            throw new IllegalArgumentException(NbBundle.getMessage(DropTableJChemPropertyOperation.class, "EXC_notPropertyTable"));
        }
        // The drop is addressed by schema name and table name rather than by the table set object.
        getTableManager().dropJChemPropertyTable(getSchemaName(),getTableName(), feedback);
        // The dropped table set is the old state and null the new state, the mirror image of a
        // create change.
        ModelChangeDescription change = new ModelChangeDescription(getOperationId(),
                ModelChangeDescription.ChangeType.DELETE,
                ModelChangeDescription.MetaDataType.NONE,
                ModelChangeDescription.PhysicalType.TABLE,
                getParentId(), getTableSetInfo(), null);
        changes.add(change);
        return changes;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("Add JChem property table operation [")
                .append("table=").append(getTableName())
                .append("]");
        return builder.toString();
    }
}
