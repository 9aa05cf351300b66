/*
 * Changes the absolute stereo flag of a JChem table set through the table manager and reports an
 * UPDATE change carrying the table set before and after. The operation must pass the table and
 * JChem validations and target the main table of the set (tableIndex 0). The flag is set through
 * setAbsoluteStereo before execution.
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

public class UpdateAbsoluteStereoOperation extends AbstractTableOperation {

    /**
     * A primitive, so if the setter is never called the value is false and execution applies
     * false.
     */
    protected boolean absoluteStereo;

    public UpdateAbsoluteStereoOperation(JChemTableManager tm) {
        super(tm);
    }

    public boolean getAbsoluteStereo() {
        return absoluteStereo;
    }

    public void setAbsoluteStereo(boolean absoluteStereo) {
        this.absoluteStereo = absoluteStereo;
    }

    @Override
    protected List<ModelChangeDescription> executeImpl(InvocationDescription invDesc, DFFeedback feedback) {
        List<ModelChangeDescription> changes = new ArrayList<>();
        validateTable();
        validateJChemTable();
        // This check comes after both validations; for example, tableIndex 1 throws here without
        // the manager being called.
        if (tableIndex != 0) {
            // only the main table of the table set can be updated
            throw new IllegalArgumentException(NbBundle.getMessage(UpdateAbsoluteStereoOperation.class, "EXC_renamingTableNotSupported"));
        }
        // The held tableSetInfo remains the old state, and the table set returned by the manager
        // becomes the new state in the change below.
        TableSetInfo newTsi = getTableManager().updateAbsoluteStereo((AbstractJChemTableSetInfo)getTableSetInfo(), absoluteStereo,feedback);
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
        builder.append("Update absolute stereo [")
                .append("table=").append(tableSetInfo == null ? "<undefined>" : tableSetInfo.getTableNames()[tableIndex])
                .append(" value = ").append(absoluteStereo)
                .append("]");
        return builder.toString();
    }
}
