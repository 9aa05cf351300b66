package com.im.ijcs.impl.ddl.jchem;

import chemaxon.jchem.db.CTColumnRegenerator;
import chemaxon.jchem.db.DatabaseProperties;
import chemaxon.jchem.db.RecalculationException;
import chemaxon.jchem.db.UpdateHandler;
import chemaxon.jchem.db.UpdateHandlerException;
import chemaxon.jchem.file.ProgressWriter;
import chemaxon.util.ConnectionHandler;

import com.im.commons.base.ThreadContext;
import com.im.commons.db.ddl.DBColInfo;
import com.im.commons.db.ddl.DBItemsCache;
import com.im.commons.db.ddl.DBTableInfo;
import com.im.commons.db.ddl.tablesets.AbstractJChemTableSetInfo;
import com.im.commons.db.util.ConnectionHandlerSupport;
import com.im.commons.db.util.DBUtils;
import com.im.commons.db.util.SchemaQualifiedName;
import com.im.commons.progress.DFFeedback;
import com.im.ijcs.impl.ddl.JChemTableManagerImpl;
import com.im.ijcs.impl.ddl.ProgressWriterFeedbackAdapter;
import com.im.ijcs.impl.util.JChemPropertiesData;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.sql.DataSource;

import org.openide.util.NbBundle;
import org.springframework.dao.DataAccessException;
import org.springframework.dao.InvalidDataAccessResourceUsageException;
import org.springframework.jdbc.support.SQLExceptionTranslator;

public final class JChemBaseModificationSupport {

	private static final Logger LOG = Logger.getLogger(JChemBaseModificationSupport.class.getName());
	
	private final JChemTableManagerImpl tableManager;

	private final AbstractJChemTableSetInfo tsi;
	
	public static JChemBaseModificationSupport create(JChemTableManagerImpl tableManager,
			AbstractJChemTableSetInfo tsi) {
		return new JChemBaseModificationSupport(tableManager, tsi);
	}

	private JChemBaseModificationSupport(JChemTableManagerImpl tableManager, AbstractJChemTableSetInfo tsi) {
		this.tableManager = tableManager;
		this.tsi = tsi;
	}

	private DataSource getDataSource() {
		return tableManager.getDataSource();
	}
	
	private SQLExceptionTranslator getExceptionTranslator() {
		return tableManager.getPublicExceptionTranslator();
	}
	
	private DBItemsCache getDbItemsCache() {
		return tableManager.getDBItemsCache();
	}

	/**
	 * Drops the chemical terms column definition for a given column. If there is
	 * no chemical terms definition for the column, this method is a noop. If
	 * this column is a chemical terms column, the method will also drop it.
	 *
	 * @param columnName The name of the chemical terms column.
	 */
	public void dropChemicalTermsColumnDefinition(String columnName,
			DFFeedback feedback) {
		dropChemicalTermForColumnForJChemBaseTable(tsi, columnName, true, feedback);
	}

	/**
	 * Drops the chemical terms column definition for a given column. If there is
	 * no chemical terms definition for the column, this method is a noop. If
	 * this column is a chemical terms column, the method will also drop it.
	 *
	 * @param desc         The JChem table set descriptor.
	 * @param ctColumnName The name of the chemical terms column.
	 * @param dropColumn   If true and the column is a chemical terms column,
	 *                     drop the column as well.
	 */
	public void dropChemicalTermForColumnForJChemBaseTable(AbstractJChemTableSetInfo desc,
			String ctColumnName, boolean dropColumn, DFFeedback feedback) {
		ConnectionHandler conh = ConnectionHandlerSupport.prepareConnectionHandler(getDataSource(), desc.getPropertyTable().toString());
		try {
			DatabaseProperties dbProps = new DatabaseProperties(conh);
			String expr = desc.getChemicalTermsDefinitionForColumn(ctColumnName);
			// With no expression registered for the column, nothing is deleted and the column is
			// kept, even when dropColumn is true.
			if (expr != null) {
				String schemaPlusTable = desc.getTableInfos()[0].schemaPlusTable();
				dbProps.deleteChemTermForColumn(schemaPlusTable, ctColumnName);
				// The cached properties are cleared after the JChem definition is removed and
				// before the column is dropped. This way later reads no longer see the column as a
				// chemical terms column.
				JChemPropertiesData.get(getDataSource(), desc.getPropertyTable()).clear();
				if (dropColumn) {
					tableManager.dropColumn(desc, desc.getJChemTableIndex(), ctColumnName, feedback);
				}
			}
		} catch (SQLException sqle) {
			throw DBUtils.translate(getExceptionTranslator(),
					NbBundle.getMessage(JChemBaseTableManager.class, "EXC_delCTcol", desc.getStructureColumnName()),
					null, sqle);
		} finally {
			ConnectionHandlerSupport.releaseConnectionHandler(conh, getDataSource());
		}
	}

