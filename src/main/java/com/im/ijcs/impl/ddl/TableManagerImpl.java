/*
 * Runs table-level DDL for a TableManager on top of a DatabasePlatformX. Each change asks the
 * platform for dialect-specific SQL text and runs it through a JDBC template. Most changes then
 * read the affected column, index, constraint, foreign key or sequence back from database
 * metadata, so callers get a current info object. Table, index and table-set lookups come from a
 * DBItemsCache created with the platform's default schema name, and creating a table or view, or
 * renaming a table, adds the rebuilt TableSetInfo to that cache. The LazyLoader handed to the
 * platform's table-info builders is null until initLazyLoading runs, so that call belongs before
 * any build. Renames, table drops and statistics go through TableModificationSupport, which is
 * given this manager and the table set.
 */
package com.im.ijcs.impl.ddl;

import com.google.common.base.Preconditions;
import com.im.commons.db.DatabasePlatform;
import com.im.commons.db.DatabasePlatformX;
import com.im.commons.db.ddl.DBColInfo;
import com.im.commons.db.ddl.DBConstraintInfo;
import com.im.commons.db.ddl.DBDatabaseInfo;
import com.im.commons.db.ddl.DBForeignKeyInfo;
import com.im.commons.db.ddl.DBIndexInfo;
import com.im.commons.db.ddl.DBItemsCache;
import com.im.commons.db.ddl.DBSequenceInfo;
import com.im.commons.db.ddl.DBTableInfo;
import com.im.commons.db.ddl.DBTableInfoImpl;
import com.im.commons.db.ddl.LazyLoader;
import com.im.commons.db.ddl.tablesets.StandardTableSetInfo;
import com.im.commons.db.ddl.tablesets.TableSetInfo;
import com.im.commons.db.ddl.tablesets.TableSetInfoFactory;
import com.im.commons.db.dml.SQLElementFactory;
import com.im.commons.db.dml.SQLSelectStatement;
import com.im.commons.db.dml.TableDefinition;
import com.im.commons.db.util.SchemaQualifiedName;
import com.im.commons.progress.DFFeedback;
import com.im.ijcs.api.ddl.DDLService;
import com.im.ijcs.api.ddl.TableManager;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.ResultSetExtractor;
import org.springframework.jdbc.core.support.JdbcDaoSupport;

/**
 * Abstract base for platform-specific table managers; it owns the platform, the metadata cache and
 * the lazy loader, and every public operation is final, so subclasses cannot replace them.
 */
public abstract class TableManagerImpl extends JdbcDaoSupport implements TableManager {

	private static final Logger LOG = Logger.getLogger(TableManagerImpl.class.getName());

	/**
	 * Source of all dialect SQL, metadata readers and the DataSource used by the inherited JDBC
	 * template.
	 */
	private final DatabasePlatformX dbPlatform;
	/**
	 * Shared cache that answers getTableInfo, getTableSetInfo, index lookups and constraint names;
	 * only create, rename and view creation add entries here.
	 */
	private final DBItemsCache dbItemsCache;
	/**
	 * Passed to every platform buildTableInfo call; stays null until initLazyLoading is called.
	 */
	private LazyLoader lazyLoader;

	protected TableManagerImpl(DatabasePlatformX platform) {
		dbPlatform = platform;
		dbItemsCache = new DBItemsCache(platform.getDefaultSchemaName());
		// Giving JdbcDaoSupport the platform's DataSource makes getJdbcTemplate() run statements
		// against the same database the platform reads metadata from.
		this.setDataSource(dbPlatform.getDataSource());
	}

	/*============================================*/
	/* Support methods and objects. */
	/*============================================*/
	final public void initLazyLoading(DDLService ddlService) {
		// Replaces any earlier loader; table infos built before this call were given a null
		// loader.
		this.lazyLoader = new LazyLoaderImpl(ddlService);
	}

	final public DatabasePlatformX getDatabasePlatform() {
		return dbPlatform;
	}

	/**
	 * Counts rows of the first table in the set only, by generating a SELECT with a count(*)
	 * function through the platform's SQL element factory and reading the single Integer result.
	 */
	final int getRowCount(TableSetInfo desc) {
		DBTableInfo ti = desc.getTableInfos()[0];
		SQLElementFactory sqlf = new SQLElementFactory(getDatabasePlatform().getDBInfo());
		SQLSelectStatement stmt = sqlf.createSelectStatement();
		stmt.addSelectElement(sqlf.createSelectFunction(new TableDefinition(ti), "count(*)", null));
		String countSql = stmt.generateSql();
		return getJdbcTemplate().queryForObject(countSql, Integer.class);
	}

	/*============================================*/
	/* Manipulate columns */
	/*============================================*/
	@Override
	final public DBColInfo addColumn(TableSetInfo tsi, int tableIndex, String columnName, String colClass, String nativeType, String colDefinition, String colDefault, boolean isNotNull, DFFeedback feedback) {
		// Qualifies the table with its schema, runs the ADD COLUMN through the platform's DDL
		// executor without journaling, then re-reads the new column from the database so the
		// returned DBColInfo reflects what the database actually stored.
		DBTableInfo ti = tsi.getTableInfos()[tableIndex];
		String sql = getDatabasePlatform().sqlAddColumn(ti.schemaPlusTable(), columnName, colClass, nativeType, colDefinition, colDefault, isNotNull);
		dbPlatform.executeDDL(sql, /* journal = */ false);
		LOG.log(Level.INFO, "Added column {0} {1} to table {2}", new Object[]{columnName, colDefinition, ti.schemaPlusTable()});

		// rebuild the column info from the database and return it.
		return rebuildColumnInfo(tsi, tableIndex, columnName, feedback);
	}

