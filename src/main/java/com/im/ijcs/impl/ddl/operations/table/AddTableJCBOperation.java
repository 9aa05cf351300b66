/*
 * Creates a JChem base table from the creation parameters held in AbstractAddJChemTableOperation.
 * executeImpl checks the table name. It joins the property table schema and name into one
 * qualified name with SchemaQualifiedName.schemaPlusTable. It then passes that name, the table
 * type, the three sizing values, the absolute stereo and tautomer flags and the standardizer
 * config to the table manager. The returned table set is reported as one TABLE CREATE change under
 * the parent id.
 */
package com.im.ijcs.impl.ddl.operations.table;

import com.im.commons.db.ddl.tablesets.AbstractJChemTableSetInfo;
import com.im.commons.db.util.SchemaQualifiedName;
import com.im.commons.progress.DFFeedback;
import com.im.ijcs.api.ddl.JChemTableManager;
import com.im.ijcs.api.ddl.dto.InvocationDescription;
import com.im.ijcs.api.ddl.dto.ModelChangeDescription;

import java.util.ArrayList;
import java.util.List;

import org.openide.util.NbBundle;

/**
 * Operation dealing with the addition of a new JChem base table.
 * 
 *
 */
public class AddTableJCBOperation extends AbstractAddJChemTableOperation {
	/**
	 * Creates the operation for the given table manager.
	 */
	public AddTableJCBOperation(JChemTableManager tm) {
		super(tm);
	}

	protected List<ModelChangeDescription> executeImpl(InvocationDescription invDesc, DFFeedback feedback) {
		List<ModelChangeDescription> changes = new ArrayList<ModelChangeDescription>();
		// Only the table name is required; the property table, sizes and flags are used as set or
		// as their defaults.
		if (getTableName() == null) {
			throw new IllegalArgumentException(NbBundle.getMessage(AddTableJCBOperation.class, "EXC_mustSpecifyTableName"));
		}
		// The schema name is used as given.
		//create the jcb table
		AbstractJChemTableSetInfo tDesc = getTableManager().createJChemBaseTable(getSchemaName(), 
				                                                          getTableName(), 
				                                                          SchemaQualifiedName.schemaPlusTable(this.getPropertyTableSchemaName(), this.getPropertyTableName()),
				                                                          getTableType(), 
				                                                          getNumberOfInts(), 
				                                                          getNumberOfOnes(), 
				                                                          getNumberOfEdges(), 
				                                                          isAbsoluteStereo(), 
				                                                          isTautomerDuplicateChecking(),
				                                                          getStandardizerConfig(),
				                                                          feedback);
		
		// The second id is null and the created table set is the payload; unlike
		// AddGenericTableOperation, the result is not also kept in a field.
		ModelChangeDescription change = new ModelChangeDescription(this.getOperationId(), 
				                                                    ModelChangeDescription.ChangeType.CREATE, 
				                                                    ModelChangeDescription.MetaDataType.NONE, 
				                                                    ModelChangeDescription.PhysicalType.TABLE, 
				                                                    getParentId(), 
				                                                    null, 
				                                                    tDesc);
		changes.add(change);
		return changes;
	}

	
	/**
	 * Returns a String representation of the action.
	 * @return an informational summary. 
	 */
	public String toString() {
		StringBuilder builder = new StringBuilder();
		// The property table is shown by name only, without its schema, and the main table appears
		// as getTableName returns it.
		builder.append("Add table operation [main table=")
			   .append(getTableName()).append(" property table name=")
			   .append(getPropertyTableName())
		       .append("]");
		return builder.toString();
	}

}
