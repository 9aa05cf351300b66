/*
 * Adapts the generic item update to views by supplying VIEW as both metadata and physical type;
 * the update logic is inherited.
 */
package com.im.ijcs.impl.ddl.operations.view;

import com.im.ijcs.api.ddl.dto.ModelChangeDescription;
import com.im.ijcs.impl.ddl.operations.AbstractUpdateDFItemOperation;

public class UpdateViewOperation extends AbstractUpdateDFItemOperation {

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        // Prints the old and new items on separate indented lines, using each item's own toString.
        builder.append("Update view operation [\n  old=").append(getOldItem())
                .append("\n  new=").append(getNewItem())
                .append("]\n");
        return builder.toString();
    }

    @Override
    protected ModelChangeDescription.MetaDataType getMetaDataType() {
        return ModelChangeDescription.MetaDataType.VIEW;
    }

    @Override
    protected ModelChangeDescription.PhysicalType getPhysicalType() {
        return ModelChangeDescription.PhysicalType.VIEW;
    }

}