	@Override
	final public void dropColumn(TableSetInfo desc, int tableIndex, String columnName, DFFeedback feedback) {
		// Uses the table-set's table name rather than schemaPlusTable, so whatever qualification
		// getTableNames carries is what reaches the DROP statement; nothing is re-read afterwards.
		String tableName = desc.getTableNames()[tableIndex].toString();
		String sql = getDatabasePlatform().sqlDropColumn(tableName, columnName);
		getJdbcTemplate().execute(sql);
		LOG.log(Level.INFO, "Dropped column {0}.{1}", new Object[]{tableName, columnName});
	}

	@Override
	final public DBColInfo updateColumnName(TableSetInfo tsi, int tableIndex, DBColInfo colInfo, String newName, DFFeedback feedback) {
		String oldName = colInfo.getColumnName();
		DBTableInfo ti = tsi.getTableInfos()[tableIndex];

		// The rename is delegated with the column's current definition; the column is then re-read
		// under newName, because the old name no longer exists in the database.
		TableModificationSupport.create(this, tsi).updateColumnName(tableIndex, oldName, newName, colInfo.getColumnDefinition(), feedback);

		// rebuild the column info from the database and return it.
		return rebuildColumnInfo(tsi, tableIndex, newName, feedback);
	}

	/**
	 * Older form that takes raw strings and returns nothing, so a caller needing the updated
	 * column must read it back itself.
	 */
	@Deprecated
	@Override
	final public void updateColumnDefinition(TableSetInfo desc, int tableIndex, String columnName, String columnDefinition, DFFeedback feedback) {
		LOG.log(Level.FINE, "Altering column definition {0} to {1}", new Object[]{columnName, columnDefinition});
		String tableName = desc.getTableNames()[tableIndex].toString();
		String sql = getDatabasePlatform().sqlAlterColumnSize(tableName, columnName, columnDefinition);
		getJdbcTemplate().execute(sql);
		LOG.log(Level.INFO, "Altered column definition for {0} to {1}", new Object[]{columnName, columnDefinition});

	}

	/**
	 * Same ALTER as the deprecated form but with a schema-qualified table and the name taken from
	 * colInfo; the column is re-read by that unchanged name.
	 */
	@Override
	final public DBColInfo updateColumnDefinition(TableSetInfo tsi, int tableIndex, DBColInfo colInfo, String columnDefinition, DFFeedback feedback) {
		DBTableInfo ti = tsi.getTableInfos()[tableIndex];
		String columnName = colInfo.getColumnName();
		LOG.log(Level.FINE, "Altering column definition {0} to {1}", new Object[]{columnName, columnDefinition});
		String sql = getDatabasePlatform().sqlAlterColumnSize(ti.schemaPlusTable(), columnName, columnDefinition);
		getJdbcTemplate().execute(sql);
		LOG.log(Level.INFO, "Altered column definition for {0} to {1}", new Object[]{columnName, columnDefinition});

		// rebuild the column info from the database and return it.
		return rebuildColumnInfo(tsi, tableIndex, columnName, feedback);
	}

	/**
	 * Older form in which the caller supplies native type, definition and default as SQL text; the
	 * platform needs all of them to restate the column while changing its nullability.
	 */
	@Deprecated
	@Override
	final public DBColInfo updateColumnRequired(TableSetInfo tsi, int tableIndex, String columnName, String nativeType, String columnDefinition,
		String defaultValue, boolean required, DFFeedback feedback) {
		DBTableInfo ti = tsi.getTableInfos()[tableIndex];
		String schemaPlusTable = ti.schemaPlusTable();
		LOG.log(Level.FINE, "Altering required for column {0}.{1} to {2}", new Object[]{schemaPlusTable, columnName, required});
		String sql = getDatabasePlatform().sqlAlterColumnRequired(schemaPlusTable, columnName, nativeType, columnDefinition, defaultValue, required);
		getJdbcTemplate().execute(sql);
		LOG.log(Level.INFO, "Altered required for column {0} to {1}", new Object[]{columnName, required});

		// rebuild the column info from the database and return it.
		return rebuildColumnInfo(tsi, tableIndex, columnName, feedback);
	}

