/*
 * Deletes a Python script item by reusing the generic delete operation, supplying only the type
 * tags and a readable description.
 */
package com.im.ijcs.impl.ddl.operations.pythonscript;

import com.im.ijcs.api.ddl.dto.ModelChangeDescription;
import com.im.ijcs.impl.ddl.operations.AbstractDeleteDFItemOperation;

public class DeletePythonScriptOperation extends AbstractDeleteDFItemOperation {

    public DeletePythonScriptOperation() {
    }

    @Override
    public String toString() {
        // Produces text such as "Delete Python script operation [ID=P1 item=...]", using the
        // base's stored id and item.
        StringBuilder builder = new StringBuilder();
        builder.append("Delete Python script operation [");
        builder.append("ID=");
        builder.append(getOldItemId());
        builder.append(" item=");
        builder.append(getOldItem());
        builder.append("]");
        return builder.toString();
    }

    @Override
    protected ModelChangeDescription.MetaDataType getMetaDataType() {
        // Unlike AddPythonScriptOperation, both the metadata type and the physical type are
        // PYTHON_SCRIPT here.
        return ModelChangeDescription.MetaDataType.PYTHON_SCRIPT;
    }

    @Override
    protected ModelChangeDescription.PhysicalType getPhysicalType() {
        return ModelChangeDescription.PhysicalType.PYTHON_SCRIPT;
    }

}
