/*
 * Drops one column from the indexed table of the configured table set. It reports one DELETE
 * column change, with the caller-supplied column info as the old item and null as the new item.
 */
package com.im.ijcs.impl.ddl.operations.column;

import com.im.commons.progress.DFFeedback;
import com.im.ijcs.api.ddl.JChemTableManager;
import com.im.ijcs.api.ddl.dto.InvocationDescription;
import com.im.ijcs.api.ddl.dto.ModelChangeDescription;

import java.util.ArrayList;
import java.util.List;

/**
 * Deletes a column from a table
 *
 */
public class DropColumnOperation extends AbstractColumnOperation {

  public DropColumnOperation(JChemTableManager tm) {
    super(tm);
  }

  @Override
  protected List<ModelChangeDescription> executeImpl(InvocationDescription invDesc, DFFeedback feedback) {
    List<ModelChangeDescription> changes = new ArrayList<ModelChangeDescription>();
    validateColumn();
    // Read before the drop call, using the same table index, so the change's parent names the
    // altered table.
    String schemaPlusTable = tableSetInfo.getTableInfos()[tableIndex].schemaPlusTable();
    // Only the column's name is passed to the manager, but the full column info is kept in the
    // change.
    getTableManager().dropColumn(tableSetInfo, tableIndex, getColumnName(), feedback);
    ModelChangeDescription change = new ModelChangeDescription(getOperationId(),
        ModelChangeDescription.ChangeType.DELETE, ModelChangeDescription.MetaDataType.NONE,
        ModelChangeDescription.PhysicalType.COLUMN, schemaPlusTable, getColumnInfo(), null);
    changes.add(change);
    return changes;
  }

  @Override
  public String toString() {
    StringBuilder builder = new StringBuilder();
    // Unlike the add operations, this shows the indexed table name and also prints "<undefined>"
    // when the column info is missing.
    builder.append("Drop column operation [table=")
        .append(tableSetInfo == null ? "<undefined>" : tableSetInfo.getTableNames()[tableIndex])
        .append(" column = ")
        .append(colInfo == null ? "<undefined>" : getColumnName())
        .append("]");
    return builder.toString();
  }
}
