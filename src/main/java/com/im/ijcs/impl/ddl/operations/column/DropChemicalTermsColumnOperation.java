/*
 * Removes a Chemical Terms column from the JChem table of the configured table set. It reports one
 * DELETE column change whose old item is the column info supplied by the caller and whose new item
 * is null. The change's parent id is the JChem table's schema-qualified name.
 */
package com.im.ijcs.impl.ddl.operations.column;

import com.im.commons.db.ddl.tablesets.AbstractJChemTableSetInfo;
import com.im.commons.progress.DFFeedback;
import com.im.ijcs.api.ddl.JChemTableManager;
import com.im.ijcs.api.ddl.dto.InvocationDescription;
import com.im.ijcs.api.ddl.dto.ModelChangeDescription;

import java.util.ArrayList;
import java.util.List;

/**
 * Deletes a Chemical Terms column from a JChem table.
 *
 */
public class DropChemicalTermsColumnOperation extends AbstractColumnOperation {

  public DropChemicalTermsColumnOperation(JChemTableManager tm) {
    super(tm);
  }

  @Override
  protected List<ModelChangeDescription> executeImpl(InvocationDescription invDesc, DFFeedback feedback) {
    List<ModelChangeDescription> changes = new ArrayList<ModelChangeDescription>();
    // The JChem check runs before validateColumn, which also checks the table, so the cast below
    // happens only after both checks have run.
    validateJChemTable();
    validateColumn();
    AbstractJChemTableSetInfo jtsi = (AbstractJChemTableSetInfo) tableSetInfo;
    getTableManager().dropChemicalTermsColumn(jtsi, getColumnName(), feedback);
    ModelChangeDescription change = new ModelChangeDescription(getOperationId(),
        ModelChangeDescription.ChangeType.DELETE, ModelChangeDescription.MetaDataType.NONE,
        ModelChangeDescription.PhysicalType.COLUMN, jtsi.getJChemTableInfo().schemaPlusTable(), getColumnInfo(),
        null);
    changes.add(change);
    return changes;
  }

  @Override
  public String toString() {
    // Prints "null" as the name when no column info is set.
    return "Drop chemical terms column " + getColumnName();
  }
}
