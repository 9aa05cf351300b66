/*
 * Records the creation of an export template as a model change. executeImpl fills an
 * ExportTemplateInfo builder with the common item values from the parent class plus the template
 * payload given through setExportTemplateData. It then returns a single CREATE change of type
 * EXPORT_TEMPLATE under the parent id.
 */
package com.im.ijcs.impl.ddl.operations.exporttemplate;

import com.im.commons.progress.DFFeedback;
import com.im.ijcs.api.ddl.JChemTableManager;
import com.im.ijcs.api.ddl.dto.ExportTemplateInfo;
import com.im.ijcs.api.ddl.dto.InvocationDescription;
import com.im.ijcs.api.ddl.dto.ModelChangeDescription;
import com.im.ijcs.impl.ddl.operations.AbstractAddOwnableDFItemOperation;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Operation to create an export template configuration object.
 * It modifies the data flow description only and does not make any changes in the DB.
 */
public class AddExportTemplateOperation extends AbstractAddOwnableDFItemOperation {

    private static final Logger LOG = Logger.getLogger(AddExportTemplateOperation.class.getName());

    /**
     * Template content copied unchanged into the payload of the built ExportTemplateInfo; it stays
     * null if the setter is never called.
     */
    private String exportTemplateData;

    public AddExportTemplateOperation(JChemTableManager tm) {
        super(tm);
    }


    @Override
    protected List<ModelChangeDescription> executeImpl(InvocationDescription invDesc, DFFeedback feedback) {
        LOG.log(Level.INFO, "Creating ExportTemplateInfo {0} id={1}", new Object[]{getItemName(), getItemId()});
        ExportTemplateInfo.Builder builder = ExportTemplateInfo.builder();
        fillBuilder(builder);
        ExportTemplateInfo dti = builder.build();
        List<ModelChangeDescription> changes = new ArrayList<>();
        // Exactly one change is returned: no old item, physical type NONE, and the parent id from
        // the base class places the template in the model.
        changes.add(new ModelChangeDescription(getOperationId(), ModelChangeDescription.ChangeType.CREATE,
                ModelChangeDescription.MetaDataType.EXPORT_TEMPLATE, ModelChangeDescription.PhysicalType.NONE,
                getParentId(), null, dti));
        return changes;
    }

    private void fillBuilder(ExportTemplateInfo.Builder builder) {
        // Base-class values are filled first, then the payload is set on the same builder.
        super.fillBuilder(builder);
        builder.setPayload(getExportTemplateData());
    }

    @Override
    public String toString() {
        return "Add export template " + getItemName();
    }

    public String getExportTemplateData() {
        return exportTemplateData;
    }

    public void setExportTemplateData(String exportTemplateData) {
        this.exportTemplateData = exportTemplateData;
    }
}
