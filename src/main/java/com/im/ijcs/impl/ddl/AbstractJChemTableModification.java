/*
 * Supports changes to JChem table sets. It narrows the generic table modification to JChem
 * descriptors and declares abstract hooks for Chemical Terms columns, standardizer changes and
 * absolute-stereo changes. Renaming is refused. Subclasses reach the JChem-specific manager
 * through getTableManagerHelper, which casts the manager held by the parent class.
 */
package com.im.ijcs.impl.ddl;

import com.im.commons.db.ddl.tablesets.AbstractJChemTableSetInfo;
import com.im.commons.progress.DFFeedback;

public abstract class AbstractJChemTableModification<T extends AbstractJChemTableSetInfo> extends AbstractTableModification<T> {

    public AbstractJChemTableModification(TableManagerImpl tableManager, T desc) {
        super(tableManager, desc);
    }

    public String getPropertyTablePropertyPrefix() {
        // The prefix comes from this set's descriptor, so it selects this table's entries among
        // all rows of the JChem property table.
        return getDesc().getPropertyNamePrefixForJChemBaseTableInPropertyTable();
    }

    /**
     * @param columnDefinition the SQL definition of the new column
     * @param chemicalTermsExpression the Chemical Terms expression that computes the column
     */
    public abstract String addChemicalTermsColumn(String columnName, String colClass, String nativeType,
            String columnDefinition, String chemicalTermsExpression, DFFeedback feedback);

    public abstract String updateChemicalTermsColumnDefinition(String columnName, String columnDefinition, String chemicalTermsExpression, DFFeedback feedback);

    public abstract void dropChemicalTermsColumnDefinition(String ctColName, DFFeedback feedback);

    public abstract void updateStandardizer(String stndzr, DFFeedback feedback);

    public abstract void updateAbsoluteStereo(boolean absoluteStereoEnabled, DFFeedback feedback);

    /**
     * Every call throws before anything reaches the manager, whatever newName is, so a rename of a
     * JChem table set never changes the database.
     */
    @Override
    public void alterTableName(String newName, DFFeedback feedback) {
        // JChem tables cannot be renamed
        throw new IllegalStateException("JChem tables cannot be renamed");
    }

    @Override
    public T getDesc() {
        return super.getDesc();
    }

    /**
     * The cast assumes the constructor received a JChemTableManagerImpl; any other manager makes
     * this throw ClassCastException.
     */
    protected JChemTableManagerImpl getTableManagerHelper() {
        return (JChemTableManagerImpl) tableManager;
    }
}
