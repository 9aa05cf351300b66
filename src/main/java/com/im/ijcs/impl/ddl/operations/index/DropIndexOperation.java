/*
 * Drops a database index through the table manager and reports the drop as a single model change.
 * The inherited index must be set before execution; without it the operation fails with a
 * localized IllegalArgumentException before touching the database. The returned DELETE change of
 * physical type INDEX carries the schema-qualified table name and the index itself, so later steps
 * can see which table lost which index.
 */
package com.im.ijcs.impl.ddl.operations.index;

import com.im.commons.db.util.SchemaQualifiedName;
import com.im.commons.progress.DFFeedback;
import com.im.ijcs.api.ddl.JChemTableManager;
import com.im.ijcs.api.ddl.dto.InvocationDescription;
import com.im.ijcs.api.ddl.dto.ModelChangeDescription;

import java.util.ArrayList;
import java.util.List;

import org.openide.util.NbBundle;

public class DropIndexOperation extends AbstractIndexOperation {

    public DropIndexOperation(JChemTableManager tm) {
        super(tm);

    }

    @Override
    protected List<ModelChangeDescription> executeImpl(InvocationDescription invDesc, DFFeedback feedback) {
        List<ModelChangeDescription> changes = new ArrayList<>();
        // Checked first, so no drop call is made when no index was given.
        if (index == null) {
            throw new IllegalArgumentException(NbBundle.getMessage(DropIndexOperation.class,
                                                                   "EXC_mustSpecifyNameForIndex"));
        }
        // The drop happens before the change is recorded, so if it throws, no change description
        // is returned.
        getTableManager().dropIndex(index, feedback);

        // Metadata type NONE, since dropping an index changes only the physical side; the target
        // combines the operation's schema name with the index's table name.
        changes.add(new ModelChangeDescription(getOperationId(), ModelChangeDescription.ChangeType.DELETE,
                                               ModelChangeDescription.MetaDataType.NONE,
                                               ModelChangeDescription.PhysicalType.INDEX,
                                               SchemaQualifiedName.schemaPlusTable(getSchemaName(), index.
                                                                                   getTableName()),
                                               index, null));

        return changes;
    }

    @Override
    public String toString() {
        // The early return keeps the builder below from dereferencing a null index.
        if (index == null) {
            return "Drop index operation <index undefined>";
        }

        StringBuilder builder = new StringBuilder();

        builder.append("Drop index operation [");
        builder.append("table=").append(index == null ? "<undefined>" : index.getTableName()).append(" index = ").
                append(index == null ? "<undefined>" : index.getIndexName());
        builder.append("]");
        return builder.toString();
    }

}
