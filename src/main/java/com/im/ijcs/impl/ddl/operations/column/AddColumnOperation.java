/*
 * Adds a plain column to one table of the configured table set through the table manager, and
 * reports it as one CREATE column change. The name, class, native type and definition must all be
 * set, while the default value may be null and the not-null flag defaults to false. The column
 * info returned by the manager is kept for getCreatedColumnInfo and used as the change's new item,
 * with the targeted table's schema-qualified name as its parent.
 */
package com.im.ijcs.impl.ddl.operations.column;

import com.im.commons.db.ddl.DBColInfo;
import com.im.commons.progress.DFFeedback;
import com.im.ijcs.api.ddl.JChemTableManager;
import com.im.ijcs.api.ddl.dto.InvocationDescription;
import com.im.ijcs.api.ddl.dto.ModelChangeDescription;
import com.im.ijcs.impl.ddl.operations.table.AbstractTableOperation;

import java.util.ArrayList;
import java.util.List;

import org.openide.util.NbBundle;

/**
 * Add a column operation
 * 
 *
 */
public class AddColumnOperation extends AbstractTableOperation {

  /**
   * Protected, unlike the other settings, so subclasses can read or set it directly.
   */
  protected String columnName;
  private String colClass;
  private String nativeType;
  private String colDefinition;
  private String colDefault;
  private boolean isNotNull;
  /**
   * Stays null until an execution stores the manager's result.
   */
  private DBColInfo createdColumnInfo;

  public AddColumnOperation(JChemTableManager tm) {
    super(tm);
  }

  public String getColumnName() {
    return columnName;
  }

  public void setColumnName(String columnName) {
    this.columnName = columnName;
  }

  public String getColumnClass() {
    return colClass;
  }

  public void setColumnClass(String colClass) {
    this.colClass = colClass;
  }

  public String getNativeType() {
    return nativeType;
  }

  public void setNativeType(String nativeType) {
    this.nativeType = nativeType;
  }

  public String getColumnDefinition() {
    return colDefinition;
  }

  public void setColumnDefinition(String colDefinition) {
    this.colDefinition = colDefinition;
  }

  public String getDefaultValue() {
    return colDefault;
  }

  public void setDefaultValue(String colDefault) {
    this.colDefault = colDefault;
  }

  public boolean isIsNotNull() {
    return isNotNull;
  }

  public void setIsNotNull(boolean isNotNull) {
    this.isNotNull = isNotNull;
  }

  public DBColInfo getCreatedColumnInfo() {
    return createdColumnInfo;
  }

  @Override
  protected List<ModelChangeDescription> executeImpl(InvocationDescription invDesc, DFFeedback feedback) {
    List<ModelChangeDescription> changes = new ArrayList<ModelChangeDescription>();
    // Table settings are checked before the column fields. Each missing field fails with its own
    // localized message, in the order name, class, native type, definition.
    validateTable();
    if (columnName == null) {
      throw new IllegalArgumentException(NbBundle.getMessage(AddColumnOperation.class,
          "EXC_mustSpecifyColumnName"));
    }
    if (colClass == null) {
      throw new IllegalArgumentException(NbBundle.getMessage(AddColumnOperation.class,
          "EXC_mustSpecifyColumnClass"));
    }
    if (nativeType == null) {
      throw new IllegalArgumentException(NbBundle.getMessage(AddColumnOperation.class,
          "EXC_mustSpecifyColumnNativeType"));
    }
    if (colDefinition == null) {
      throw new IllegalArgumentException(NbBundle.getMessage(AddColumnOperation.class,
          "EXC_mustSpecifyColumnDefinition"));
    }
    // The index picks the table within the set, and the result is stored in the field before the
    // change description is built.
    createdColumnInfo =
        getTableManager().addColumn(tableSetInfo, tableIndex, columnName, colClass, nativeType, colDefinition,
          colDefault, isNotNull, feedback);
    // Uses the same table index as the addColumn call, so the change names the table that was
    // altered.
    String schemaPlusTable = tableSetInfo.getTableInfos()[tableIndex].schemaPlusTable();

    ModelChangeDescription change = new ModelChangeDescription(getOperationId(),
        ModelChangeDescription.ChangeType.CREATE, ModelChangeDescription.MetaDataType.NONE,
        ModelChangeDescription.PhysicalType.COLUMN, schemaPlusTable, null, createdColumnInfo);
    changes.add(change);

    return changes;
  }

  @Override
  public String toString() {
    StringBuilder builder = new StringBuilder();
    // Prints "<undefined>" when no table set is assigned; otherwise it indexes the table infos
    // with tableIndex, so an out-of-range index throws here as well.
    builder
        .append("Add column operation [table=")
        .append(
            tableSetInfo == null ? "<undefined>" : tableSetInfo.getTableInfos()[tableIndex]
                .schemaPlusTable()).append(" column = ").append(columnName)
        .append(" definition = ").append(colDefinition).append("]");
    return builder.toString();
  }
}
