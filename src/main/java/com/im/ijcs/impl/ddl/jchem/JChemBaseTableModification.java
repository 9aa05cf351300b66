/*
 * Carries out the generic JChem table modification operations for a JChem base table. The drop,
 * chemical terms, standardizer and absolute stereo operations are forwarded to a
 * JChemBaseModificationSupport created for the same manager and descriptor. Column renames,
 * statistics and table set info rebuilds go through the manager's JChemBaseTableManager. Renaming
 * the table throws UnsupportedOperationException.
 */
package com.im.ijcs.impl.ddl.jchem;

import com.im.commons.db.ddl.tablesets.JChemBaseTableSetInfo;
import com.im.commons.progress.DFFeedback;
import com.im.ijcs.api.ddl.JChemCols;
import com.im.ijcs.api.ddl.JChemTableManager;
import com.im.ijcs.impl.ddl.AbstractJChemTableModification;
import com.im.ijcs.impl.ddl.JChemTableManagerImpl;
import com.im.ijcs.impl.ddl.TableManagerImpl;

import org.openide.util.NbBundle;

public final class JChemBaseTableModification extends AbstractJChemTableModification<JChemBaseTableSetInfo> {
  
  /**
   * Created in the constructor; the cast there requires the table manager to be a
   * JChemTableManagerImpl, otherwise construction fails with ClassCastException.
   */
  private final JChemBaseModificationSupport jchemBaseModification;

  public JChemBaseTableModification(TableManagerImpl tableManager, JChemBaseTableSetInfo desc) {
    super(tableManager, desc);
    jchemBaseModification = JChemBaseModificationSupport.create((JChemTableManagerImpl) tableManager, desc);
  }

  @Override
  protected void dropTables(DFFeedback feedback) {
    // Drops the database tables first, then removes the descriptor from the items cache, so the
    // cache is only cleared once the drop has returned without throwing.
    jchemBaseModification.dropJChemBaseTable(feedback);
    getTableManagerHelper().getDBItemsCache().removeTableSetInfo(getDesc());
  }

  @Override
  public void alterTableName(String newName, DFFeedback feedback) {
    throw new UnsupportedOperationException("Not supported yet.");
  }
  
  @Override
  public void dropChemicalTermsColumnDefinition(String columnName, DFFeedback feedback) {
    jchemBaseModification.dropChemicalTermsColumnDefinition(columnName, feedback);
  }
  
  @Override
  public String updateChemicalTermsColumnDefinition(String chemTermsColumnName, String columnDefinition,
          String chemicalTermsExpression, DFFeedback feedback) {
    return jchemBaseModification.updateChemicalTermsColumnDefinition(chemTermsColumnName, columnDefinition,
            chemicalTermsExpression, feedback);
  }
  
  @Override
  public String addChemicalTermsColumn(String columnName, String colClass, String nativeType,
          String columnDefinition, String chemicalTermsExpression, DFFeedback feedback) {
    return jchemBaseModification.addChemicalTermsColumn(columnName, colClass, nativeType, columnDefinition,
            chemicalTermsExpression, feedback);
  }

  @Override
  public void updateStandardizer(String stndzr, DFFeedback feedback) {
    jchemBaseModification.updateStandardizer(stndzr, feedback);
  }
  
  @Override
  public void updateAbsoluteStereo(boolean newValue, DFFeedback feedback) {
    jchemBaseModification.updateAbsoluteStereo(newValue, feedback);
  }
  
  @Override
  public void updateColumnName(int tableIndex, String oldColumnName, String newColumnName,
          String definition, DFFeedback feedback) {
    // JChem's own columns of the JChem table can't be renamed
    if (tableIndex == getDesc().getJChemTableIndex() && JChemCols.isJChemColumn(oldColumnName)) {
      throw new IllegalArgumentException(NbBundle.getMessage(JChemTableManager.class, "EXC_cantRenameJChemColumn"));
    }
    // Renames the column in the database first; only when the old name has a chemical terms
    // definition is that definition then moved to the new name in the property table.
    getTableManagerHelper().updateColumnNameForStandardColumn(getDesc(), tableIndex, oldColumnName, newColumnName,
            definition, feedback);
    if (getDesc().getChemicalTermsDefinitions().containsKey(oldColumnName)) {
      getTableManagerHelper().getJchemBaseTableManager().
              updateChemicalTermColumnNameForJChemBaseTable(getDesc(), oldColumnName, newColumnName, feedback);
    }
  }

  @Override
  public String generateTableStatistics() {
    // Delegates to the JChem base table manager, which reads the statistics through a connection
    // prepared for this descriptor's property table.
    return getTableManagerHelper().getJchemBaseTableManager().generateTableStatisticsForJChemBaseTable(getDesc());
  }
  
  @Override
  public JChemBaseTableSetInfo buildTableSetInfo(String schema, String table, DFFeedback feedback) {
    // Passes the current descriptor's property table, so the rebuilt info stays tied to the same
    // property table as the existing one.
    return getTableManagerHelper().getJchemBaseTableManager()
            .buildTableSetInfoForJChemBaseTable(schema, table, getDesc().getPropertyTable().toString(), feedback);
  }
  
}
