/*
 * Drops a database sequence by name through the table manager, in the schema that getSchemaName
 * returns. The name must be set with setName before execution. Unlike the add operations, the drop
 * reports no model changes.
 */
package com.im.ijcs.impl.ddl.operations.sequence;

import com.im.commons.progress.DFFeedback;
import com.im.ijcs.api.ddl.JChemTableManager;
import com.im.ijcs.api.ddl.dto.InvocationDescription;
import com.im.ijcs.api.ddl.dto.ModelChangeDescription;
import com.im.ijcs.impl.ddl.operations.AbstractTableMangerOperation;

import java.util.ArrayList;
import java.util.List;

import org.openide.util.NbBundle;

public class DropSequenceOperation extends AbstractTableMangerOperation {

	public DropSequenceOperation(JChemTableManager tm) {
		super(tm);
	}

	protected List<ModelChangeDescription> executeImpl(InvocationDescription invDesc, DFFeedback feedback) {
		List<ModelChangeDescription> changes = new ArrayList<ModelChangeDescription>();
		// Only null is rejected, so an empty name is passed on to the table manager.
		if (this.name == null) {
			throw new IllegalArgumentException(NbBundle.getMessage(DropSequenceOperation.class, "EXC_mustSpecifySequence"));
		} 
		this.getTableManager().dropSequence(getSchemaName(), this.name, feedback);
		// The list is still empty here, so callers get no change descriptions for a drop.
		return changes;
	}

	
	/* Bean code for drop sequence name */
	private String name;

	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	
	public String toString() {
		return "Drop sequence " + this.name;
	}
}
