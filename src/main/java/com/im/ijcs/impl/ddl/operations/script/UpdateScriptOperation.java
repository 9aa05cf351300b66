/*
 * Update operation for a script item: it gives the inherited update logic the SCRIPT metadata type
 * and the SCRIPT physical type, and adds no behaviour of its own.
 */
package com.im.ijcs.impl.ddl.operations.script;

import com.im.ijcs.api.ddl.dto.ModelChangeDescription;
import com.im.ijcs.impl.ddl.operations.AbstractUpdateDFItemOperation;

public class UpdateScriptOperation extends AbstractUpdateDFItemOperation {

    public UpdateScriptOperation() {
    }

    @Override
    protected ModelChangeDescription.MetaDataType getMetaDataType() {
        return ModelChangeDescription.MetaDataType.SCRIPT;
    }

    @Override
    protected ModelChangeDescription.PhysicalType getPhysicalType() {
        return ModelChangeDescription.PhysicalType.SCRIPT;
    }
    
}