	/**
	 * Derives the inputs for the required-flag ALTER from colInfo, so only the required flag
	 * changes and the type, definition and default are restated as they are.
	 */
	@Override
	final public DBColInfo updateColumnRequired(TableSetInfo tsi, int tableIndex, DBColInfo colInfo, boolean required, DFFeedback feedback) {
		DBTableInfo ti = tsi.getTableInfos()[tableIndex];
		String columnName = colInfo.getColumnName();
		String nativeType = colInfo.getNativeType().getNativeType();
		String columnDefinition = colInfo.getColumnDefinition();
		// A non-null default is turned into an SQL literal by the database's SQL writer for the
		// column type; a null default stays null and is passed to the platform as null.
		String defaultValue = colInfo.getDefaultValue() == null ? null
			: getDatabasePlatform().getDBInfo().getSQLWriter().writeValueToSQL(colInfo.getDefaultValue(), colInfo.getColumnType());

		String schemaPlusTable = ti.schemaPlusTable();
		LOG.log(Level.FINE, "Altering required for column {0}.{1} to {2}", new Object[]{schemaPlusTable, columnName, required});
		String sql = getDatabasePlatform().sqlAlterColumnRequired(schemaPlusTable, columnName, nativeType, columnDefinition, defaultValue, required);
		getJdbcTemplate().execute(sql);
		LOG.log(Level.INFO, "Altered required for column {0} to {1}", new Object[]{columnName, required});

		// rebuild the column info from the database and return it.
		return rebuildColumnInfo(tsi, tableIndex, columnName, feedback);
	}

	/**
	 * Older form that passes a SchemaQualifiedName object and a Java column class to the platform,
	 * and runs the DDL through executeDDL without journaling.
	 */
	@Deprecated
	@Override
	final public void updateColumnDefault(TableSetInfo desc, int tableIndex, String column, Class columnClass, String nativeType, String columnDefinition,
		String defaultValue, boolean required, DFFeedback feedback) {
		LOG.log(Level.FINE, "Altering default for column {0} to {1}", new Object[]{column, defaultValue});
		SchemaQualifiedName tableName = new SchemaQualifiedName(desc.getTableInfos()[tableIndex]);
		String sql = getDatabasePlatform().sqlAlterColumnDefault(tableName, column, columnClass, nativeType, columnDefinition, defaultValue, required);
		dbPlatform.executeDDL(sql, /* journal = */ false);
		LOG.log(Level.INFO, "Altered default for column {0} to {1}", new Object[]{column, defaultValue});
	}

	/**
	 * Keeps the column's current required flag, native type and definition from colInfo and
	 * changes only the default.
	 */
	@Override
	final public DBColInfo updateColumnDefault(TableSetInfo tsi, int tableIndex, DBColInfo colInfo, String defaultValue, DFFeedback feedback) {
		DBTableInfo ti = tsi.getTableInfos()[tableIndex];
		String column = colInfo.getColumnName();
		boolean required = colInfo.isRequired();
		String nativeType = colInfo.getNativeType().getNativeType();
		String columnDefinition = colInfo.getColumnDefinition();

		LOG.log(Level.FINE, "Altering default for column {0} to {1}", new Object[]{column, defaultValue});
		// defaultValue goes to the platform as given, without the SQL-writer conversion used in
		// updateColumnRequired.
		String sql = getDatabasePlatform().sqlAlterColumnDefault(ti.schemaPlusTable(), column, nativeType, columnDefinition, defaultValue, required);
		dbPlatform.executeDDL(sql, /* journal = */ false);
		LOG.log(Level.INFO, "Altered default for column {0} to {1}", new Object[]{column, defaultValue});

		// rebuild the column info from the database and return it.
		return rebuildColumnInfo(tsi, tableIndex, column, feedback);
	}

	/**
	 * Re-reads one column from the database using the schema and name of the table at tableIndex;
	 * this is how every column-changing method builds its return value.
	 */
	private DBColInfo rebuildColumnInfo(TableSetInfo tsi, int tableIndex, String column, DFFeedback feedback) {
		DBTableInfo ti = tsi.getTableInfos()[tableIndex];
		return buildColumnInfo(ti.getSchema(), ti.getName(), column, feedback);
	}
	
	DBColInfo buildColumnInfo(String dbSchemaName, String table, String column, DFFeedback feedback) {
		// Defaults to the fallback search described below.
		return buildColumnInfo(dbSchemaName, table, column, true, feedback);
	}
	
	/**
	 * First asks the platform for the single column. When that yields null and caseSensitive is
	 * true, the whole table is built and searched with getColumn; a hit is returned and logged.
	 * When caseSensitive is false, a null lookup is returned as null directly.
	 */
	DBColInfo buildColumnInfo(String dbSchemaName, String table, String column, boolean caseSensitive, DFFeedback feedback) {
		DBColInfo col = getDatabasePlatform().buildColumnInfoForColumn(dbSchemaName, table, column);
		if (col == null && caseSensitive) {
			// do another check to see if the target column exists with a case mismatch. IF SO. Log this. This means
			// that there is some opportunity for us to play nice and adjust.
			DBTableInfo ti = getDatabasePlatform().buildTableInfo(dbSchemaName, table, lazyLoader, feedback);
			col = ti.getColumn(column);
			if (col != null) {
				// Logging a new Throwable records the caller's stack trace alongside the requested
				// and actual schema, table and column names.
				LOG.log(Level.INFO, null, new Throwable("Column not correctly specified. Retrieval is case sensitive. Requested: '"
					+ dbSchemaName + "'.'" + table + "'.'" + column
					+ "', but got: '" + ti.getSchema() + "'.'" + ti.getName() + "'.'" + col.getColumnName() + "'"));
			}
		}
		return col;
	}

