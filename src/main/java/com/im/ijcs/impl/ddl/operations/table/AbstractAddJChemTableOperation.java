/*
 * Base for operations that add a JChem table. It holds the creation parameters as bean properties,
 * and a subclass reads them when it calls the table manager. Nothing here validates the values:
 * checks such as the required table name happen in the subclass's executeImpl. The setters can be
 * called in any order before execution.
 */
package com.im.ijcs.impl.ddl.operations.table;

import com.im.ijcs.api.ddl.JChemTableManager;
import com.im.ijcs.impl.ddl.operations.AbstractTableMangerOperation;

public abstract class AbstractAddJChemTableOperation extends AbstractTableMangerOperation {
	
	public AbstractAddJChemTableOperation(JChemTableManager tm) {
		super(tm);
	}
	/**
	 * Name of the table to create; it stays null until set.
	 */
	private String tableName;
	/**
	 * The property table name and its schema are kept apart; AddTableJCBOperation joins them into
	 * one schema-qualified name when it creates the table.
	 */
	private String propertyTableName;
	private String propertyTableSchemaName;
	/**
	 * Table type code, 0 unless set, passed through unchanged to table creation.
	 */
	private int tableType = 0;
	/**
	 * These three integer sizing values default to 0 and are passed through unchanged to table
	 * creation.
	 */
	private int numberOfInts;
	private int numberOfOnes; 
	private int numberOfEdges;
	/**
	 * Absolute stereo is on by default, while both duplicate-checking flags start off.
	 */
	private boolean absoluteStereo = true;
	private boolean duplicateFiltering = false;
	private boolean tautomerDuplicateChecking = false;
	/**
	 * Standardizer configuration text, passed through as given; null if never set.
	 */
	private String standardizerConfig;
	
	
	public String getTableName() {
		return tableName;
	}
	public void setTableName(String tableName) {
		this.tableName = tableName;
	}
	public String getPropertyTableName() {
		return propertyTableName;
	}
	public void setPropertyTableSchemaName(String propTableSchemaName) {
		this.propertyTableSchemaName = propTableSchemaName;
	}
	public String getPropertyTableSchemaName() {
		return propertyTableSchemaName;
	}
	public void setPropertyTableName(String propertyTableName) {
		this.propertyTableName = propertyTableName;
	}
	public int getTableType() {
		return tableType;
	}
	public void setTableType(int tableType) {
		this.tableType = tableType;
	}
	public int getNumberOfInts() {
		return numberOfInts;
	}
	public void setNumberOfInts(int numberOfInts) {
		this.numberOfInts = numberOfInts;
	}
	public int getNumberOfOnes() {
		return numberOfOnes;
	}
	public void setNumberOfOnes(int numberOfOnes) {
		this.numberOfOnes = numberOfOnes;
	}
	public int getNumberOfEdges() {
		return numberOfEdges;
	}
	public void setNumberOfEdges(int numberOfEdges) {
		this.numberOfEdges = numberOfEdges;
	}
	public boolean isAbsoluteStereo() {
		return absoluteStereo;
	}
	public void setAbsoluteStereo(boolean absoluteStereo) {
		this.absoluteStereo = absoluteStereo;
	}
	/**
	 * AddTableJCBOperation does not pass this flag on when creating a table.
	 */
	public boolean isDuplicateFiltering() {
		return duplicateFiltering;
	}
	public void setDuplicateFiltering(boolean duplicateFiltering) {
		this.duplicateFiltering = duplicateFiltering;
	}
	public boolean isTautomerDuplicateChecking() {
		return tautomerDuplicateChecking;
	}
	public void setTautomerDuplicateChecking(boolean tautomerDuplicateChecking) {
		this.tautomerDuplicateChecking = tautomerDuplicateChecking;
	}
	public String getStandardizerConfig() {
		return standardizerConfig;
	}
	public void setStandardizerConfig(String standardizerConfig) {
		this.standardizerConfig = standardizerConfig;
	}
	public String toString() {
		// Only the table name appears here; AddTableJCBOperation overrides this to add the
		// property table name.
		return "Add table " + this.tableName;
	}
}
