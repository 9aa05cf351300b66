/*
 * Sets the standardizer of a JChem table set through the table manager and reports the table set
 * before and after as one UPDATE change. The operation must pass table and JChem validation and
 * address the main table of the set (tableIndex 0). The standardizer string is set beforehand and
 * passed on without a null check.
 */
package com.im.ijcs.impl.ddl.operations.table;

import com.im.commons.db.ddl.tablesets.AbstractJChemTableSetInfo;
import com.im.commons.db.ddl.tablesets.TableSetInfo;
import com.im.commons.progress.DFFeedback;
import com.im.ijcs.api.ddl.JChemTableManager;
import com.im.ijcs.api.ddl.dto.InvocationDescription;
import com.im.ijcs.api.ddl.dto.ModelChangeDescription;

import java.util.ArrayList;
import java.util.List;

import org.openide.util.NbBundle;

public class UpdateStandardizerOperation  extends AbstractTableOperation {

    /**
     * Passed to updateStandardizer as is; if never set, null is passed.
     */
    protected String standardizer;

    public UpdateStandardizerOperation(JChemTableManager tm) {
        super(tm);
    }

    public String getStandardizer() {
        return standardizer;
    }

    public void setStandardizer(String standardizer) {
        this.standardizer = standardizer;
    }


    @Override
    protected List<ModelChangeDescription> executeImpl(InvocationDescription invDesc,DFFeedback feedback) {
        List<ModelChangeDescription> changes = new ArrayList<>();
        validateTable();
        validateJChemTable();
        // Runs after both validations; any tableIndex other than 0 throws before the manager is
        // called.
        if (tableIndex != 0) {
            // only the main table of the table set can be updated
            throw new IllegalArgumentException(NbBundle.getMessage(UpdateStandardizerOperation.class, "EXC_renamingTableNotSupported"));
        }
        // The manager returns a new table set, which is reported as the new state while the held
        // tableSetInfo is reported as the old state.
        TableSetInfo newTsi = getTableManager().updateStandardizer((AbstractJChemTableSetInfo)getTableSetInfo(), standardizer,feedback);
        // This change is filed under getSchemaId() as its parent id.
        ModelChangeDescription change = new ModelChangeDescription(getOperationId(),
                ModelChangeDescription.ChangeType.UPDATE,
                ModelChangeDescription.MetaDataType.NONE,
                ModelChangeDescription.PhysicalType.TABLE,
                getSchemaId(), tableSetInfo, newTsi);
        changes.add(change);

        return changes;

    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("Update standardizer [")
                .append("table=").append(tableSetInfo == null ? "<undefined>" : tableSetInfo.getTableNames()[tableIndex])
                .append(" standardizer = ").append(standardizer)
                .append("]");
        return builder.toString();
    }
}
