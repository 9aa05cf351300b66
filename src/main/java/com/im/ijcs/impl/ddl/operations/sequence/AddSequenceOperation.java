package com.im.ijcs.impl.ddl.operations.sequence;

import com.im.commons.db.ddl.DBSequenceInfo;
import com.im.commons.progress.DFFeedback;
import com.im.ijcs.api.ddl.JChemTableManager;
import com.im.ijcs.api.ddl.dto.InvocationDescription;
import com.im.ijcs.api.ddl.dto.ModelChangeDescription;
import com.im.ijcs.impl.ddl.operations.AbstractTableMangerOperation;

import java.util.ArrayList;
import java.util.List;

import org.openide.util.NbBundle;

/**
 * Operation dealing with the addition of a sequence.
 * 
 */
public class AddSequenceOperation extends AbstractTableMangerOperation {
	/**
	 * Creates the operation for the given table manager.
	 */
	public AddSequenceOperation(JChemTableManager tm) {
		super(tm);
	}
	private String sequenceName;
	/**
	 * Returns the name of the sequence.
	 * @return the name of the sequence
	 */
	public String getSequenceName() {
		return sequenceName;
	}
	/**
	 * Set the name of the sequence.
	 * @param sequenceName the sequence name
	 */
	public void setSequenceName(String sequenceName) {
		this.sequenceName = sequenceName;
	}
	
	
	/**
	 * Get the DBITemImplementation name.
	 * 
	 * @return the implementation that should be used.
	 */
	public String getImplType() {
		// Fixed value regardless of the sequence name or schema.
		return "OracleSequence";
	}
	
	protected List<ModelChangeDescription> executeImpl(InvocationDescription invDesc, DFFeedback feedback) {
		List<ModelChangeDescription> changes = new ArrayList<ModelChangeDescription>();
		// Null and empty names are both rejected before the table manager is called.
		if (sequenceName == null || sequenceName.length() == 0) {
			throw new IllegalArgumentException(NbBundle.getMessage(AddSequenceOperation.class, "EXC_mustSpecifySequence"));
		} 
		// The sequence is created in the operation's schema, and the returned info becomes the new
		// value of the change.
		DBSequenceInfo si = this.getTableManager().addSequence(getSchemaName(), sequenceName, feedback);
		// Only a physical SEQUENCE change is reported, with no metadata type and no parent.
		changes.add(new ModelChangeDescription(getOperationId(), 
				ModelChangeDescription.ChangeType.CREATE, 
				ModelChangeDescription.MetaDataType.NONE, 
				ModelChangeDescription.PhysicalType.SEQUENCE, 
				null, 
				null, 
				si));
		return changes;
	}

	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("Add sequence operation [seq name=").append(sequenceName);
		builder.append("]");
		return builder.toString();
	}
	
}
