package com.im.ijcs.impl.ddl.operations.index;

import com.im.commons.db.ddl.tablesets.StandardTableSetInfo;
import com.im.commons.db.ddl.tablesets.TableSetInfo;
import com.im.commons.progress.DFFeedback;
import com.im.ijcs.api.ddl.dto.InvocationDescription;
import com.im.ijcs.api.ddl.dto.ModelChangeDescription;
import com.im.ijcs.impl.ddl.operations.AbstractOperation;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.openide.util.NbBundle;

/**
 * Operation creating a JPC index for a standard table, which must run after
 * table creation.
 *
 */
public class AddJPCIndexForStdTableOperation extends AbstractOperation {

    // Id of the operation which created the table to be operated on
    private String tableCreationOperationId;
    private Consumer<DFFeedback> createJPCIndexFunction;
    /**
     * Set only from the creation operation's results during execution; there is no setter, so a
     * run without a table creation id or a StandardTableSetInfo result fails the check below.
     */
    private TableSetInfo tableSetInfo;

    public AddJPCIndexForStdTableOperation() {
    }

    /**
     *
     * @return The operation Id whose output is used as this operations input to
     * figure out the new table's properties, like name
     */
    public String getTableCreationOperationId() {
        return tableCreationOperationId;
    }

    public void setTableCreationOperationId(String id) {
        tableCreationOperationId = id;
    }

    public Consumer<DFFeedback> getCreateJPCIndexFunction() {
        return createJPCIndexFunction;
    }

    public void setCreateJPCIndexFunction(Consumer<DFFeedback> createJPCIndexFunction) {
        this.createJPCIndexFunction = createJPCIndexFunction;
    }

    @Override
    protected List<ModelChangeDescription> executeImpl(InvocationDescription invDesc, DFFeedback feedback) {
        // Get the TableInfo to index from the previous change analyze if specified
        if (tableCreationOperationId != null) {
            // Results are keyed by operation id, so the creation operation must have executed
            // earlier in the same invocation for this lookup to find anything.
            List<ModelChangeDescription> previousChanges =
                    invDesc.getResults().get(tableCreationOperationId);
            if (previousChanges != null) {
                TableSetInfo foundInfo = findTableSetInfoFromPreviousChanges(previousChanges);
                // A found TableSetInfo of any other kind is ignored, which leaves the field null
                // and triggers the exception below.
                if (foundInfo instanceof StandardTableSetInfo) {
                    tableSetInfo = foundInfo;
                }
            }
        }

        if (tableSetInfo == null) {
            throw new IllegalArgumentException(NbBundle.getMessage(AddJPCIndexForStdTableOperation.class,
                                                                   "EXC_mustSpecifyTableForIndex"));
        }
        // Throws a NullPointerException if no function was set; the table check above does not
        // cover it.
        createJPCIndexFunction.accept(feedback);
        // Reports no model changes, so later operations cannot look up the new index through the
        // invocation results.
        return new ArrayList<>();
    }

    @Override
    public String toString() {

        StringBuilder builder = new StringBuilder();

        builder.append("Add JPC index operation [");
        // Only the first table name is shown; the table set is assumed to hold at least one name.
        builder.append("table=").append(tableSetInfo == null ? "undefined" : tableSetInfo.getTableNames()[0]);
        builder.append("]");
        return builder.toString();
    }

}