	/**
	 * This updates the name for a standard column.
	 *
	 * @param desc The standard table set
	 * @param tableIndex The index of the table
	 * @param oldColumnName The column being changed
	 * @param newColumnName The name that it is being changed to
	 * @param definition The definition of the column
	 */
	@Override
	final public void updateColumnNameForStandardColumn(TableSetInfo desc, int tableIndex, String oldColumnName, String newColumnName, String definition, DFFeedback feedback) {
		LOG.log(Level.FINE, "Altering column name from {0} to {1}", new Object[]{oldColumnName, newColumnName});

		// The table name comes from the table set's names array, not schemaPlusTable.
		String sql = getDatabasePlatform().sqlAlterColumnName(desc.getTableNames()[tableIndex].toString(), oldColumnName, newColumnName, definition);
		// Fails with a NullPointerException carrying this message when the platform returns no
		// rename SQL, before anything is executed.
		Preconditions.checkNotNull(sql, "AlterColumnName SQL template is null");
		getJdbcTemplate().execute(sql);
		LOG.log(Level.INFO, "Altered column name from {0} to {1}", new Object[]{oldColumnName, newColumnName});

	}

	@Override
	final public TableSetInfo updateTableName(TableSetInfo tInfo, String newName, DFFeedback feedback) {
		// The cast is needed to reach alterTableName and buildTableSetInfo; it throws
		// ClassCastException if create returns some other implementation.
		AbstractTableModification mod = (AbstractTableModification) TableModificationSupport.create(this, tInfo);
		mod.alterTableName(newName, feedback);

		// redefined TableSetInfo to newName and update the cache.
		TableSetInfo nue = mod.buildTableSetInfo(tInfo.getTableInfos()[0].getSchema(), newName, feedback);
		dbItemsCache.addTableSetInfo(nue);
		return nue;
	}

	/*============================================*/
	/* Manipulate indices. */
	/*============================================*/
	@Override
	final public DBIndexInfo addIndex(String schemaPlusIndexName, String indexType, String schemaPlusTableName, List<String> columns, List<Boolean> order, DFFeedback feedback) {
		// The array starts all false, so when order is shorter than columns the trailing columns
		// stay false; an order longer than columns overruns the array.
		boolean[] asc = new boolean[columns.size()];
		if (order != null) {
			int i = 0;
			for (Boolean b : order) {
				// asc is boolean. order is Boolean. b could be null and needs to be 'true' here.
				if (b == null) {
					// Example: columns [A, B] with order [false, null] gives asc [false, true].
					asc[i] = true;
				} else {
					asc[i] = b;
				}
				++i;
			}
		} else {
			// No order list at all means every column is ascending.
			Arrays.fill(asc, true);
		}
		String sql = getDatabasePlatform().sqlAddIndex(schemaPlusIndexName, indexType, schemaPlusTableName, columns.toArray(new String[columns.size()]), asc);
		getDatabasePlatform().getJdbcTemplate().execute(sql);

		// After the index is created, all indexes of the table are re-read and the new one is
		// picked by a case-insensitive match on its schema-qualified name; null is returned, and
		// logged, when none matches.
		String[] parts = SchemaQualifiedName.splitSchemaFromTable(schemaPlusTableName);
		List<DBIndexInfo> iInfos = getDatabasePlatform().buildIndexInfoForTable(parts[0], parts[1], false);
		DBIndexInfo nue = null;
		for (DBIndexInfo ii : iInfos) {
			if (schemaPlusIndexName.equalsIgnoreCase(ii.getSchemaPlusIndex())) {
				nue = ii;
				break;
			}
		}
		if (nue == null) {
			LOG.log(Level.INFO, "IndexInfo not found for {0}", schemaPlusIndexName);
		}
		return nue;
	}	
	@Override
	final public DBConstraintInfo addUniqueConstraint(String dbSchemaName, String table, String constraintName, List<String> columns, DFFeedback feedback) {
		LOG.log(Level.INFO, "Adding unique constraint {0} for table {1}", new Object[]{constraintName, table});
		
		// The constraint name is upper-cased only in the SQL; the later lookup compares
		// case-insensitively, so the original spelling still finds it.
		String sql = getDatabasePlatform().sqlAddUniqueConstraint(constraintName.toUpperCase(), SchemaQualifiedName.schemaPlusTable(dbSchemaName, table), columns.toArray(new String[columns.size()]));
		getDatabasePlatform().getJdbcTemplate().execute(sql);

		// rebuild the constraint info
		DBTableInfo ti = getTableInfoFull(dbSchemaName, table);
		List<DBConstraintInfo> allConstraints = getDatabasePlatform().buildConstraintInfosForTable(dbSchemaName, table, ti.getColumns(), false);
		DBConstraintInfo uqi = null;
		for (DBConstraintInfo test : allConstraints) {
			if (constraintName.equalsIgnoreCase(test.getConstraintName())) {
				uqi = test;
				break;
			}
		}
		// Null when no constraint with that name is found; unlike addIndex, nothing is logged.
		return uqi;
	}

