/*
 * Runs a caller-supplied JChem chemical index routine on a standard table set that an earlier
 * operation in the same invocation created. executeImpl finds that table set in the earlier
 * operation's recorded results through the stored operation id, fails if none is found, and then
 * passes the progress feedback to the stored routine. No model change is reported. Both the
 * creation id and the routine must be set before execution.
 */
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
 * Operation that adds JChem chemical index (choral) on a standard table (with
 * structure data). It is assumed that the table has already been created. 
 * 
 */
public class AddChoralIndexForStdTableOperation extends AbstractOperation{
    private String tableCreationOperationId;
    private Consumer<DFFeedback> createJCCIndexFunction; 
    
    /**
     * There is no setter, so in the code here this is assigned only by executeImpl. A value found
     * on one run stays for later runs.
     */
    private TableSetInfo tableSetInfo; 
    public AddChoralIndexForStdTableOperation() {        
    }

    public String getTableCreationOperationId() {
        return tableCreationOperationId;
    }

    public void setTableCreationOperationId(String id) {
        this.tableCreationOperationId = id;
    }

    public Consumer<DFFeedback> getCreateJCCIndexFunction() {
        return createJCCIndexFunction;
    }

    public void setCreateJCCIndexFunction(Consumer<DFFeedback> createJCCIndexFunction) {
        this.createJCCIndexFunction = createJCCIndexFunction;
    }
    
    @Override
    protected List<ModelChangeDescription> executeImpl(InvocationDescription invDesc,DFFeedback feedback) {
        // The result is taken only if the earlier operation's changes hold a StandardTableSetInfo.
        // Any other type, or no recorded result, leaves the field as it was.
        if (tableCreationOperationId != null) {
            List<ModelChangeDescription> tChanges = invDesc.getResults().get(tableCreationOperationId);
            if (tChanges != null) {
                TableSetInfo td = findTableSetInfoFromPreviousChanges(tChanges);
                if (td instanceof StandardTableSetInfo) {
                    this.tableSetInfo = td;
                }
            }
        }        
        if(tableSetInfo == null){
            throw new IllegalArgumentException(NbBundle.getMessage(AddChoralIndexForStdTableOperation.class, "EXC_mustSpecifyTableForIndex"));
        }
        // The routine reports failure by throwing, which stops the operation. A null routine fails
        // here with a NullPointerException.
        createJCCIndexFunction.accept(feedback); //should throw ex in case of problems...
        
        // An empty list means the invocation records no model change for this index.
        return new ArrayList<>();
    }
    
    @Override
    public String toString(){
        StringBuilder builder = new StringBuilder();
        // Only the first table name of the set is shown.
        builder.append("Add JCC index operation [table=").append(tableSetInfo == null?"undefined" : tableSetInfo.getTableNames()[0]).append("]");
        return builder.toString();
    }    
}
