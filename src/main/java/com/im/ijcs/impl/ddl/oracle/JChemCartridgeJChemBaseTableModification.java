/*
 * Modifies a table set in which a cartridge index sits over a JChem Base table. Chemical-terms,
 * standardizer and absolute-stereo changes are all delegated to a JChemBaseModificationSupport
 * created once in the constructor for the same descriptor. Dropping combines three steps: removing
 * the cartridge index, removing the JChem Base table through that helper, and refreshing the
 * schema's cartridge data.
 */
package com.im.ijcs.impl.ddl.oracle;

import com.im.commons.db.ddl.tablesets.JChemCartridgeJChemBaseTableSetInfo;
import com.im.commons.progress.DFFeedback;
import com.im.ijcs.impl.ddl.JChemTableManagerImpl;
import com.im.ijcs.impl.ddl.TableManagerImpl;
import com.im.ijcs.impl.ddl.jchem.JChemBaseModificationSupport;

public final class JChemCartridgeJChemBaseTableModification
        extends JChemCartridgeAbstractTableModification<JChemCartridgeJChemBaseTableSetInfo> {

    /**
     * Helper bound to the same descriptor; every chemical-terms, standardizer and stereo call is
     * forwarded to it.
     */
    private final JChemBaseModificationSupport jchemBaseModification;

    public JChemCartridgeJChemBaseTableModification(TableManagerImpl tableManager, JChemCartridgeJChemBaseTableSetInfo desc) {
        super(tableManager, desc);
        // The cast requires the table manager passed in to actually be a JChemTableManagerImpl;
        // any other TableManagerImpl fails here with a ClassCastException.
        jchemBaseModification = JChemBaseModificationSupport.create((JChemTableManagerImpl) tableManager, desc);
    }

    @Override
    public void dropChemicalTermsColumnDefinition(String columnName, DFFeedback feedback) {
        jchemBaseModification.dropChemicalTermsColumnDefinition(columnName, feedback);
    }

    @Override
    public String updateChemicalTermsColumnDefinition(String columnName, String columnDefinition,
            String chemicalTermsExpression, DFFeedback feedback) {
        return jchemBaseModification.updateChemicalTermsColumnDefinition(columnName, columnDefinition,
                chemicalTermsExpression, feedback);
    }

    @Override
    public String addChemicalTermsColumn(String columnName, String colClass, String nativeType,
            String columnDefinition, String chemicalTermsExpression, DFFeedback feedback) {
        return jchemBaseModification.addChemicalTermsColumn(columnName, colClass, nativeType,
                columnDefinition, chemicalTermsExpression, feedback);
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
    protected void dropTables(DFFeedback feedback) {
        // The cartridge index is dropped first, identified by its name and property table, before
        // the JChem Base table is removed.
        getTableManagerHelper().getOracleCartridgeTableManager()
                .dropJChemCartIndex(getDesc().getIndexName(), getDesc().getPropertyTable().toString(), feedback);
        jchemBaseModification.dropJChemBaseTable(feedback);
        // After both drops, the cartridge data cached for this schema is refreshed so it reflects
        // the removal.
        getTableManagerHelper().getOracleCartridgeTableManager().refreshCartridgeTableData(getSchema());
    }

}
