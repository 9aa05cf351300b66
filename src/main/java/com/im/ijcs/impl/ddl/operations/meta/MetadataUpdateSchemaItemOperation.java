/*
 * Rewrites one schema item's row in the metadata tables: its parent, generic and implementation
 * types and an XML body. The caller sets the types and XML here and the ids on the base class.
 * executeImpl then validates them and issues a single updateIJCSchemaItem call. No model change
 * descriptions are returned.
 */
package com.im.ijcs.impl.ddl.operations.meta;

import com.im.commons.db.DatabasePlatform;
import com.im.commons.progress.DFFeedback;
import com.im.ijcs.api.ddl.dto.InvocationDescription;
import com.im.ijcs.api.ddl.dto.ModelChangeDescription;

import java.util.Collections;
import java.util.List;

import org.openide.util.NbBundle;

public final class MetadataUpdateSchemaItemOperation extends AbstractMetadataOperation {

    private String genericType;
    private String implType;
    /**
     * Optional: executeImpl does not check it, so a null value is handed to the DAO unchanged.
     */
    private String xml;

    public MetadataUpdateSchemaItemOperation(DatabasePlatform platform) {
        super(platform);
    }

    public String getGenericType() {
        return genericType;
    }

    public void setGenericType(String genericType) {
        this.genericType = genericType;
    }

    public String getImplType() {
        return implType;
    }

    public void setImplType(String implType) {
        this.implType = implType;
    }

    public String getXml() {
        return xml;
    }

    public void setXml(String xml) {
        this.xml = xml;
    }

    @Override
    protected List<ModelChangeDescription> executeImpl(InvocationDescription invDesc, DFFeedback feedback) {
        if (getSchemaId() == null) {
            throw new IllegalArgumentException(NbBundle.getMessage(
                    MetadataUpdateSchemaItemOperation.class, "EXC_mustSpecifySchemaID"));
        }
        if (getItemId() == null) {
            throw new IllegalArgumentException(NbBundle.getMessage(
                    MetadataUpdateSchemaItemOperation.class, "EXC_mustSpecifyItemID"));
        }
        // A parent may be missing only when the item id equals the schema id, that is, when the
        // schema's own item is updated. Schema "S1" with item "S1" and a null parent passes, but
        // item "T1" with a null parent throws. The item-id check above runs first, so equals is
        // never called on null.
        if (getParentId() == null && !getItemId().equals(getSchemaId())) {
            throw new IllegalArgumentException(NbBundle.getMessage(
                    MetadataUpdateSchemaItemOperation.class, "EXC_mustSpecifyParentID"));
        }
        // Both types are mandatory, each with its own message, so the caller learns which one was
        // missing.
        if (genericType == null) {
            throw new IllegalArgumentException(NbBundle.getMessage(
                    MetadataUpdateSchemaItemOperation.class, "EXC_mustSpecifyGenericType"));
        }
        if (implType == null) {
            throw new IllegalArgumentException(NbBundle.getMessage(
                    MetadataUpdateSchemaItemOperation.class, "EXC_mustSpecifyImplType"));
        }
        getIjcMetadataDao().updateIJCSchemaItem(getSchemaId(), getParentId(), getItemId(), genericType, implType, xml);
        return Collections.emptyList();
    }

    @Override
    public String toString() {
        // Only the item id appears in the text; the types and XML are left out.
        return "Update item " + getItemId() + " in meta data tables";
    }
}
