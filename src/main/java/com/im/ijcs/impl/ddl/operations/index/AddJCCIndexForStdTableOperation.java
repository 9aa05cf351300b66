/*
 * Adds a JChem Cartridge index on one column of an existing standard table set and reports it as
 * an UPDATE of that set. It extends the JChem table creation operation so that the table settings
 * inherited from that class (property table name, table type, the three fingerprint-size values,
 * standardizer configuration and the stereo, duplicate and tautomer flags) go with the request.
 * The target set comes from setTableSetInfo, or is replaced by a StandardTableSetInfo found in the
 * recorded results of the earlier operation named by the creation id. Validation runs in the order
 * index name, column, table set before the table manager is called.
 */
package com.im.ijcs.impl.ddl.operations.index;

import com.im.commons.db.ddl.tablesets.JChemCartridgeAbstractTableSetInfo;
import com.im.commons.db.ddl.tablesets.StandardTableSetInfo;
import com.im.commons.db.ddl.tablesets.TableSetInfo;
import com.im.commons.db.util.SchemaQualifiedName;
import com.im.commons.progress.DFFeedback;
import com.im.ijcs.api.ddl.JChemTableManager;
import com.im.ijcs.api.ddl.dto.InvocationDescription;
import com.im.ijcs.api.ddl.dto.ModelChangeDescription;
import com.im.ijcs.impl.ddl.operations.table.AbstractAddJChemTableOperation;

import java.util.ArrayList;
import java.util.List;

import org.openide.util.NbBundle;

/**
 * Section for JChem Cartridge.
 * Adds a JChem Cartridge index to standard table. The table must have already
 * been created.
 *
 */
public class AddJCCIndexForStdTableOperation extends AbstractAddJChemTableOperation {

    private String indexName;
    private StandardTableSetInfo tableSetInfo;
    /**
     * When set, this names an earlier operation in the same invocation whose recorded changes are
     * searched for the table set.
     */
    private String tableCreationOperationId;

    private String column;

    public AddJCCIndexForStdTableOperation(JChemTableManager tm) {
        super(tm);
    }

    public String getIndexName() {
        return indexName;
    }

    public void setIndexName(String indexName) {
        this.indexName = indexName;
    }

    public StandardTableSetInfo getTableSetInfo() {
        return tableSetInfo;
    }

    public void setTableSetInfo(StandardTableSetInfo tableDesc) {
        this.tableSetInfo = tableDesc;
    }

    public String getColumn() {
        return column;
    }

    public void setColumn(String column) {
        this.column = column;
    }

    public String getTableCreationOperationId() {
        return tableCreationOperationId;
    }

    public void setTableCreationOperationId(String id) {
        this.tableCreationOperationId = id;
    }

    @Override
    protected List<ModelChangeDescription> executeImpl(InvocationDescription invDesc, DFFeedback feedback) {
        List<ModelChangeDescription> changes = new ArrayList<>();
        // An empty name is rejected like null. The column is checked only for null, so an empty
        // string reaches the table manager.
        if (indexName == null || indexName.length() == 0) {
            throw new IllegalArgumentException(NbBundle.getMessage(AddJCCIndexForStdTableOperation.class, "EXC_mustSpecifyNameForIndex"));
        }
        if (column == null) {
            throw new IllegalArgumentException(NbBundle.getMessage(AddJCCIndexForStdTableOperation.class, "EXC_mustSpecifyColumnsForIndex"));
        }
        // A result of any other type, or no recorded result for the id, keeps the table set given
        // through the setter. If neither exists, the next check throws.
        if (tableCreationOperationId != null) {
            List<ModelChangeDescription> tChanges = invDesc.getResults().get(tableCreationOperationId);
            if (tChanges != null) {
                TableSetInfo td = findTableSetInfoFromPreviousChanges(tChanges);
                if (td instanceof StandardTableSetInfo) {
                    this.tableSetInfo = (StandardTableSetInfo) td;
                }
            }
        }
        if (tableSetInfo == null) {
            throw new IllegalArgumentException(NbBundle.getMessage(AddJCCIndexForStdTableOperation.class, "EXC_mustSpecifyTableForIndex"));
        }
        
        // Unlike the JChem Base variant, the index name goes in unqualified. Only the property
        // table name is combined with getSchemaName(). The remaining arguments are the inherited
        // table settings, passed in the order the table manager expects.
        JChemCartridgeAbstractTableSetInfo newTableDesc = getTableManager().createJChemCartIndex(tableSetInfo,
                                                                                    column,
                                                                                    indexName,
                                                                                    SchemaQualifiedName.schemaPlusTable(getSchemaName(), getPropertyTableName()),
                                                                                    getTableType(),
                                                                                    getNumberOfInts(),
                                                                                    getNumberOfOnes(),
                                                                                    getNumberOfEdges(),
                                                                                    getStandardizerConfig(),
                                                                                    isAbsoluteStereo(),
                                                                                    isDuplicateFiltering(),
                                                                                    isTautomerDuplicateChecking(),
                                                                                    feedback);
        // This change is typed TABLE rather than INDEX. It is keyed by getParentId() and holds the
        // standard set as the old value and the cartridge table set returned by the manager as the
        // new value.
        changes.add(new ModelChangeDescription(getOperationId(),
                ModelChangeDescription.ChangeType.UPDATE,
                ModelChangeDescription.MetaDataType.NONE,
                ModelChangeDescription.PhysicalType.TABLE, getParentId(), tableSetInfo, newTableDesc));
        return changes;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        // A missing table set shows as "undefined" without angle brackets, otherwise the first
        // table name of the set is shown.
        builder.append("Add JCC index operation [table=").
                append(tableSetInfo == null ? "undefined" : tableSetInfo.getTableNames()[0]).
                append(" name = ").append(indexName).append(" column = ").append(column).append("]");
        return builder.toString();
    }
}
