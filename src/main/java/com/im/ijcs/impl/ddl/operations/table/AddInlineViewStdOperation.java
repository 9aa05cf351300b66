package com.im.ijcs.impl.ddl.operations.table;

import com.im.commons.db.ddl.tablesets.TableSetInfo;
import com.im.commons.progress.DFFeedback;
import com.im.ijcs.api.ddl.JChemTableManager;
import com.im.ijcs.api.ddl.dto.InvocationDescription;
import com.im.ijcs.api.ddl.dto.ModelChangeDescription;
import com.im.ijcs.impl.ddl.operations.AbstractTableMangerOperation;

import java.util.ArrayList;
import java.util.List;

import org.openide.util.NbBundle;

/**
 * Operation dealing with the addition of an inline view.
 * 
 */
public final class AddInlineViewStdOperation extends AbstractTableMangerOperation {
	/**
	 * Only tableName and primaryKeyColumnName are required; a null sql is passed on to the table
	 * manager unchecked.
	 */
	private String tableName;
	private String primaryKeyColumnName;
	private String sql;
	/**
	 * Stays null until executeImpl returns without error.
	 */
	private TableSetInfo createdTableSetInfo; //set during execution
	
	public AddInlineViewStdOperation(JChemTableManager tm) {
		super(tm);
	}
	
	/**
	 * Get the table name for the newly generated table.
	 * @return the name for the table to be created
	 */
	public String getTableName() {
		return tableName;
	}
	/**
	 * Set the table name for the newly generated table.
	 * @param tableName the name for the table to be created
	 */
	public void setTableName(String tableName) {
		this.tableName = tableName;
	}
	
	/**
	 * Get the primary key column name.
	 * @return the primary key
	 */
	public String getPrimaryKeyColumnName() {
		return primaryKeyColumnName;
	}
	/**
	 * Set the primary key column name.
	 * @param primaryKeyColumnName the primary key name
	 */
	public void setPrimaryKeyColumnName(String primaryKeyColumnName) {
		this.primaryKeyColumnName = primaryKeyColumnName;
	}
	/**
	 * Get the SQL that defines the inline view.
	 * @return the SQL.
	 */
	public String getSql() {
		return sql;
	}
	/**
	 * Set the SQL that defines the inline view.
	 * @param sql the SQL
	 */
	public void setSql(String sql) {
		this.sql = sql;
	}
	
	public TableSetInfo getCreatedTableSetInfo() {
		return createdTableSetInfo;
	}	
	
	protected List<ModelChangeDescription> executeImpl(InvocationDescription invDesc, DFFeedback feedback) {
		List<ModelChangeDescription> changes = new ArrayList<ModelChangeDescription>();
		//basic validation
		if (tableName == null ) {
			throw new IllegalArgumentException(NbBundle.getMessage(AddInlineViewStdOperation.class, "EXC_mustSpecifyTableName"));
		}
		if (primaryKeyColumnName == null) {
			throw new IllegalArgumentException(NbBundle.getMessage(AddInlineViewStdOperation.class, "EXC_mustSpecifyPKColumnName"));
		}
		// The schema name is passed as given, without changing its case.
		createdTableSetInfo = getTableManager().createInlineView(getSchemaName(), tableName, primaryKeyColumnName, sql,feedback);
		// The inline view is reported as a physical TABLE change under the parent, the same as an
		// ordinary created table.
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


	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("Add inline view operation ");
		builder.append("[");
		builder.append("tableName=").append(tableName);
		builder.append(", primaryKeyColumnName=").append(primaryKeyColumnName);
		// The full SQL text goes into the label.
		builder.append(", sql=").append(sql);
		builder.append("]");
		return builder.toString();
	}


	
	
}
