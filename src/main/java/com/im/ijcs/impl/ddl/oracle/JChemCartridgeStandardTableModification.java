/*
 * Modifies a table set in which a cartridge index is built directly on an ordinary table.
 * Chemical-terms columns are added through the version handler that the cartridge table manager
 * creates, and an update is a drop followed by such an add. Changing the standardizer rebuilds the
 * whole index: it gathers the current chemical-terms definitions, builds new creation parameters,
 * drops the old index and creates a new one with those definitions. Stereo updates and drops also
 * clear cached property data and refresh the schema's cartridge data.
 */
package com.im.ijcs.impl.ddl.oracle;

import com.im.commons.db.ddl.DBColInfo;
import com.im.commons.db.ddl.DBTableInfo;
import com.im.commons.db.ddl.tablesets.JChemCartridgeStandardTableSetInfo;
import com.im.commons.db.util.SchemaQualifiedName;
import com.im.commons.progress.DFFeedback;
import com.im.ijcs.impl.ddl.TableManagerImpl;
import com.im.ijcs.impl.util.JChemPropertiesData;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.openide.util.NbBundle;

public final class JChemCartridgeStandardTableModification
        extends JChemCartridgeAbstractTableModification<JChemCartridgeStandardTableSetInfo> {

    public JChemCartridgeStandardTableModification(TableManagerImpl tableManager,
            JChemCartridgeStandardTableSetInfo desc) {
        super(tableManager, desc);
    }

    @Override
    public void dropChemicalTermsColumnDefinition(String columnName, DFFeedback feedback) {
        // Only the index's chemical-terms definition for this column is removed through the
        // cartridge table manager.
        getTableManagerHelper().getOracleCartridgeTableManager()
                .dropChemicalTermForColumnForJChemIndex(getDesc(), columnName, feedback);
    }

    @Override
    public String updateChemicalTermsColumnDefinition(String columnName, String columnDefinition,
            String chemicalTermsExpression, DFFeedback feedback) {
        // The update is a drop followed by an add. The name returned is whatever the handler
        // reports, which with the unnamed-column handler can differ from columnName.
        getTableManagerHelper().getOracleCartridgeTableManager()
                .dropChemicalTermForColumnForJChemIndex(getDesc(), columnName, feedback);
        return getTableManagerHelper().getOracleCartridgeTableManager()
                .createCartTableVersionHandlerInstance()
                .addChemicalTermsColumnDefinitionForJChemIndex(getDesc(), columnName, columnDefinition,
                        chemicalTermsExpression, feedback);
    }

    @Override
    public String addChemicalTermsColumn(String columnName, String colClass,
            String nativeType, String columnDefinition,
            String chemicalTermsExpression, DFFeedback feedback) {
        // The column name is upper-cased before it reaches the handler, so "logP" is sent as
        // "LOGP"; with the named-column handler that is also the name returned.
        return getTableManagerHelper().getOracleCartridgeTableManager()
                .createCartTableVersionHandlerInstance()
                .addChemicalTermsColumnDefinitionForJChemIndex(getDesc(), columnName.toUpperCase(), columnDefinition,
                        chemicalTermsExpression, feedback);
    }

    @Override
    public void updateStandardizer(String stndzr, DFFeedback feedback) {
        JChemCartridgeStandardTableSetInfo desc = getDesc();
        // Three parallel arrays are sized from the map and filled in one pass, so position i holds
        // name, expression and column definition of the same column.
        Map<String, String> ctDefs = desc.getChemicalTermsDefinitions();
        String[] ctColNames = new String[ctDefs.size()];
        String[] ctExpressions = new String[ctDefs.size()];
        String[] ctColDefs = new String[ctDefs.size()];
        int i = 0;
        for (Map.Entry<String, String> e : ctDefs.entrySet()) {
            // Each column definition is read from the table at getJChemTableIndex, so every
            // chemical-terms column must exist in that table.
            DBTableInfo ti = desc.getTableInfos()[desc.getJChemTableIndex()];
            DBColInfo ci = ti.getColumn(e.getKey());
            String colDef = ci.getColumnDefinition();
            ctColNames[i] = e.getKey();
            ctExpressions[i] = e.getValue();
            ctColDefs[i] = colDef;
            i++;
        }

        // Every creation parameter is taken from the current descriptor except the standardizer,
        // which takes the new value.
        Map<String, String> params = getTableManagerHelper().getOracleCartridgeTableManager()
                .createCartCreationParamsForStandardTable(getDesc().getPropertyTable().toString(),
                        getDesc().getTableType(),
                        getDesc().getNumberOfInts(), getDesc().getNumberOfOnes(),
                        getDesc().getNumberOfEdges(),
                        stndzr, getDesc().isAbsoluteStereo(),
                        getDesc().isDuplicateFiltering(),
                        getDesc().isTautomerDuplicateChecking());

        // The check comes before the index is dropped, so when existing chemical-terms columns
        // cannot be recreated with their names, the old index is left in place.
        if (ctColNames.length > 0 && !getTableManagerHelper().getOracleCartridgeTableManager()
                .createCartTableVersionHandlerInstance().supportsNamedChemicalTermsColumns()) {
            throw new UnsupportedOperationException(
                    NbBundle.getMessage(JChemCartridgeStandardTableModification.class, "MSG_DeleteChemTermColumn"));
        }

        // Each entry reads name;definition;expression, e.g. "CT1;NUMBER;logp()".
        List<String> ctCols = createChemTermsParamsForStandardTable(ctColNames, ctExpressions, ctColDefs);
        feedback.addMessage(DFFeedback.Type.INFO,
                NbBundle.getMessage(JChemCartridgeStandardTableModification.class, "MSG_DroppingOldIndexes"), null);
        // Between this drop and the following create, the table has no cartridge index.
        getTableManagerHelper().getOracleCartridgeTableManager()
                .dropJChemCartIndex(getDesc().getIndexName(), getDesc().getPropertyTable().toString(), feedback);
        feedback.addMessage(DFFeedback.Type.INFO,
                NbBundle.getMessage(JChemCartridgeStandardTableModification.class, "MSG_CreatingNewIndex"), null);
        // The new index reuses the old index name on the structure column of the first table, and
        // the chemical-terms entries are passed under autoCalcCtWcn.
        getTableManagerHelper().getOracleCartridgeTableManager()
                .createJChemCartIndex(getDesc().getTableNames()[0].toString(), getDesc().getStructureColumnName(),
                        getDesc().getIndexName(), params, ctCols, "autoCalcCtWcn", feedback);
        feedback.addMessage(DFFeedback.Type.INFO,
                NbBundle.getMessage(JChemCartridgeStandardTableModification.class, "MSG_IndexCreationComplete"), null);
        // Cached cartridge data for the schema is refreshed only after the new index exists.
        getTableManagerHelper().getOracleCartridgeTableManager().refreshCartridgeTableData(getSchema());
    }

    /**
     * Returns an empty list for null or empty names; otherwise expects the three arrays to have
     * equal length.
     */
    private List<String> createChemTermsParamsForStandardTable(String[] ctColNames,
            String[] ctExpresssions, String[] ctColDefs) {
        List<String> list = new ArrayList<>();
        if (ctColNames != null && ctColNames.length > 0) {
            for (int i = 0; i < ctColNames.length; i++) {
                // Same layout as the adding term of the named-column handler.
                list.add(ctColNames[i] + ";" + ctColDefs[i] + ";" + ctExpresssions[i]);
            }
        }
        return list;
    }

    @Override
    public void updateAbsoluteStereo(boolean newValue, DFFeedback feedback) {
        // The stereo setting is changed on the index itself; afterwards the schema's cartridge
        // data is refreshed and the cached properties for this property table are cleared.
        String indexName = getDesc().getIndexName();
        getTableManagerHelper().getOracleCartridgeTableManager()
                .updateAbsoluteStereoForCartStdIndex(indexName, newValue, feedback);
        getTableManagerHelper().getOracleCartridgeTableManager().refreshCartridgeTableData(getSchema());
        JChemPropertiesData.get(getTableManagerHelper().getDataSource(), getDesc().getPropertyTable()).clear();
    }

    @Override
    protected void dropTables(DFFeedback feedback) {
        // The first table info is expected to be a plain table; the assert checks this only when
        // assertions are enabled.
        DBTableInfo ti = getDesc().getTableInfos()[0];
        assert ti.getType() == DBTableInfo.Type.TABLE : "Expecting a table, but got: " + ti.getType();
        String name = SchemaQualifiedName.schemaPlusTable(ti.getSchema(), ti.getName());
        // The index is dropped before the table it is built on.
        getTableManagerHelper().getOracleCartridgeTableManager()
                .dropJChemCartIndex(getDesc().getIndexName(), getDesc().getPropertyTable().toString(), feedback);
        getTableManagerHelper().dropStandardTable(name, feedback);
        // Once the database objects are gone, the descriptor is removed from the items cache, the
        // cached properties are cleared and the schema's cartridge data is refreshed.
        getTableManagerHelper().getDBItemsCache().removeTableSetInfo(getDesc());
        JChemPropertiesData.get(getTableManagerHelper().getDataSource(), getDesc().getPropertyTable()).clear();
        getTableManagerHelper().getOracleCartridgeTableManager().refreshCartridgeTableData(getSchema());

    }

}