	/**
	 * Updates a column defined by chemical terms. If the column is not yet
	 * registered to JChem as a chemical terms column, it will be; if it already
	 * is registered, the definition will be changed and the column recalculated.
	 *
	 * @param columnName           The column name of the chemical terms column.
	 * @param columnDefinition     The column type definition -- ignored!
	 * @param chemicalTermsExpression The chemical terms expression to create the values.
	 * @return The name of the column for chemical terms.
	 */
	public String updateChemicalTermsColumnDefinition(String columnName, String columnDefinition, String chemicalTermsExpression, DFFeedback feedback) {
		return updateChemicalTermsColumnDefinitionForJChemBaseTable(tsi, columnName, chemicalTermsExpression, feedback);
	}

	/**
	 * Updates a column defined by chemical terms. If the column is not yet
	 * registered to JChem as a chemical terms column, it will be; if it already
	 * is registered, the definition will be changed and the column recalculated.
	 *
	 * @param desc       The JChem table set descriptor.
	 * @param chemTermsColumnName The column name of the chemical terms column.
	 * @param newChemicalTermsExpression The chemical terms expression to create the values.
	 * @return The name of the column for chemical terms.
	 */
	private String updateChemicalTermsColumnDefinitionForJChemBaseTable(
			final AbstractJChemTableSetInfo desc,
			final String chemTermsColumnName,
			final String newChemicalTermsExpression,
			final DFFeedback feedback) {
		LOG.log(Level.FINE, "updateChemicalTermColumn(): table={0} column={1} new={2}",
				new Object[] {desc.getTableNames()[0], desc.getStructureColumnName(), newChemicalTermsExpression});
		final int rows = tableManager.getPublicRowCount(desc);
		final ProgressWriter pw = new ProgressWriter(NbBundle.getMessage(JChemBaseTableManager.class, "MSG_UpdatingChamicalTerms"), 0, rows);
		feedback.addMessage(DFFeedback.Type.PROGRESS_MESSAGE, NbBundle.getMessage(JChemBaseTableManager.class, "MSG_EvaluatingChemicalTerms"), null);
		feedback.addMessage(DFFeedback.Type.STATUS_BAR_MESSAGE, NbBundle.getMessage(JChemBaseTableManager.class, "MSG_EvaluatingChemicalTerms"), null);
		ProgressWriter.Logger pwlogger = new ProgressWriterFeedbackAdapter(feedback, new ProgressWriterFeedbackAdapter.MessageComposer() {
			@Override
			public String createMessage(String msg, Throwable t) {
				return t == null ? msg : msg + "\n" + t.getLocalizedMessage();
			}
		}, true, Level.INFO);
		pw.addLogger(pwlogger);
		// This handler is owned by the worker task, which closes it in its own finally block. It
		// must not be released here, because the task is still using it after this method moves
		// on.
		final ConnectionHandler conh = ConnectionHandlerSupport.prepareConnectionHandlerMutliConnectionNoTx(getDataSource(), desc.getPropertyTable().toString());
		// A one-element array carries a failure out of the worker thread to the caller.
		final RuntimeException[] failure = {null};
		Runnable task = () -> {
			try {
				String schemaPlusTable = desc.getTableInfos()[0].schemaPlusTable();
				DatabaseProperties dbp = new DatabaseProperties(conh);
				dbp.setChemTermForColumn(schemaPlusTable, chemTermsColumnName, newChemicalTermsExpression);
				LOG.log(Level.INFO, "Set chem terms expression for column {0} to {1}", new Object[] { chemTermsColumnName, newChemicalTermsExpression });
				JChemPropertiesData jpd = JChemPropertiesData.get(getDataSource(), desc.getPropertyTable());
				jpd.clear();
				// The cache is cleared and then read straight away, so the new expression is
				// loaded before CTColumnRegenerator computes the column values.
				jpd.getProperties(); // cause the cleared properties data to reload
				CTColumnRegenerator regenerator = new CTColumnRegenerator(conh, schemaPlusTable, new String[] { chemTermsColumnName }, pw, 0);
				LOG.info("Starting to evaluate chem terms values");
				regenerator.run();
				LOG.info("Chem terms evaluation complete");
			} catch (SQLException sqle) {
				// These failures are kept for the caller, which throws them once the worker has
				// finished.
				failure[0] = DBUtils.translate(getExceptionTranslator(), NbBundle.getMessage(JChemBaseTableManager.class, "EXC_updatingCT"), null, sqle);
			} catch (RecalculationException re) {
				failure[0] = new InvalidDataAccessResourceUsageException(NbBundle.getMessage(JChemBaseTableManager.class, "EXC_updatingCT"), re);
			} finally {
				if (conh != null) {
					try {
						conh.close();
					} catch (SQLException ex) {
						LOG.log(Level.SEVERE, null, ex);
					}
				}
			}
		};
		// The calculation runs on its own thread so this thread can poll the ProgressWriter once a
		// second, forward progress to the feedback and pass a user cancel on to the regenerator.
		// Wrapping the task keeps the caller's thread context visible inside it.
		Thread t = new Thread(ThreadContext.contextAware(task));
		t.start();
		long last = 0L;
		feedback.switchToDeterminate(rows);
		if (rows > 0) {
			// With rows > 0 the bar is moved off zero at once, so the user sees that work has
			// started before the first real progress value arrives.
			feedback.progress(1); // set the progress to non-zero
		}
		try {
			// The loop ends either when the user cancels or when the worker thread has finished.
			// On cancel the method returns without waiting for the worker, so the regenerator may
			// still be winding down and closing its connection after this method has returned.
			while (true) {
				long p = pw.getProgress();
				// Progress is only reported when it moves, so an idle poll does not repeat the
				// same "Calculated p / rows" message. The long value is narrowed to int for the
				// feedback, matching the int row count used as its maximum.
				if (p > 0 && p != last) {
					feedback.progress((int) p);
					feedback.addMessage(DFFeedback.Type.PROGRESS_MESSAGE, "Calculated " + p + " / " + rows, null);
				}
				if (feedback.isCancelled()) {
					pw.setCanceled(true);
					feedback.addMessage(DFFeedback.Type.STATUS_BAR_MESSAGE, "Calculation terminated by user", null);
					break;
				}
				last = p;
				if (!t.isAlive()) {
					break;
				}
				t.join(1000);
			}
		} catch (InterruptedException ie) {
			LOG.log(Level.INFO, "Thread interrupted", ie);
		}
		if (failure[0] != null) {
			throw failure[0];
		}
		return chemTermsColumnName;
	}
	
