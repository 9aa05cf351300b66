/*
 * Builds the descriptor for a new Python script and reports it as a CREATE change of type
 * PYTHON_SCRIPT under the parent item. The common ownable-item fields are filled by the base
 * class's fillBuilder, and the script text is added as the payload. The method itself makes no DAO
 * call; it only produces the change description carrying the built PythonScriptInfo.
 */
package com.im.ijcs.impl.ddl.operations.pythonscript;

import com.im.commons.progress.DFFeedback;
import com.im.ijcs.api.ddl.JChemTableManager;
import com.im.ijcs.api.ddl.dto.InvocationDescription;
import com.im.ijcs.api.ddl.dto.ModelChangeDescription;
import com.im.ijcs.api.ddl.dto.PythonScriptInfo;
import com.im.ijcs.impl.ddl.operations.AbstractAddOwnableDFItemOperation;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class AddPythonScriptOperation extends AbstractAddOwnableDFItemOperation {

    private static final Logger LOG = Logger.getLogger(AddPythonScriptOperation.class.getName());

    /**
     * Becomes the descriptor's payload; it is not validated and may be null.
     */
    private String pythonScriptData;

    public AddPythonScriptOperation(JChemTableManager tm) {
        super(tm);
    }

    @Override
    protected List<ModelChangeDescription> executeImpl(InvocationDescription invDesc, DFFeedback feedback) {

        LOG.log(Level.INFO, "Creating PythonScriptInfo {0} id={1}", new Object[]{getItemName(), getItemId()});
        PythonScriptInfo.Builder builder = PythonScriptInfo.builder();
        // This resolves to the private overload below, which delegates to the base class and then
        // adds the payload.
        fillBuilder(builder);

        PythonScriptInfo dti = builder.build();

        List<ModelChangeDescription> changes = new ArrayList<>();
        // The change is keyed by the parent id, while the new script's own id travels inside the
        // PythonScriptInfo. The physical type is NONE because no database object is created.
        changes.add(new ModelChangeDescription(getOperationId(),
                ModelChangeDescription.ChangeType.CREATE,
                ModelChangeDescription.MetaDataType.PYTHON_SCRIPT,
                ModelChangeDescription.PhysicalType.NONE,
                getParentId(),
                null,
                dti));

        return changes;
    }

    private void fillBuilder(PythonScriptInfo.Builder builder) {
        // The base fills the shared name, id and owner fields first; the script-specific payload
        // is set afterwards.
        super.fillBuilder(builder);

        builder.setPayload(getPythonScriptData());
    }

    @Override
    public String toString() {
        return "Add Python script " + getItemName();
    }

    public String getPythonScriptData() {
        return pythonScriptData;
    }

    public void setPythonScriptData(String pythonScriptData) {
        this.pythonScriptData = pythonScriptData;
    }
}
