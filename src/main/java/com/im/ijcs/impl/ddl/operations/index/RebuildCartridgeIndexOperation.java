/*
 * Rebuilds a cartridge index through the table manager, optionally recalculating it according to
 * the recalculate flag. The inherited index must be set before execution, otherwise a localized
 * IllegalArgumentException is thrown and the table manager is not called. Unlike dropping, a
 * rebuild reports no model change: executeImpl returns an empty list whenever it completes.
 */
package com.im.ijcs.impl.ddl.operations.index;

import com.im.commons.progress.DFFeedback;
import com.im.ijcs.api.ddl.JChemTableManager;
import com.im.ijcs.api.ddl.dto.InvocationDescription;
import com.im.ijcs.api.ddl.dto.ModelChangeDescription;

import java.util.ArrayList;
import java.util.List;

import org.openide.util.NbBundle;

public class RebuildCartridgeIndexOperation extends AbstractIndexOperation {

    /**
     * Defaults to false, so a rebuild keeps the current algorithm unless setRecalculate(true) is
     * called before execution.
     */
    private boolean recalculate = false;

    /**
     * @param tm The table manager this operation runs on top of.
     */
    public RebuildCartridgeIndexOperation(JChemTableManager tm) {
        super(tm);
    }

    /**
     * @return True if the index should be recalculated (upgraded) the most
     * recent algorithm, false if the algorithm should stay the same.
     */
    public boolean isRecalculate() {
        return recalculate;
    }

    public void setRecalculate(boolean recalculate) {
        this.recalculate = recalculate;
    }

    @Override
    protected List<ModelChangeDescription> executeImpl(InvocationDescription invDesc, DFFeedback feedback) {
        List<ModelChangeDescription> changes = new ArrayList<>();
        // The guard runs before the rebuild call, so a missing index never reaches the table
        // manager.
        if (index == null) {
            throw new IllegalArgumentException(NbBundle.getMessage(RebuildCartridgeIndexOperation.class,
                                                                   "EXC_mustSpecifyNameForIndex"));
        }
        // The flag is passed through unchanged; any exception from the rebuild propagates to the
        // caller.
        getTableManager().rebuildCartridgeIndex(index, recalculate, feedback);

        // An empty mutable list, because rebuilding alters no model item and there is nothing to
        // record.
        return changes;
    }

    @Override
    public String toString() {
        if (index == null) {
            return "Rebuild cartridge index operation <index undefined>";
        }

        StringBuilder builder = new StringBuilder();

        // The recalculate flag is included so log lines tell a plain rebuild from an upgrading
        // one.
        builder.append("Rebuild cartridge index operation [");
        builder.append("table=").append(index == null ? "<undefined>" : index.getTableName()).append(" index = ").
                append(index == null ? "<undefined>" : index.getIndexName()).append(" recalculate = ").
                append(recalculate);
        builder.append("]");
        return builder.toString();
    }
}
