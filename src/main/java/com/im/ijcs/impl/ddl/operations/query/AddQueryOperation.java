/*
 * Builds a QueryInfo from the item fields set on this operation plus the query expression, and
 * reports it as one CREATE change of QUERY metadata under the operation's parent id. Its physical
 * type is NONE, so no physical object is tied to the change. Set the expression through the setter
 * before execution, because fillBuilder copies it into the builder as the payload.
 */
package com.im.ijcs.impl.ddl.operations.query;

import com.im.commons.progress.DFFeedback;
import com.im.ijcs.api.ddl.JChemTableManager;
import com.im.ijcs.api.ddl.dto.InvocationDescription;
import com.im.ijcs.api.ddl.dto.ModelChangeDescription;
import com.im.ijcs.api.ddl.dto.QueryInfo;
import com.im.ijcs.impl.ddl.operations.AbstractAddOwnableDFItemOperation;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class AddQueryOperation extends AbstractAddOwnableDFItemOperation {

    private static final Logger LOG = Logger.getLogger(AddQueryOperation.class.getName());

    private String queryExpression;

    public AddQueryOperation(JChemTableManager tm) {
        super(tm);
    }

    @Override
    protected List<ModelChangeDescription> executeImpl(InvocationDescription invDesc, DFFeedback feedback) {
        LOG.log(Level.INFO, "Creating QueryInfo {0} id={1}", new Object[]{getItemName(), getItemId()});
        QueryInfo.Builder builder = QueryInfo.builder();
        // Fills the inherited item fields first and then the payload, so build runs only after
        // both are in the builder.
        fillBuilder(builder);
        QueryInfo queryInfo = builder.build();

        List<ModelChangeDescription> changes = new ArrayList<>();
        // Each call returns a new mutable list that holds exactly one change.
        changes.add(new ModelChangeDescription(getOperationId(),
                ModelChangeDescription.ChangeType.CREATE,
                ModelChangeDescription.MetaDataType.QUERY,
                ModelChangeDescription.PhysicalType.NONE,
                getParentId(),
                null, queryInfo));
        return changes;
    }

    private void fillBuilder(QueryInfo.Builder builder) {
        super.fillBuilder(builder);
        // A null expression goes in as is, since nothing here checks it.
        builder.setPayload(getQueryExpression());
    }

    @Override
    public String toString() {
        return "Add query " + getItemName();
    }

    public String getQueryExpression() {
        return queryExpression;
    }

    public void setQueryExpression(String queryExpression) {
        this.queryExpression = queryExpression;
    }
}