	@Override
	final public void dropUniqueConstraint(String dbSchemaName, String table, DBConstraintInfo constraint, DFFeedback feedback) {
		String constraintName = constraint.getConstraintName();
		String[] colNames = constraint.getColumns();

		LOG.log(Level.INFO, "Dropping unique constraint {0} for table {1}", new Object[]{constraintName, table});
		// The platform receives the constraint's columns as well as its name.
		String sql = getDatabasePlatform().sqlDropUniqueConstraint(SchemaQualifiedName.schemaPlusTable(dbSchemaName, table), constraintName, colNames);
		getDatabasePlatform().getJdbcTemplate().execute(sql);
	}

	@Override
	final public List<DBIndexInfo> getIndexInfos(String dbSchemaName, String tableName) {
		// For a single table the cached info is used, and an uncached table yields null rather
		// than an empty list.
		if (tableName != null) {
			DBTableInfo ti = dbItemsCache.getTableInfo(dbSchemaName, tableName);
			if (ti == null) {
				return null;
			}
			return ti.getIndexInfo();
		} else {
			// collect all index infos for all tables
			List<DBIndexInfo> result = new ArrayList<DBIndexInfo>();
			// With no table name, table names are read from the database and each is looked up in
			// the cache; tables missing from the cache are skipped, so the result can be partial
			// or empty.
			for (String tn : getTableNames(dbSchemaName)) {
				DBTableInfo ti = dbItemsCache.getTableInfo(dbSchemaName, tn);
				if (ti != null) {
					result.addAll(ti.getIndexInfo());
				}
			}
			return result;
		}
	}

	@Override
	final public DBIndexInfo getIndexInfo(String dbSchemaName, String indexName) {
		// Scans every table's indexes in the schema and matches on the bare index name, ignoring
		// case; the first match wins.
		List<DBIndexInfo> allInfos = getIndexInfos(dbSchemaName, null);
		for (DBIndexInfo info : allInfos) {
			if (info.getIndexName().equalsIgnoreCase(indexName)) {
				return info;
			}
		}
		return null;
	}
	
	@Override
	final public void dropIndex(DBIndexInfo index, DFFeedback feedback) {

		// get the table and columns for the index
		DBTableInfo ti = dbItemsCache.getTableInfo(index.getTableSchema(), index.getTableName());

		// build list of column names.
		String[] colnames = new String[index.getColumns().length];
		for (int i = 0; i < colnames.length; ++i) {
			colnames[i] = index.getColumns()[i].getColumnName();
		}

		// is this index attached to some unique constraint or primary constraint? if so, we must drop the constraint which should implicitly drop the index.
		DBConstraintInfo uqi = ti.findUniqueConstraintNameForColumns(colnames);
		String schemaPlusTable = SchemaQualifiedName.schemaPlusTable(index.getSchemaName(), index.getTableName());
		String schemaPlusIndex = SchemaQualifiedName.schemaPlusTable(index.getSchemaName(), index.getIndexName());
				
		String sql;
		if (uqi != null) {
			String cn = uqi.getConstraintName();

			// A constraint whose name equals the literal "?PK" is dropped with the
			// primary-constraint SQL; any other name uses the unique-constraint SQL.
			if ("?PK".equals(cn)) {
				sql = getDatabasePlatform().sqlDropPrimaryConstraint(schemaPlusTable, cn, colnames);
			} else {
				sql = getDatabasePlatform().sqlDropUniqueConstraint(schemaPlusTable, cn, colnames);
			}
		} else {
			sql = getDatabasePlatform().sqlDropIndex(schemaPlusTable, schemaPlusIndex);
		}
		getDatabasePlatform().getJdbcTemplate().execute(sql);
	}


	@Override
	final public void rebuildIndex(DBIndexInfo index, DFFeedback feedback) {
		// Both table and index are qualified with the index's schema through the same
		// schema-plus-name helper.
		String schemaPlusTable = SchemaQualifiedName.schemaPlusTable(index.getSchemaName(), index.getTableName());
		String schemaPlusIndex = SchemaQualifiedName.schemaPlusTable(index.getSchemaName(), index.getIndexName());

		String sql = getDatabasePlatform().sqlRebuildIndex(schemaPlusTable, schemaPlusIndex);
		getDatabasePlatform().getJdbcTemplate().execute(sql);
	
	}

	@Override
	final public SchemaQualifiedName[] getConstraintNames() {
		// Served from the cache, not read from the database.
		return dbItemsCache.getConstraintNames();
	}

