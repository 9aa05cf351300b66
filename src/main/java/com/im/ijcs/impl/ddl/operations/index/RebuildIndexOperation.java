/*
 * Rebuilds an ordinary index through the table manager, without the recalculation flag the
 * cartridge variant carries. It needs the inherited index to be set and otherwise fails with a
 * localized IllegalArgumentException; on success it returns an empty change list, since the
 * rebuild leaves the model unchanged.
 */
package com.im.ijcs.impl.ddl.operations.index;

import com.im.commons.progress.DFFeedback;
import com.im.ijcs.api.ddl.JChemTableManager;
import com.im.ijcs.api.ddl.dto.InvocationDescription;
import com.im.ijcs.api.ddl.dto.ModelChangeDescription;

import java.util.ArrayList;
import java.util.List;

import org.openide.util.NbBundle;

public class RebuildIndexOperation extends AbstractIndexOperation {

    /**
     * @param tm The table manager this operation runs on top of.
     */
    public RebuildIndexOperation(JChemTableManager tm) {
        super(tm);
    }

    @Override
    protected List<ModelChangeDescription> executeImpl(InvocationDescription invDesc, DFFeedback feedback) {
        List<ModelChangeDescription> changes = new ArrayList<>();
        if (index == null) {
            throw new IllegalArgumentException(NbBundle.getMessage(RebuildIndexOperation.class,
                                                                   "EXC_mustSpecifyNameForIndex"));
        }
        // Any exception from the rebuild propagates; nothing is recorded either way.
        getTableManager().rebuildIndex(index, feedback);

        return changes;
    }

    @Override
    public String toString() {
        // Returning early keeps toString usable on an operation whose index was never set.
        if (index == null) {
            return "Rebuild index operation <index undefined>";
        }

        StringBuilder builder = new StringBuilder();

        builder.append("Rebuild index operation [");
        builder.append("table=").append(index == null ? "<undefined>" : index.getTableName()).append(" index = ").
                append(index == null ? "<undefined>" : index.getIndexName());
        builder.append("]");
        return builder.toString();
    }

}