	public String addChemicalTermsColumn(String columnName, String colClass,
			String nativeType, String columnDefinition, String chemicalTermsExpression, DFFeedback feedback) {
		// The column is first created as a plain column at table index 0. Only then is the
		// chemical terms expression attached to it. Existing rows are not evaluated here, because
		// no regeneration is started.
		DBColInfo ci = tableManager.addColumn(tsi, 0, columnName, colClass, nativeType, 
			columnDefinition, null, false, 
			feedback);
		addChemicalTermsColumnDefinitionForJChemBaseTable(tsi, columnName, chemicalTermsExpression, feedback);
		return ci.getColumnName();
	}
	private String addChemicalTermsColumnDefinitionForJChemBaseTable(
			final AbstractJChemTableSetInfo desc,
			final String chemTermsColumnName,
			final String newChemicalTermsExpression,
			DFFeedback feedback) {

		LOG.log(Level.FINE, "addChemicalTermColumn(): table={0} column={1} new={2}", new Object[] { desc.getTableNames()[0], desc.getStructureColumnName(), newChemicalTermsExpression });
		
		feedback.addMessage(DFFeedback.Type.PROGRESS_MESSAGE, NbBundle.getMessage(JChemBaseTableManager.class, "MSG_AddingChemTermDefinition"), null);
		feedback.addMessage(DFFeedback.Type.STATUS_BAR_MESSAGE, NbBundle.getMessage(JChemBaseTableManager.class, "MSG_AddingChemTermDefinition"), null);

		ConnectionHandler conh = ConnectionHandlerSupport.prepareConnectionHandler(getDataSource(), desc.getPropertyTable().toString());
		try {
			String schemaPlusTable = desc.getTableInfos()[0].schemaPlusTable();
			// The second argument to DatabaseProperties is false here, unlike the single-argument
			// constructor used in the other methods.
			DatabaseProperties dbp = new DatabaseProperties(conh, false);
			dbp.setChemTermForColumn(schemaPlusTable, chemTermsColumnName, newChemicalTermsExpression);
			LOG.log(Level.INFO, "Set chem terms expression for column {0} to {1}", new Object[] { chemTermsColumnName, newChemicalTermsExpression });
			JChemPropertiesData jpd = JChemPropertiesData.get(getDataSource(), desc.getPropertyTable());
			jpd.clear();
			jpd.getProperties(); // cause the cleared properties data to reload
		} catch (SQLException sqle) {
			throw DBUtils.translate(getExceptionTranslator(), NbBundle.getMessage(JChemBaseTableManager.class, "EXC_creatingCT"), null, sqle);
		} finally {
			ConnectionHandlerSupport.releaseConnectionHandler(conh, getDataSource());
		}

		return chemTermsColumnName;
	}
	