	/*============================================*/
	/* Constraint and index functions for Foreign keys */
	/*============================================*/
	@Override
	final public DBForeignKeyInfo addForeignKey(String fkName, String parentSchema, String parentTable, String dependentSchema, String dependentTable, String[] parentCols, String[] dependentCols, String onDeleteRule, String onUpdateRule) {
		DatabasePlatform platform = getDatabasePlatform();
		String parentTablePlusSchema = SchemaQualifiedName.schemaPlusTable(parentSchema, parentTable);
		String dependentTablePlusSchema = SchemaQualifiedName.schemaPlusTable(dependentSchema, dependentTable);
		// The platform receives both tables schema-qualified, the column lists in matching order,
		// and the delete and update rules.
		String sql = platform.sqlAddForeignKey(fkName, parentTablePlusSchema, dependentTablePlusSchema, parentCols, dependentCols, onDeleteRule, onUpdateRule);
		platform.getJdbcTemplate().execute(sql);
		
		// Foreign keys are re-read from the dependent table and matched by name ignoring case;
		// null is returned, and logged, if the new key is not found.
		List<DBForeignKeyInfo> fkis = platform.buildExportedForeignKeyInfoForTable(dependentSchema, dependentTable, false);
		DBForeignKeyInfo nue = null;
		for (DBForeignKeyInfo fki : fkis) {
			if (fkName.equalsIgnoreCase(fki.getFkName())) {
				nue = fki;
				break;
			}
		}
		if (nue == null) {
			LOG.log(Level.INFO, "DBForeignKeyInfo not found for {0}", fkName);
		}
		return nue;
	}

	/*============================================*/
	/* Constraint functions for sequences. */
	/*============================================*/
	@Override
	final public DBSequenceInfo addSequence(String dbSchemaName, String seqName, DFFeedback feedback) {
		// The upper-cased name is used both to create the sequence and to read it back, so the
		// lookup matches the created object.
		String seqUC = seqName.toUpperCase();
		String sql = getDatabasePlatform().sqlCreateSequence(SchemaQualifiedName.schemaPlusTable(dbSchemaName, seqUC));
		getDatabasePlatform().getJdbcTemplate().execute(sql);
		
		return getDatabasePlatform().buildSequenceInfo(dbSchemaName, seqUC);
	}

	@Override
	final public void dropSequence(String dbSchemaName, String seqName, DFFeedback feedback) {
		// Unlike addSequence, the name is used as given, with no upper-casing.
		String schemaPlusSequence = SchemaQualifiedName.schemaPlusTable(dbSchemaName, seqName);
		String sql = getDatabasePlatform().sqlDropSequence(schemaPlusSequence);
		getJdbcTemplate().execute(sql);
	}

	final public void dropTrigger(TableSetInfo desc, String triggerName, DFFeedback feedback) {
		// Raw SQL built here rather than by the platform; the trigger name is appended
		// unqualified.
		String sql = "DROP TRIGGER " + triggerName;
		LOG.log(Level.FINE, "Dropping trigger {0}", triggerName);
		try {
			getJdbcTemplate().execute(sql);
		} catch (DataAccessException e) {
			// A failed drop is only logged at FINE, so a missing or unsupported trigger does not
			// fail the caller.
			LOG.log(Level.FINE, "Trigger not found or not supported {0}", triggerName);
		}
	}

	@Override
	final public String generateTableStatistics(TableSetInfo desc) {
		return TableModificationSupport.create(this, desc).generateTableStatistics();
	}

	/*============================================================*/
	/* TableManager methods. */
	/*============================================================*/
	@Override
	final public String[] getTableNames(String dbSchemaName) {
		return getDatabasePlatform().getTableNames(dbSchemaName);
	}

	@Override
	final public String[] getViewNames(String dbSchemaName) {
		return getDatabasePlatform().getViewNames(dbSchemaName);
	}

	@Override
	final public boolean tableExists(String dbSchemaName, String table) {
	
		// Matches tables first, then views, ignoring case; for example "orders" matches "ORDERS".
		String[] tables = getTableNames(dbSchemaName);
		for(String name : tables) {
			if(table.equalsIgnoreCase(name)) {
				return true;
			}
		}
		String[] views = getViewNames(dbSchemaName);
		for (String name : views) {
			if (table.equalsIgnoreCase(name)) {
				return true;
			}
		}
		return false;
	}

	@Override
	final public DBTableInfo getTableInfo(String dbSchemaName, String tableName) {
		// Both this and getTableInfoFull return the cached entry, which may be null.
		return dbItemsCache.getTableInfo(dbSchemaName, tableName);
	}

	@Override
	final public DBTableInfo getTableInfoFull(String dbSchemaName, String tableName) {
		return dbItemsCache.getTableInfo(dbSchemaName, tableName);
	}

	@Override
	final public DBTableInfo getTableInfoIgnoreCache(String dbSchemaName, String tableName, DFFeedback feedback) {
		// Builds a full table info straight from the database; the result is not stored in the
		// cache.
		return dbPlatform.buildTableInfoFull(dbSchemaName, tableName, lazyLoader, feedback);
	}

	final public DBItemsCache getDBItemsCache() {
		return dbItemsCache;
	}

	private TableSetInfo getTableSetInfo(String schemaPlusTable, String entityType) {
		// Looks the set up only by its schema-plus-table key.
		return dbItemsCache.getTableSetInfo(schemaPlusTable);
	}

	@Override
	final public TableSetInfo getTableSetInfo(String dbSchemaName, String tableName, String entityType) {
		String schemaPlusTable = SchemaQualifiedName.schemaPlusTable(dbSchemaName, tableName);
		return getTableSetInfo(schemaPlusTable, entityType);
	}

