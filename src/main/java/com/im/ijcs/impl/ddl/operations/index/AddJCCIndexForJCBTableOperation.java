/*
 * Adds a JChem Cartridge index on one column of a JChem Base table set and reports it as an UPDATE
 * of that set. The target set comes from setTableSetInfo, or from the recorded results of an
 * earlier operation named by the creation id. When found there, the earlier result replaces any
 * table set given through the setter. executeImpl checks the index name and column first and the
 * table set last. It then qualifies the index name with the operation's schema and passes the set,
 * column, name, optional parameters and feedback to the table manager. The change records both the
 * old and the new table set descriptions.
 */
package com.im.ijcs.impl.ddl.operations.index;

import com.im.commons.db.ddl.tablesets.AbstractJChemTableSetInfo;
import com.im.commons.db.ddl.tablesets.JChemBaseTableSetInfo;
import com.im.commons.db.ddl.tablesets.JChemCartridgeAbstractTableSetInfo;
import com.im.commons.db.ddl.tablesets.TableSetInfo;
import com.im.commons.db.util.SchemaQualifiedName;
import com.im.commons.progress.DFFeedback;
import com.im.ijcs.api.ddl.JChemTableManager;
import com.im.ijcs.api.ddl.dto.InvocationDescription;
import com.im.ijcs.api.ddl.dto.ModelChangeDescription;
import com.im.ijcs.impl.ddl.operations.AbstractTableMangerOperation;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.openide.util.NbBundle;

/**
 * Section for JChem Cartridge.
 * Adds a JChem Cartridge index to JChem Base table. The table must have already
 * been created.
 *
 */
public class AddJCCIndexForJCBTableOperation extends AbstractTableMangerOperation {

    private String indexName;
    /**
     * The setter accepts only a JChemBaseTableSetInfo, while the getter exposes it through the
     * wider AbstractJChemTableSetInfo type.
     */
    private JChemBaseTableSetInfo tableSetInfo;
    private String tableCreationOperationId;

    private String column;
    /**
     * These are passed to the table manager unchanged and are not checked, so null is allowed
     * here.
     */
    private Map<String, String> params;

    public AddJCCIndexForJCBTableOperation(JChemTableManager tm) {
        super(tm);
    }

    public String getIndexName() {
        return indexName;
    }

    public void setIndexName(String indexName) {
        this.indexName = indexName;
    }

    public AbstractJChemTableSetInfo getTableSetInfo() {
        return tableSetInfo;
    }

    public void setTableSetInfo(JChemBaseTableSetInfo tableDesc) {
        this.tableSetInfo = tableDesc;
    }

    public String getColumn() {
        return column;
    }

    public void setColumn(String column) {
        this.column = column;
    }

    public Map<String, String> getParams() {
        return params;
    }

    public void setParams(Map<String, String> params) {
        this.params = params;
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
        // The name and column are checked before the table set is looked up, so a missing name
        // fails first even when the table set is also missing.
        if (indexName == null || indexName.length() == 0) {
            throw new IllegalArgumentException(NbBundle.getMessage(AddJCCIndexForJCBTableOperation.class, "EXC_mustSpecifyNameForIndex"));
        }
        if (column == null) {
            throw new IllegalArgumentException(NbBundle.getMessage(AddJCCIndexForJCBTableOperation.class, "EXC_mustSpecifyColumnsForIndex"));
        }
        // An earlier result is used only if it is a JChemBaseTableSetInfo. Otherwise the value
        // from the setter, if any, is kept.
        if (tableCreationOperationId != null) {
            List<ModelChangeDescription> tChanges = invDesc.getResults().get(tableCreationOperationId);
            if (tChanges != null) {
                TableSetInfo td = findTableSetInfoFromPreviousChanges(tChanges);
                if (td instanceof JChemBaseTableSetInfo) {
                    this.tableSetInfo = (JChemBaseTableSetInfo) td;
                }
            }
        }
        if (tableSetInfo == null) {
            throw new IllegalArgumentException(NbBundle.getMessage(AddJCCIndexForJCBTableOperation.class, "EXC_mustSpecifyTableForIndex"));
        }
        
        // Only the index name gets the schema from getSchemaName(). The table set is passed as it
        // is.
        JChemCartridgeAbstractTableSetInfo newTableDesc = getTableManager().createJChemCartIndex(tableSetInfo,
                                                                                column,
                                                                                SchemaQualifiedName.schemaPlusTable(getSchemaName(),
                                                                                indexName),
                                                                                params,
                                                                                feedback);
        // The change is typed INDEX and keyed by getParentId(), with the table set before indexing
        // as the old value and the table manager's result as the new value.
        changes.add(new ModelChangeDescription(getOperationId(),
                ModelChangeDescription.ChangeType.UPDATE,
                ModelChangeDescription.MetaDataType.NONE,
                ModelChangeDescription.PhysicalType.INDEX, getParentId(), tableSetInfo, newTableDesc));
        return changes;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        // A missing table set shows as "<undefined>", otherwise the first table name of the set is
        // shown.
        builder.append("Add JCC index operation [table=").
                append(tableSetInfo == null ? "<undefined>" : tableSetInfo.getTableNames()[0]).
                append(" name = ").append(indexName).append(" column = ").append(column).append("]");
        return builder.toString();
    }
}
