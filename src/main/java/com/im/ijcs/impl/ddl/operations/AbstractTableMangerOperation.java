/*
 * Base for operations that act through a table manager. The manager is fixed at construction and
 * exposed only to subclasses, together with an optional schema name.
 */
package com.im.ijcs.impl.ddl.operations;

import com.google.common.base.Preconditions;
import com.im.ijcs.api.ddl.JChemTableManager;

/**
 * Superclass of all operations that work with a table manager
 *
 */
public abstract class AbstractTableMangerOperation extends AbstractOperation {

  private final JChemTableManager tableManager;
  private String schemaName;

  protected AbstractTableMangerOperation(JChemTableManager tableManager) {
    // A null manager is rejected with a NullPointerException, so getTableManager never returns
    // null.
    Preconditions.checkNotNull(tableManager, "tableManager");
    this.tableManager = tableManager;
  }

  public final String getSchemaName() {
    return schemaName;
  }

  public final void setSchemaName(String schemaName) {
    this.schemaName = schemaName;
  }

  protected final JChemTableManager getTableManager() {
    return tableManager;
  }
}
