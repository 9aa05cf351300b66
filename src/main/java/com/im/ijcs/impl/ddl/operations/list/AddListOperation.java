/*
 * Creates a list item in the model as a ListInfo and reports it as one CREATE change under the
 * parent id. executeImpl only builds the description and writes nothing to the database itself.
 * The inherited common fields are filled by the superclass builder step first, then the values set
 * through setValues are added together with the current time.
 */
package com.im.ijcs.impl.ddl.operations.list;

import com.im.commons.progress.DFFeedback;
import com.im.ijcs.api.ddl.JChemTableManager;
import com.im.ijcs.api.ddl.dto.InvocationDescription;
import com.im.ijcs.api.ddl.dto.ListInfo;
import com.im.ijcs.api.ddl.dto.ModelChangeDescription;
import com.im.ijcs.impl.ddl.operations.AbstractAddOwnableDFItemOperation;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class AddListOperation extends AbstractAddOwnableDFItemOperation {

    private static Logger logger = Logger.getLogger(AddListOperation.class.getName());

    private List<String> values;
    private int size;

    /**
     * Adds a list.
     *
     * @param tm The table manager this operation runs on top of.
     */
    public AddListOperation(JChemTableManager tm) {
        super(tm);
    }

    public List<String> getValues() {
        return values;
    }

    public void setValues(List<String> values) {
        this.values = values;
    }

    public int getSize() {
        return size;
    }

    public void setSize(int size) {
        this.size = size;
    }

    @Override
    protected List<ModelChangeDescription> executeImpl(InvocationDescription invDesc, DFFeedback feedback) {
        // The logger formats with MessageFormat placeholders, so {0} is the item name and {1} the
        // item id.
        logger.log(Level.INFO, "Creating ListInfo {0} id={1}", new Object[]{getItemName(), getItemId()});

        ListInfo.Builder builder = ListInfo.builder();
        fillBuilder(builder);
        ListInfo listInfo = builder.build();
        List<ModelChangeDescription> changes = new ArrayList<>();
        // The target is the parent id and no physical object is given; the new ListInfo travels
        // with the change as the created item.
        changes.add(new ModelChangeDescription(getOperationId(), ModelChangeDescription.ChangeType.CREATE,
                                               ModelChangeDescription.MetaDataType.LIST,
                                               ModelChangeDescription.PhysicalType.LIST,
                                               getParentId(), null, listInfo));
        return changes;
    }

    /**
     * Calls the superclass fill first so the list-specific values are added on top of the shared
     * fields.
     */
    private void fillBuilder(ListInfo.Builder builder) {
        super.fillBuilder(builder);
        // The timestamp is taken at execution time, not when the values were set, so two runs of
        // the same operation record different timestamps.
        builder.setValuesAndTimestamp(values, System.currentTimeMillis());
    }

    @Override
    public String toString() {
        return "Add list " + getItemName();
    }
}
