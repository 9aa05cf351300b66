/*
 * Strategy for a cartridge whose chemical-terms functions take an explicit column name, so the
 * caller's name is sent to the cartridge and returned unchanged. Named columns are reported as
 * supported.
 */
package com.im.ijcs.impl.ddl.oracle;

import com.im.commons.db.ddl.tablesets.JChemCartridgeAbstractTableSetInfo;
import com.im.commons.progress.DFFeedback;
import com.im.ijcs.impl.ddl.JChemTableManagerImpl;

/**
 * Handler for Oracle structure search handler with chem terms column names.
 */
final class CartVersionLatest extends CartTableVersionHandler {

    CartVersionLatest(JChemTableManagerImpl tableManager) {
            super(tableManager);
    }

    @Override
    protected String[] getFixCTFunctionTerms(String columnName,
            String chemicalTermsExpression, String columnDefinition, boolean add) {
        String func = add ? "addAutoCalcCtWcn" : "delAutoCalcCtWcn";
        // Adding sends name;definition;expression, e.g. "CT1;NUMBER;logp()"; removing needs only
        // the name, "CT1".
        String term = add
                ? columnName + ";" + columnDefinition + ";" + chemicalTermsExpression
                : columnName;
        return new String[]{func, term};
    }

    @Override
    public String addChemicalTermsColumnDefinitionForJChemIndex(JChemCartridgeAbstractTableSetInfo desc,
            String columnName, String columnDefinition, String chemicalTermsExpression, DFFeedback feedback) {
        fixChemTermsDefinitionForJChemIndex(desc, columnName, chemicalTermsExpression, columnDefinition, true, feedback);
        // No lookup is needed afterwards, because the cartridge was told the name to use.
        return columnName;
    }

    @Override
    public boolean supportsNamedChemicalTermsColumns() {
        return true;
    }

}