	public void updateStandardizer(String stndzr, DFFeedback feedback) {
		updateStandardizerForJChemBaseTable(tsi, stndzr, feedback);
	}
	
	/**
	 * Updates the default standardizer to be used by JChem for this table.
	 *
	 * @param desc       The JChem table set descriptor.
	 * @param stndzr     The standardizer.
	 * @param feedback   A feedback report to which this method adds information about
	 *                   time-consuming or potentially critical operation.
	 */
	public void updateStandardizerForJChemBaseTable(AbstractJChemTableSetInfo desc, final String stndzr,  final DFFeedback feedback) {
		final int size = tableManager.getPublicRowCount(desc);
		String propTab = desc.getPropertyTable().toString();
		final ConnectionHandler conh = ConnectionHandlerSupport.prepareConnectionHandlerMutliConnectionNoTx(getDataSource(), propTab);
		try {
			final ProgressWriter pw = new ProgressWriter(
					NbBundle.getMessage(JChemBaseTableManager.class, "MSG_RegeneratingTable",
							desc.getJChemTableInfo().schemaPlusTable()), 0, size);
			feedback.switchToDeterminate(size);
			// A one-element array carries a failure out of the worker thread, since run() cannot
			// throw a checked exception to the caller. The worker writes it before it dies, and
			// join makes that write visible here.
			final RuntimeException[] ex = {null};
			// This call returns only after the worker thread has stopped, unless this thread is
			// interrupted. So ex[0] holds the final outcome when it is checked below.
			doUpdateStandardizerForJChemBaseTable(conh, desc, stndzr, pw, feedback, ex);
			if (ex[0] != null) {
				throw ex[0];
			}
		} finally {
			try {
				conh.close();
			} catch (SQLException ex) {
				LOG.log(Level.SEVERE, null, ex);
			}
		}
	}
	private void doUpdateStandardizerForJChemBaseTable(final ConnectionHandler conh,
			final AbstractJChemTableSetInfo desc,
			final String stndzr,
			final ProgressWriter pw,
			final DFFeedback feedback,
			final RuntimeException[] exc) {
		final String schemaPlusTable = desc.getJChemTableInfo().schemaPlusTable();
		Thread t = new Thread() {
			@Override
			public void run() {
				try {
					LOG.log(Level.INFO, "Restandardizing table {0}...", schemaPlusTable);
					feedback.addMessage(DFFeedback.Type.PROGRESS_MESSAGE, NbBundle.getMessage(JChemBaseTableManager.class, "MSG_restandardizingTable"), null);
					feedback.addMessage(DFFeedback.Type.STATUS_BAR_MESSAGE, NbBundle.getMessage(JChemBaseTableManager.class, "MSG_restandardizingTable"), null);
					// The boolean argument and the standardizer string are passed straight to
					// JChem, which recalculates every row of the structure table. Progress is
					// reported through pw.
					UpdateHandler.recalculateTable(conh, schemaPlusTable,
							true,
							stndzr,
							null, null, pw);
					feedback.addMessage(DFFeedback.Type.PROGRESS_MESSAGE, NbBundle.getMessage(JChemBaseTableManager.class, "MSG_restandardizationComplete"), null);
					feedback.addMessage(DFFeedback.Type.STATUS_BAR_MESSAGE, NbBundle.getMessage(JChemBaseTableManager.class, "MSG_restandardizationComplete"), null);
					LOG.info("...restandardization complete");
				} catch (UpdateHandlerException uhe) {
					exc[0] = new RuntimeException(NbBundle.getMessage(JChemBaseTableManager.class, "EXC_updateStandardization", schemaPlusTable), uhe);
				}
			}
		};
		t.start();
		long last = 0;
		try {
			// The worker is joined before each progress read, so the first update comes only after
			// up to two seconds. The loop runs at least once even if the worker has already
			// finished.
			do {
				t.join(2000);
				long p = pw.getProgress();
				if (p > 0 && p != last) {
					feedback.progress((int) p);
					feedback.addMessage(DFFeedback.Type.PROGRESS_MESSAGE, NbBundle.getMessage(JChemBaseTableManager.class, "MSG_processedRows", p), null);
				}
				last = p;
			} while (t.isAlive());
			// The failure is added to the feedback together with the number of rows processed so
			// far, and is then rethrown by the calling method.
			if (exc[0] != null) {
				feedback.addMessage(DFFeedback.Type.INFO,
						NbBundle.getMessage(JChemBaseTableManager.class, "MSG_restandardizationIncomplete", schemaPlusTable, pw.getProgress()),
						exc[0]);
				LOG.log(Level.INFO, "Restandardization of table " + schemaPlusTable + " generated an error: " + exc[0].getMessage(), exc[0]);
			}
		} catch (InterruptedException ie) {
			LOG.log(Level.INFO, "Thread interrupted", ie);
		}
	}

