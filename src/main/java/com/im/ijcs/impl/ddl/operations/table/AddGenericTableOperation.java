/*
 * Creates a plain database table from a name, a list of native column types and a list of column
 * names, all set as bean properties before execution. executeImpl checks the name and upper-cases
 * the schema. It then asks the table manager to create the table, keeps the returned table set for
 * getCreatedTableSetInfo, and reports it as one TABLE CREATE change under the parent id.
 */
package com.im.ijcs.impl.ddl.operations.table;

import com.im.commons.db.ddl.DBDatabaseInfo;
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
 * Operation dealing with the addition of a normal table.
 * 
 */
public class AddGenericTableOperation extends AbstractTableMangerOperation {
	private String tableName;
	/**
	 * Column types, handed to the table manager together with columnNames as two separate lists.
	 */
	private List<DBDatabaseInfo.NativeType> columnDefs;
	private List<String> columnNames;
	/**
	 * Null until executeImpl succeeds; after that it is the same object carried by the returned
	 * CREATE change.
	 */
	private TableSetInfo createdTableSetInfo; //set during execution
	
	/**
	 * Creates the operation for the given table manager.
	 */
	public AddGenericTableOperation(JChemTableManager tm) {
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
	
	
	public List<DBDatabaseInfo.NativeType> getColumnDefs() {
		return columnDefs;
	}

	public void setColumnDefs(List<DBDatabaseInfo.NativeType> columnDefs) {
		this.columnDefs = columnDefs;
	}
	
	public void setColumnNames(
			List<String> columnNames) {
		this.columnNames = columnNames;
	}
	
	public List<String> getColumnNames() {
		return columnNames;
	}	
	
	public TableSetInfo getCreatedTableSetInfo() {
		return createdTableSetInfo;
	}
	
	protected List<ModelChangeDescription> executeImpl(InvocationDescription invDesc, DFFeedback feedback) {
		
		List<ModelChangeDescription> changes = new ArrayList<ModelChangeDescription>();
		// Only the table name is checked; the column lists reach the table manager as they are.
		if (tableName == null ) {
			throw new IllegalArgumentException(NbBundle.getMessage(AddGenericTableOperation.class, "EXC_mustSpecifyTableName"));
		}
		String schema = this.getSchemaName();
		// The schema is upper-cased before use, so "chem" becomes "CHEM"; a null schema stays null
		// and is passed on as null.
		if (schema != null) {
			schema = schema.toUpperCase();
		}
		TableSetInfo tDesc = getTableManager().createGenericTable(schema, 
				                                                   getTableName(), 
				                                                   getColumnDefs(),
				                                                   getColumnNames(),
				                                                   feedback);
		// Kept so callers can read the created table set after execution without unpacking the
		// returned change list.
		createdTableSetInfo = tDesc;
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


	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("Add table operation [main table=").append(tableName);
		// No separator comes before this text, and each element below is preceded by a comma, so
		// two types print as "native types=[,A,B]".
		builder.append("native types=[");
		for (DBDatabaseInfo.NativeType nativeType : columnDefs) {
			builder.append(",");
			builder.append(nativeType);
		}
		builder.append("] columnNames=[");
		// Column names print the same way, each with a leading comma, so two names give
		// "columnNames=[,x,y]".
		for (String colName : columnNames) {
			builder.append(",");
			builder.append(colName);
		}
		builder.append("]");
		return builder.toString();
	}


	
	
}