	/**
	 * Return the same as getTableSetInfo: the cached TableSetInfo for the given table.
	 *
	 * @param dbSchemaName The schema name.
	 * @param tableName The table name.
	 * @param entityType The entity type of each table.
	 * @return The cached TableSetInfo
	 */
	@Override
	final public TableSetInfo getTableSetInfoFull(String dbSchemaName, String tableName, String entityType) {
		String schemaPlusTable = SchemaQualifiedName.schemaPlusTable(dbSchemaName, tableName);
		return getTableSetInfo(schemaPlusTable, entityType);
	}

	/* DESCRIPTION MANIPULATION */
	@Override
	final public TableSetInfo createStandardTable(String dbSchemaName, String tableName, String idColumnName, String extraCols, DFFeedback feedback) {
		// Only the schema's case is adjusted to the database's convention; the table name is used
		// as given. The created table is read back and cached.
		String schemaWithProperCase = convertNameToCase(dbSchemaName);
		String schemaPlusTable = SchemaQualifiedName.schemaPlusTable(schemaWithProperCase, tableName);
		String tableCreateSql = getDatabasePlatform().sqlCreateTable(schemaPlusTable, idColumnName, extraCols);
		getJdbcTemplate().execute(tableCreateSql);
		DBTableInfo ti = getDatabasePlatform().buildTableInfo(schemaWithProperCase, tableName, lazyLoader, feedback);
		StandardTableSetInfo desc = buildTableSetInfoForStandardTable(ti);
		dbItemsCache.addTableSetInfo(desc);
		return desc;
	}

	@Override
	final public TableSetInfo createGenericTable(String dbSchemaName, String tableName, List<DBDatabaseInfo.NativeType> columnDefs, List<String> columnNames, DFFeedback feedback) {
		String schemaWithProperCase = convertNameToCase(dbSchemaName);
		// Same flow as createStandardTable, but the columns come from the native-type and name
		// lists.
		String sql = getDatabasePlatform().sqlCreateTable(SchemaQualifiedName.schemaPlusTable(schemaWithProperCase, tableName), columnDefs, columnNames);
		getJdbcTemplate().execute(sql);
		DBTableInfo tableInfo = getDatabasePlatform().buildTableInfo(schemaWithProperCase, tableName, lazyLoader, feedback);
		StandardTableSetInfo desc = buildTableSetInfoForStandardTable(tableInfo);
		dbItemsCache.addTableSetInfo(desc);
		return desc;
	}

	/**
	 * Upper-casing wins if the database info reports both conversions; for example, "sales"
	 * becomes "SALES" on an upper-casing database. Null passes through.
	 */
	private String convertNameToCase(String name) {
		if (name == null) {
			return null;
		}
		if (dbPlatform.getDBInfo().convertNamesToUpperCase()) {
			return name.toUpperCase();
		}
		if (dbPlatform.getDBInfo().convertNamesToLowerCase()) {
			return name.toLowerCase();
		}
		return name;
	}

	final StandardTableSetInfo buildTableSetInfoForStandardTable(String dbSchemaName, String tableName, DFFeedback feedback) {
		// Reads the table from the database before wrapping it as a standard table set.
		DBTableInfo ti = getDatabasePlatform().buildTableInfo(dbSchemaName, tableName, lazyLoader, feedback);
		return TableSetInfoFactory.createStandardTableSetInfo(ti);
	}
	
	final StandardTableSetInfo buildTableSetInfoForStandardTable(final DBTableInfo table) {
		return TableSetInfoFactory.createStandardTableSetInfo(table);
	}

	@Override
	final public void dropTables(TableSetInfo desc, DFFeedback feedback) {
		// Dropping the whole table set is delegated to TableModificationSupport.
		TableModificationSupport.create(this, desc).dropTableSet(feedback);
	}

	@Override
	final public void dropStandardTable(String tableName, DFFeedback feedback) {
		LOG.log(Level.FINE, "Dropping artifacts for table {0}", tableName);
		// The table name goes to the platform as given.
		String sql = getDatabasePlatform().sqlDropTable(tableName);
		getJdbcTemplate().execute(sql);
		LOG.log(Level.INFO, "Dropped table {0}", tableName);
	}

	@Override
	final public TableSetInfo createView(String dbSchemaName, String viewName, String viewDefSQL, DFFeedback feedback) {
		LOG.log(Level.FINE, "Creating view {0}", viewName);
		// The view name is passed unqualified to the CREATE, but the view is read back under
		// dbSchemaName and cached.
		String sql = getDatabasePlatform().sqlCreateView(viewName, viewDefSQL);
		getJdbcTemplate().execute(sql);
		LOG.log(Level.INFO, "Created view {0}", viewName);
		
		DBTableInfo tableInfo = getDatabasePlatform().buildTableInfo(dbSchemaName, viewName, lazyLoader, feedback);
		StandardTableSetInfo desc = buildTableSetInfoForStandardTable(tableInfo);
		dbItemsCache.addTableSetInfo(desc);
		return desc;
	}

	final void dropView(String viewName, DFFeedback feedback) {
		LOG.log(Level.FINE, "Dropping artifacts for view {0}", viewName);
		// The view name is passed to the platform as given.
		String sql = getDatabasePlatform().sqlDropView(viewName);
		getJdbcTemplate().execute(sql);
		LOG.log(Level.INFO, "Dropped view {0}", viewName);
	}

