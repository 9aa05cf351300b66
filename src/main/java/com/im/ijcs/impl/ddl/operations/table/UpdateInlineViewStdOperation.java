/*
 * Replaces the SQL of an existing inline view. It looks up the table set by schema and table name
 * and requires it to hold exactly one table of type INLINE_VIEW. It then recreates the view
 * through createInlineView with the new SQL and the original view's first primary key column. The
 * old and new table sets are reported as one UPDATE change, and the new one stays available from
 * getCreatedTableSetInfo. The table name and SQL are set before execution.
 */
package com.im.ijcs.impl.ddl.operations.table;

import com.im.commons.db.ddl.DBTableInfo;
import com.im.commons.db.ddl.tablesets.TableSetInfo;
import com.im.commons.db.util.SchemaQualifiedName;
import com.im.commons.progress.DFFeedback;
import com.im.ijcs.api.ddl.JChemTableManager;
import com.im.ijcs.api.ddl.dto.InvocationDescription;
import com.im.ijcs.api.ddl.dto.ModelChangeDescription;
import com.im.ijcs.impl.ddl.operations.AbstractTableMangerOperation;

import java.util.ArrayList;
import java.util.List;

import org.openide.util.NbBundle;

public final class UpdateInlineViewStdOperation extends AbstractTableMangerOperation {

    private String tableName;
    /**
     * Forwarded to createInlineView as set; it is not checked for null here.
     */
    private String sql;
    /**
     * Null until a successful execution stores the manager's result.
     */
    private TableSetInfo createdTableSetInfo;

    public UpdateInlineViewStdOperation(JChemTableManager tm) {
        super(tm);
    }

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public String getSql() {
        return sql;
    }

    public void setSql(String sql) {
        this.sql = sql;
    }

    public TableSetInfo getCreatedTableSetInfo() {
        return createdTableSetInfo;
    }


    @Override
    protected List<ModelChangeDescription> executeImpl(InvocationDescription invDesc, DFFeedback feedback) {
        List<ModelChangeDescription> changes = new ArrayList<>();
        if (tableName == null) {
            throw new IllegalArgumentException(NbBundle.getMessage(UpdateInlineViewStdOperation.class, "EXC_mustSpecifyTableName"));
        }
        // A null result means no table set exists under that schema and name, and the next check
        // turns it into an IllegalArgumentException naming schema.table.
        TableSetInfo origTsi = getTableManager().getTableSetInfo(getSchemaName(), tableName, null);
        if (origTsi == null) {
            throw new IllegalArgumentException(NbBundle.getMessage(UpdateInlineViewStdOperation.class, "EXC_noTableSetInfo",
                    SchemaQualifiedName.schemaPlusTable(getSchemaName(), tableName)));
        }
        // Rejects a set with zero or several tables as well as a single table of another type,
        // which also keeps the [0] accesses below in range.
        if (origTsi.getTableInfos().length !=1 || origTsi.getTableInfos()[0].getType() != DBTableInfo.Type.INLINE_VIEW){
            throw new IllegalArgumentException(NbBundle.getMessage(UpdateInlineViewStdOperation.class, "EXC_TableSetInfoIsNotInlineView",
                    SchemaQualifiedName.schemaPlusTable(getSchemaName(), tableName)));
        }
        DBTableInfo origInlineView = origTsi.getTableInfos()[0];
        // Only the first primary key column of the original view carries over, so the original
        // view's key column list must be non-empty for get(0) to succeed.
        createdTableSetInfo = getTableManager().createInlineView(getSchemaName(), tableName, origInlineView.getPrimaryKeyColumns().get(0), sql, feedback);
        // Checks that the manager's result has the same shape validated for the original; it takes
        // effect only when assertions are enabled.
        assert(createdTableSetInfo.getTableInfos().length == 1 && createdTableSetInfo.getTableInfos()[0].getType() == DBTableInfo.Type.INLINE_VIEW) :"Expecting inlineView, but got: "+ createdTableSetInfo;

        // The looked-up original is the old state and the recreated view is the new state.
        ModelChangeDescription change = new ModelChangeDescription(getOperationId(),
                ModelChangeDescription.ChangeType.UPDATE,
                ModelChangeDescription.MetaDataType.NONE,
                ModelChangeDescription.PhysicalType.TABLE,
                getParentId(), origTsi, createdTableSetInfo);
        changes.add(change);
        return changes;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        // Includes the full SQL text, so the string grows with the query.
        builder.append("Update inline view operation [")
                .append("schemaName=").append(getSchemaName())
                .append(", tableName=").append(tableName)
                .append(", sql=").append(sql)
                .append("]");
        return builder.toString();
    }
}