	public void updateAbsoluteStereo(boolean newValue, DFFeedback feedback) {
		updateAbsoluteStereoForJChemBaseTable(tsi, newValue, feedback);
	}

	/**
	 * Updates the "absolute stereo" in the property table of the given
	 * JChem base table descriptor.
	 *
	 * @param desc        The JChem table set descriptor.
	 * @param newValue      The new absolute stereo setting for the table.
	 */
	private void updateAbsoluteStereoForJChemBaseTable(AbstractJChemTableSetInfo desc, boolean newValue, DFFeedback feedback) {
		updatePropertyInPropertyTable(desc, "absoluteStereo", Boolean.toString(newValue));
	}
	
	private void updatePropertyInPropertyTable(AbstractJChemTableSetInfo tsi, String propName, String propValue) throws DataAccessException {
		SchemaQualifiedName schemaPlusTable = new SchemaQualifiedName(tsi.getJChemTableInfo());
		// The property key has the form "table.<schema.table>.<name>". For example, for table S.T
		// and absoluteStereo the key is "table.S.T.absoluteStereo".
		String propNameBase = "table." + schemaPlusTable + ".";
		String prop = propNameBase + propName;
		SchemaQualifiedName propTable = tsi.getPropertyTable();
		ConnectionHandler conh = ConnectionHandlerSupport.prepareConnectionHandler(getDataSource(), propTable.toString());
		try {
			DatabaseProperties dbProps = new DatabaseProperties(conh);
			dbProps.updateProperty(prop, propValue);
			Connection c = conh.getConnection();
			// The commit is done only when the connection is not in auto-commit mode, because
			// calling commit on an auto-commit connection is not needed.
			if (!c.getAutoCommit()) {
				conh.getConnection().commit();
			}
			// The cached property data is cleared after the write, so the next read fetches the
			// new value from the database.
			JChemPropertiesData.get(getDataSource(), propTable).clear();
		} catch (SQLException sqle) {
			throw DBUtils.translate(getExceptionTranslator(), "Failed to update property " + prop + " in property table " + propTable, null, sqle);
		} finally {
			ConnectionHandlerSupport.releaseConnectionHandler(conh, getDataSource());
		}
	}
	
	public void dropJChemBaseTable(DFFeedback feedback) {
		DBTableInfo ti = tsi.getTableInfos()[0];
		// Dropping the table set is only valid when the first table info is a real table and not a
		// view.
		assert ti.getType() == DBTableInfo.Type.TABLE : "Expecting a table, but got: " + ti.getType();
		String name = SchemaQualifiedName.schemaPlusTable(ti.getSchema(), ti.getName());
		dropJChemBaseTable(name, tsi.getPropertyTable().toString(),feedback);
	}
	
	private void dropJChemBaseTable(String schemaPlusTable, String schemaPlusProptable, DFFeedback feedback) {
		// A property table name without a schema gets the default schema, so the cache entry
		// cleared below uses the same qualified name as other lookups.
		schemaPlusProptable = SchemaQualifiedName.addSchemaToTableIfMissing(getDbItemsCache().getDefaultSchema(), schemaPlusProptable);
		LOG.log(Level.FINE, "Dropping JChem table {0}", schemaPlusTable);
		ConnectionHandler conh = ConnectionHandlerSupport.prepareConnectionHandler(getDataSource(), schemaPlusProptable);
		try {
			UpdateHandler.dropStructureTable(conh, schemaPlusTable);
		} catch (SQLException sqle) {
			throw DBUtils.translate(getExceptionTranslator(), NbBundle.getMessage(JChemBaseTableManager.class, "EXC_deleJChemTable"), null, sqle);
		} finally {
			ConnectionHandlerSupport.releaseConnectionHandler(conh, getDataSource());
		}
		LOG.log(Level.INFO, "Dropped JChem table {0}", schemaPlusTable);
		// The cache is cleared only after a successful drop. If the drop fails, the exception
		// leaves the method before this line.
		JChemPropertiesData.get(getDataSource(), SchemaQualifiedName.valueOf(schemaPlusProptable)).clear();
	}
	
}
