/*
 * Creates a JChem property table in the schema that getSchemaName returns. The table name and a
 * map of string properties are set before execution. executeImpl rejects a null name and has the
 * table manager create the table. It keeps the result for getCreatedTableSetInfo and returns it as
 * a single TABLE CREATE change under the parent id.
 */
package com.im.ijcs.impl.ddl.operations.table;

import com.im.commons.db.ddl.tablesets.JChemPropertyTableSetInfo;
import com.im.commons.progress.DFFeedback;
import com.im.ijcs.api.ddl.JChemTableManager;
import com.im.ijcs.api.ddl.dto.InvocationDescription;
import com.im.ijcs.api.ddl.dto.ModelChangeDescription;
import com.im.ijcs.impl.ddl.operations.AbstractTableMangerOperation;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.openide.util.NbBundle;

/**
 * Operation dealing with the addition of a JChem property table.
 * 
 */
public class AddTableJChemPropertyOperation extends AbstractTableMangerOperation {
	private String tableName;
	/**
	 * String key/value settings handed unchanged to the table manager at creation; they may be
	 * left null, since only the name is checked.
	 */
	private Map<String,String> properties;
	/**
	 * Null until executeImpl has created the table; after that it is also the payload of the
	 * returned change.
	 */
	private JChemPropertyTableSetInfo createdTableSetInfo; //set during execution

	/**
	 * Creates the operation for the given table manager.
	 */
	public AddTableJChemPropertyOperation(JChemTableManager tm) {
		super(tm);
	}
	
	public String getTableName() {
		return tableName;
	}
	
	public void setTableName(String tableName) {
		this.tableName = tableName;
	}

	
	public Map<String,String> getProperties() {
		return properties;
	}

	
	public void setProperties(Map<String,String> properties) {
		this.properties = properties;
	}
	
	public JChemPropertyTableSetInfo getCreatedTableSetInfo() {
		return createdTableSetInfo;
	}	

	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("Add JChem property table operation [table=")
			   .append(tableName)
		       .append("]");
		return builder.toString();
	}

	protected List<ModelChangeDescription> executeImpl(InvocationDescription invDesc, DFFeedback feedback) {

		List<ModelChangeDescription> changes = new ArrayList<ModelChangeDescription>();
		if (tableName == null) {
			throw new IllegalArgumentException(NbBundle.getMessage(AddTableJChemPropertyOperation.class, "EXC_mustSpecifyTableName"));
		}
		// The schema is passed exactly as getSchemaName returns it, not upper-cased as in
		// AddGenericTableOperation.
		createdTableSetInfo = getTableManager().createJChemPropertyTable(getSchemaName(), tableName, properties, feedback);

		// Reported with metadata type NONE, physical type TABLE and a null second id, the same as
		// the other table-creating operations here.
		ModelChangeDescription change = new ModelChangeDescription(this.getOperationId(), 
				                                                    ModelChangeDescription.ChangeType.CREATE, 
				                                                    ModelChangeDescription.MetaDataType.NONE, 
				                                                    ModelChangeDescription.PhysicalType.TABLE, 
				                                                    getParentId(), 
				                                                    null, 
				                                                    createdTableSetInfo);
		changes.add(change);
		return changes;
	}


	
	

}
