/*
 * Records the creation of a view as a model change rather than issuing any statement itself.
 * executeImpl fills a ViewConfigInfo builder with the inherited item properties plus the
 * configuration text, builds it, and returns it inside a single CREATE change tagged VIEW for both
 * metadata and physical type. The configuration must be set through setConfiguration before
 * execution, because it is read only while the builder is being filled.
 */
package com.im.ijcs.impl.ddl.operations.view;

import com.im.commons.progress.DFFeedback;
import com.im.ijcs.api.ddl.JChemTableManager;
import com.im.ijcs.api.ddl.dto.InvocationDescription;
import com.im.ijcs.api.ddl.dto.ModelChangeDescription;
import com.im.ijcs.api.ddl.dto.ViewConfigInfo;
import com.im.ijcs.impl.ddl.operations.AbstractAddOwnableDFItemOperation;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class AddViewOperation extends AbstractAddOwnableDFItemOperation {

    private static final Logger LOG = Logger.getLogger(AddViewOperation.class.getName());

    /**
     * View configuration text, copied as is into the ViewConfigInfo config property; it is not
     * checked here, and null is passed through.
     */
    private String configuration;

    public AddViewOperation(JChemTableManager tm) {
        super(tm);
    }

    @Override
    protected List<ModelChangeDescription> executeImpl(InvocationDescription invDesc, DFFeedback feedback) {
        LOG.log(Level.FINE, "Creating ViewInfo {0} id={1}", new Object[]{getItemName(), getItemId()});
        ViewConfigInfo.Builder builder = ViewConfigInfo.builder();
        // Overload resolution picks the private fillBuilder below, which takes the exact
        // ViewConfigInfo.Builder type; that overload fills the common fields through the
        // superclass and then adds the configuration.
        fillBuilder(builder);
        ViewConfigInfo dti = builder.build();

        List<ModelChangeDescription> changes = new ArrayList<>();
        // Exactly one change is returned: a CREATE with VIEW as both metadata and physical type,
        // keyed by this operation's id and parent id, and carrying the built ViewConfigInfo.
        changes.add(new ModelChangeDescription(getOperationId(),
                ModelChangeDescription.ChangeType.CREATE, ModelChangeDescription.MetaDataType.VIEW,
                ModelChangeDescription.PhysicalType.VIEW, getParentId(), null, dti));
        return changes;
    }

    private void fillBuilder(ViewConfigInfo.Builder builder) {
        // The shared item fields are filled first, and the view-specific configuration is added on
        // top of them.
        super.fillBuilder(builder);
        builder.setConfig(getConfiguration());
    }

    public String getConfiguration() {
        return configuration;
    }

    public void setConfiguration(String configuration) {
        this.configuration = configuration;
    }


    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        // The summary shows name, id and implementation type, but not the configuration text.
        builder.append("Add view operation [name=").append(getItemName())
                .append(" id=").append(getItemId())
                .append(" type=").append(this.getImplType())
                .append("]");
        return builder.toString();
    }
}
