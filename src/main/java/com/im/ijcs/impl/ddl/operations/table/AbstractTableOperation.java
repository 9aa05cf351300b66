/*
 * Base for operations that act on one table of an existing table set, chosen by tableSetInfo plus
 * tableIndex into its table names. Subclasses call validateTable to check both values, and
 * validateJChemTable when the set must be a JChem table set.
 */
package com.im.ijcs.impl.ddl.operations.table;

import com.im.commons.db.ddl.tablesets.AbstractJChemTableSetInfo;
import com.im.commons.db.ddl.tablesets.TableSetInfo;
import com.im.ijcs.api.ddl.JChemTableManager;
import com.im.ijcs.impl.ddl.operations.AbstractTableMangerOperation;

import org.openide.util.NbBundle;

public abstract class AbstractTableOperation extends AbstractTableMangerOperation {

	protected TableSetInfo tableSetInfo;
	protected int tableIndex;
	
	
	public AbstractTableOperation(JChemTableManager tm) {
		super(tm);
	}

	public int getTableIndex() {
		return tableIndex;
	}
	public TableSetInfo getTableSetInfo() {
		return tableSetInfo;
	}
	public void setTableIndex(int tableIndex) {
		this.tableIndex = tableIndex;
	}
	public void setTableSetInfo(TableSetInfo info) {
		this.tableSetInfo = info;
	}
	
	protected String getTableName() {
		if (tableSetInfo != null) {
			// Nothing checks bounds here, so an out-of-range index throws
			// ArrayIndexOutOfBoundsException; validateTable rejects such an index up front with a
			// clearer message.
			return tableSetInfo.getTableNames()[tableIndex].getTable();
		} 
		return null;
	}
	
	protected void validateTable() {
		if (tableSetInfo == null) {
			throw new IllegalArgumentException(NbBundle.getMessage(AbstractTableOperation.class, 
					"EXC_mustSpecifyTableSetInfo"));
		}
		// Valid indexes run from 0 to length-1. With three table names, an index of 3 or -1 is
		// rejected.
		if (tableIndex < 0 || tableIndex >= tableSetInfo.getTableNames().length) {
			throw new IllegalArgumentException(NbBundle.getMessage(AbstractTableOperation.class, 
					"EXC_mustSpecifyValidTableIndex"));
		} 
	}
	
	protected void validateJChemTable() {
		// instanceof is also false for null, so a missing table set fails here as well.
		if (!(tableSetInfo instanceof AbstractJChemTableSetInfo)) {
			throw new IllegalArgumentException(NbBundle.getMessage(AbstractTableOperation.class, 
					"EXC_notJChemTable"));
		} 
		
	}	
}