	@Override
	final public TableSetInfo createInlineView(String dbSchemaName, final String viewName, String primaryKeyColumnName, String sql, DFFeedback feedback) {
		final DBDatabaseInfo dbInfo = getDatabasePlatform().getDBInfo();
		List<DBColInfo> columnInfos;
		try {
			// Wrapping the query with "where 1 = 0" returns no rows, so only result-set metadata
			// is read to learn the view's columns. For example, "select a, b as c from x" yields
			// columns a and c.
			columnInfos = getJdbcTemplate().query("select * from (" + sql + ") T where 1 = 0", new ResultSetExtractor<List<DBColInfo>>() {
				@Override
				public List<DBColInfo> extractData(ResultSet rs) throws SQLException {
					List<DBColInfo> columnInfos = new LinkedList<DBColInfo>();
					ResultSetMetaData md = rs.getMetaData();
					for (int i = 1; i <= md.getColumnCount(); ++i) {
						// JDBC metadata columns are 1-based. The label is used, so aliases become
						// the column names.
						DBColInfo ci = processColumn(dbInfo, md.getColumnLabel(i), md.getColumnType(i), md.getColumnTypeName(i), md.getPrecision(i), md.getScale(i), null, md.isNullable(i));
						columnInfos.add(ci);
					}
					return columnInfos;
				}
			});
		} catch (DataAccessException dae) {
			// For the edge case where the sql is just wrong (or temporarily wrong).
			LOG.log(Level.INFO, null, dae);
			// A query that fails still yields an inline view, just with no columns.
			columnInfos = Collections.emptyList();
		}

		// The inline view keeps the given SQL and a single primary-key column name; unlike
		// createView, the result is not added to the cache.
		DBTableInfo ti = DBTableInfoImpl.create(getDatabasePlatform(), dbSchemaName, viewName, DBTableInfo.Type.INLINE_VIEW, columnInfos, Collections.singletonList(primaryKeyColumnName), sql);
		return buildTableSetInfoForStandardTable(ti);
	}

	/**
	 * Builds the column info for one column of an inline view from JDBC result set metadata, without using the lazy loader.
	 *
	 * @param dbInfo
	 * @param columnName
	 * @param jdbcType
	 * @param dataTypeName
	 * @param size
	 * @param scale
	 * @param def
	 * @param nullable
	 * @return
	 */
	static private DBColInfo processColumn(final DBDatabaseInfo dbInfo, final String columnName, final int jdbcType, String dataTypeName, Integer size, Integer scale, String def, int nullable) {
		LOG.log(Level.FINE, "columnName = {0}, jdbcType = {1}, dataTypeName = {2}, size = {3}, scale = {4}, def = {5}, nullable = {6}",
			new Object[]{columnName, jdbcType, dataTypeName, size, scale, def, nullable});

		/*
		 * This little bit of extra code is needed for Oracle. Oracle native type of NUMBER is not good enough for JDBC to properly determine the scale of the number. JDBC will give us a
		 * scale of -127. So this needs to actually be read as 'FLOAT'.
		 */
		String realNativeType = dbInfo.fixNativeType(dataTypeName);
		// Example: NUMBER with size 10 and scale -127 becomes FLOAT with no scale. With size 0,
		// the type stays NUMBER and keeps scale -127.
		if ("NUMBER".equalsIgnoreCase(realNativeType) && ((size == null) || (size != 0)) && (scale != null) && (scale == -127)) {
			realNativeType = "FLOAT";
			scale = null;
		}

		DBDatabaseInfo.NativeType nt;
		// The nativeType overload depends on what is known: no size means type only, a size
		// without a scale passes the size, and otherwise both are passed.
		if (size == null) {
			nt = dbInfo.nativeType(jdbcType, realNativeType);
		} else if (scale == null) {
			nt = dbInfo.nativeType(jdbcType, realNativeType, size);
		} else {
			nt = dbInfo.nativeType(jdbcType, realNativeType, size, scale);
		}
		def = dbInfo.prepareDefaultFromDatabaseMetadata(def, nt.getColumnType());
		// Anything other than columnNullable, including columnNullableUnknown, marks the column as
		// required.
		boolean required = nullable != ResultSetMetaData.columnNullable;

		return new DBColInfo(columnName, nt, required, def, DBColInfo.ImplementationType.STANDARD_COLUMN);
	}


	/*
	 * FOREIGN KEY CONSTRAINTS
	 */
	@Override
	final public void dropForeignKeyConstraint(DBForeignKeyInfo foreignKeyInfo, DFFeedback feedback) {
		LOG.log(Level.FINE, "Droping foreign key {0}", foreignKeyInfo.getFkName());
		// The drop statement is qualified with the key's own schema and table name.
		String sql = getDatabasePlatform().sqlDropForeignKey(SchemaQualifiedName.schemaPlusTable(foreignKeyInfo.getFkSchemaName(), foreignKeyInfo.getFkTableName()), foreignKeyInfo.getFkName());
		getDatabasePlatform().getJdbcTemplate().execute(sql);
	}

	final public LazyLoader getLazyLoader() {
		// Null until initLazyLoading has been called.
		return lazyLoader;
	}
}
