/*
 * Shared base for modifications of table sets served by a cartridge index. Statistics generation
 * and rebuilding the table set info are both routed to the Oracle cartridge table manager.
 * Chemical-terms, standardizer and drop behaviour are left to subclasses.
 */
package com.im.ijcs.impl.ddl.oracle;

import com.im.commons.db.ddl.tablesets.JChemCartridgeAbstractTableSetInfo;
import com.im.commons.db.util.SchemaQualifiedName;
import com.im.commons.progress.DFFeedback;
import com.im.ijcs.impl.ddl.AbstractJChemTableModification;
import com.im.ijcs.impl.ddl.TableManagerImpl;

@SuppressWarnings("PMD.AbstractNaming")
public abstract class JChemCartridgeAbstractTableModification<T extends JChemCartridgeAbstractTableSetInfo>
        extends AbstractJChemTableModification<T> {

    public JChemCartridgeAbstractTableModification(TableManagerImpl tableManager, T desc) {
        super(tableManager, desc);
    }

    @Override
    public String generateTableStatistics() {
        String schemaPlusIndex = getDesc().getIndexName(); // always schema+index name
        // The index name is split into schema at index 0 and bare index name at index 1, e.g.
        // "S.IDX" gives "S" and "IDX".
        String[] terms = SchemaQualifiedName.splitSchemaFromTable(schemaPlusIndex);
        return getTableManagerHelper().getOracleCartridgeTableManager().generateTableStatisticsForCartIndex(
                terms[0], terms[1]);
    }


    @Override
    public T buildTableSetInfo(String schema, String table, DFFeedback feedback) {
        // The manager builds the info for the given schema and table, and the result is cast to
        // this modification's descriptor type.
        return (T) getTableManagerHelper().getOracleCartridgeTableManager().buildTableSetInfoForCartridgeTable(schema,
                table, feedback);
    }

}
