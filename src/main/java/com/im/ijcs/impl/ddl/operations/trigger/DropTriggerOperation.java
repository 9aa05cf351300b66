/*
 * Drops one named trigger from the table this operation targets. executeImpl validates the table,
 * insists that setTriggerName has supplied a name, and then hands the drop to the table manager.
 * The returned change list is always empty.
 */
package com.im.ijcs.impl.ddl.operations.trigger;

import com.im.commons.progress.DFFeedback;
import com.im.ijcs.api.ddl.JChemTableManager;
import com.im.ijcs.api.ddl.dto.InvocationDescription;
import com.im.ijcs.api.ddl.dto.ModelChangeDescription;
import com.im.ijcs.impl.ddl.operations.table.AbstractTableOperation;

import java.util.ArrayList;
import java.util.List;

import org.openide.util.NbBundle;

/**
 * Operation for dropping triggers from database.
 *
 */
public class DropTriggerOperation extends AbstractTableOperation {

    /**
     * Name of the trigger to drop. It stays null until setTriggerName is called, and executeImpl
     * refuses to run with null.
     */
    private String triggerName;

    public DropTriggerOperation(JChemTableManager tm) {
        super(tm);
    }

    public String getTriggerName() {
        return triggerName;
    }

    /**
     * Sets the trigger name to drop.
     * This is a required property.
     *
     * @param name the name of the trigger
     */
    public void setTriggerName(String name) {
        this.triggerName = name;
    }

    @Override
    protected List<ModelChangeDescription> executeImpl(InvocationDescription invDesc, DFFeedback feedback) {
        List<ModelChangeDescription> changes = new ArrayList<>();

        // The table is validated before the trigger name is checked, so any table problem surfaces
        // first.
        validateTable();

        // Only null is rejected here; an empty string is passed on to dropTrigger unchanged.
        if (triggerName == null) {
            throw new IllegalArgumentException(NbBundle.getMessage(DropTriggerOperation.class,
                    "EXC_mustSpecifyTrigger"));
        }

        getTableManager().dropTrigger(tableSetInfo, triggerName, feedback);

        // No ModelChangeDescription is added, so callers see an empty list for a trigger drop.
        return changes;
    }

    @Override
    public String toString() {
        return "Drop trigger " + triggerName;
    }
}
