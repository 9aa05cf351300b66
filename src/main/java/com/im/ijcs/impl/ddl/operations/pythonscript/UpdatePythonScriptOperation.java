/*
 * Updates a Python script item through the generic update operation, supplying only the script
 * type tags and a readable description.
 */
package com.im.ijcs.impl.ddl.operations.pythonscript;

import com.im.ijcs.api.ddl.dto.ModelChangeDescription;
import com.im.ijcs.impl.ddl.operations.AbstractUpdateDFItemOperation;

public class UpdatePythonScriptOperation extends AbstractUpdateDFItemOperation {

    public UpdatePythonScriptOperation() {
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("Update Python script operation [");
        builder.append("PythonScript=");
        // Only the old item is shown; the new values are not included in the text.
        builder.append(getOldItem());
        builder.append("]");
        return builder.toString();
    }

    @Override
    protected ModelChangeDescription.MetaDataType getMetaDataType() {
        // Both the metadata and physical types are reported as PYTHON_SCRIPT.
        return ModelChangeDescription.MetaDataType.PYTHON_SCRIPT;
    }

    @Override
    protected ModelChangeDescription.PhysicalType getPhysicalType() {
        return ModelChangeDescription.PhysicalType.PYTHON_SCRIPT;
    }
}
