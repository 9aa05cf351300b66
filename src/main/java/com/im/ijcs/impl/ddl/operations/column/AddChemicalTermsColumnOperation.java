/*
 * Adds a computed Chemical Terms column to the JChem table of the configured table set through the
 * table manager, and reports it as one CREATE column change. The name, column definition and
 * expression must be set. Column class and native type are passed through unchecked and may be
 * null. The change's parent is the JChem table's schema-qualified name, and its new item is the
 * column info the manager returns.
 */
package com.im.ijcs.impl.ddl.operations.column;

import com.im.commons.db.ddl.DBColInfo;
import com.im.commons.db.ddl.tablesets.AbstractJChemTableSetInfo;
import com.im.commons.progress.DFFeedback;
import com.im.ijcs.api.ddl.JChemTableManager;
import com.im.ijcs.api.ddl.dto.InvocationDescription;
import com.im.ijcs.api.ddl.dto.ModelChangeDescription;
import com.im.ijcs.impl.ddl.operations.table.AbstractTableOperation;

import java.util.ArrayList;
import java.util.List;

import org.openide.util.NbBundle;

/**
 * Adds a Chemical Terms column to a JChem table
 *
 */
public class AddChemicalTermsColumnOperation extends AbstractTableOperation {

  private String columnName;
  private String colClass;
  private String nativeType;
  private String colDefinition;
  private String chemicalTermsExpression;

  public AddChemicalTermsColumnOperation(JChemTableManager tm) {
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

  public String getChemicalTermsExpression() {
    return chemicalTermsExpression;
  }

  public void setChemicalTermsExpression(String chemicalTermsExpression) {
    this.chemicalTermsExpression = chemicalTermsExpression;
  }

  @Override
  protected List<ModelChangeDescription> executeImpl(InvocationDescription invDesc, DFFeedback feedback) {
    List<ModelChangeDescription> changes = new ArrayList<ModelChangeDescription>();
    // Table checks run before the column fields are checked, so table errors are reported before
    // missing column settings.
    validateTable();
    validateJChemTable();
    if (columnName == null) {
      throw new IllegalArgumentException(NbBundle.getMessage(
          AddChemicalTermsColumnOperation.class, "EXC_mustSpecifyColumnName"));
    }
    if (colDefinition == null) {
      throw new IllegalArgumentException(NbBundle.getMessage(
          AddChemicalTermsColumnOperation.class, "EXC_mustSpecifyColumnDefinition"));
    }
    if (chemicalTermsExpression == null) {
      throw new IllegalArgumentException(NbBundle.getMessage(
        AddChemicalTermsColumnOperation.class, "EXC_mustSpecifyChemicalTermsExpression"));
    }
    // The cast comes after validateJChemTable has run. The inherited table index is not used here,
    // because every call goes through the JChem table info.
    AbstractJChemTableSetInfo jtsi = (AbstractJChemTableSetInfo) tableSetInfo;
    // An exception from the manager propagates before the change list is filled, so a failed add
    // produces no change description.
    DBColInfo ci = getTableManager().addChemicalTermsColumn(jtsi, columnName, colClass, nativeType, colDefinition,
        chemicalTermsExpression, feedback);
    // The old item is null because the column did not exist before this operation.
    changes.add(
        new ModelChangeDescription(
            getOperationId(), ModelChangeDescription.ChangeType.CREATE, ModelChangeDescription.MetaDataType.NONE,
            ModelChangeDescription.PhysicalType.COLUMN,
            jtsi.getJChemTableInfo().schemaPlusTable(), null, ci));
    return changes;
  }

  @Override
  public String toString() {
    StringBuilder builder = new StringBuilder();
    // Shows the first table name of the set rather than the indexed one, and prints "<undefined>"
    // before a table set is assigned. Column and expression print as null when unset.
    builder.append("Add chemical terms column operation [table=")
        .append(tableSetInfo == null ? "<undefined>" : tableSetInfo.getTableNames()[0])
        .append(" column = ").append(columnName)
        .append(" expression = ").append(chemicalTermsExpression);
    builder.append("]");
    return builder.toString();
  }
}
