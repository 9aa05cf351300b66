/*
 * Strategy for a cartridge whose chemical-terms functions take no column name, so the cartridge
 * itself picks the name of a new column. After adding a definition, the handler reads the
 * definitions from the property table and compares them with the set taken beforehand. The new
 * entry whose expression equals the requested one supplies the name. Named columns are reported as
 * unsupported.
 */
package com.im.ijcs.impl.ddl.oracle;

import com.im.commons.db.ddl.tablesets.JChemCartridgeAbstractTableSetInfo;
import com.im.commons.progress.DFFeedback;
import com.im.ijcs.impl.ddl.JChemTableManagerImpl;
import com.im.ijcs.impl.ddl.JChemTableProperties;
import com.im.ijcs.impl.ddl.TableModificationSupport;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@SuppressWarnings("checkstyle:visibilityModifier")
final class CartVersion50101 extends CartTableVersionHandler {

    CartVersion50101(JChemTableManagerImpl tableManager) {
            super(tableManager);
    }

    @Override
    protected String[] getFixCTFunctionTerms(String columnName, String chemicalTermsExpression,
            String columnDefinition, boolean add) {
        // The column name is not used in either form. Removing identifies the entry by its
        // expression alone, while adding sends definition;expression, e.g. "NUMBER" and "logp()"
        // give "NUMBER;logp()".
        String func = add ? "addAutoCalcCt" : "delAutoCalcCt";
        String term = add ? columnDefinition + ";" + chemicalTermsExpression : chemicalTermsExpression;
        return new String[]{func, term};
    }

    @Override
    public String addChemicalTermsColumnDefinitionForJChemIndex(JChemCartridgeAbstractTableSetInfo desc, String columnName,
            String columnDefinition, String chemicalTermsExpression, DFFeedback feedback) {
        // This snapshot must be taken before the index is altered; taken later, it would already
        // contain the new entry and nothing would be left to match.
        Map beforeCTs = desc.getChemicalTermsDefinitions();
        fixChemTermsDefinitionForJChemIndex(desc, columnName, chemicalTermsExpression, columnDefinition, true, feedback);
        JChemCartridgeAbstractTableModification mod = TableModificationSupport.createJChemCartridgeAbstract(getTableManager(), desc);
        // The definitions after the change are read from the property table through
        // JChemTableProperties, not from desc, and use the property prefix of a freshly created
        // cartridge modification.
        JChemTableProperties props = JChemTableProperties.getTableProperties(
                getDataSource(), desc.getPropertyTable(), mod.getPropertyTablePropertyPrefix()).get();
        Map<String, String> afterCTs = props.readChemicalTermsDefinitions();
        List<String> names = new ArrayList<>();
        names.addAll(afterCTs.keySet());
        // Only names added by the call remain, so an older column with the same expression cannot
        // be picked by mistake.
        names.removeAll(beforeCTs.keySet());
        String ctColName = null;
        for (String name : names) {
            String expr = afterCTs.get(name);
            // The first remaining name whose expression matches exactly is taken; if several
            // match, iteration order of the key set decides.
            if (expr.equals(chemicalTermsExpression)) {
                ctColName = name;
                break;
            }
        }
        // Reached when no new definition carries the requested expression, so no name can be
        // returned.
        if (ctColName == null) {
            throw new IllegalStateException("Could not identify generated chem terms column name");
        }
        return ctColName;
    }

    @Override
    public boolean supportsNamedChemicalTermsColumns() {
        return false;
    }

}
