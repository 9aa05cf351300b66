/*
 * Base for operations on one column of a table, adding the column info to the inherited table
 * settings.
 */
package com.im.ijcs.impl.ddl.operations.column;

import com.im.commons.db.ddl.DBColInfo;
import com.im.ijcs.api.ddl.JChemTableManager;
import com.im.ijcs.impl.ddl.operations.table.AbstractTableOperation;

import org.openide.util.NbBundle;

/**
 * Superclass of all column operations
 */
public abstract class AbstractColumnOperation extends AbstractTableOperation {

  /**
   * Protected so subclasses can read it directly; it stays null until setColumnInfo is called.
   */
  protected DBColInfo colInfo;

  public AbstractColumnOperation(JChemTableManager tm) {
    super(tm);
  }

  public DBColInfo getColumnInfo() {
    return colInfo;
  }

  public void setColumnInfo(DBColInfo col) {
    this.colInfo = col;
  }

  /**
   * Checks the table settings first and the column second, so a missing table is reported before a
   * missing column.
   */
  protected void validateColumn() {
    validateTable();
    if (colInfo == null) {
      throw new IllegalArgumentException(NbBundle.getMessage(AbstractColumnOperation.class,
          "EXC_mustSpecifyColumnInfo"));
    }
  }

  /**
   * Tolerates a missing column info, so toString can run before a column is set.
   */
  protected String getColumnName() {
    if (colInfo == null) {
      return null;
    }
    return colInfo.getColumnName();
  }
}
