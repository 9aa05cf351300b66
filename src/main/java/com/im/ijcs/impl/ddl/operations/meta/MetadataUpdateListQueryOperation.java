/*
 * Updates the stored definition of a custom list or query item through the custom-items DAO. The
 * caller fills the name, description, owner and size through setters, plus the ids, types and
 * config inherited from AbstractAddMetadataOperation. executeImpl then checks the required ids and
 * the name, builds an IjcCustomItemsDto from these values and passes it, with the operation
 * invoker, to updateCustomItem. It returns an empty list, so no model change is reported.
 */
package com.im.ijcs.impl.ddl.operations.meta;

import com.chemaxon.ijc.db.dao.schema.api.IjcCustomItemsDao;
import com.chemaxon.ijc.db.dao.schema.api.IjcCustomItemsDto;
import com.chemaxon.ijc.db.dao.schema.api.IjcSchemaDaoFactory;
import com.google.common.base.Preconditions;
import com.im.commons.db.DatabasePlatform;
import com.im.commons.progress.DFFeedback;
import com.im.ijcs.api.ddl.dto.InvocationDescription;
import com.im.ijcs.api.ddl.dto.ModelChangeDescription;

import java.util.Collections;
import java.util.List;

import org.openide.util.NbBundle;

public final class MetadataUpdateListQueryOperation extends AbstractAddMetadataOperation {

    /**
     * Required; executeImpl throws if it is still null. The description is optional and is passed
     * on even when null.
     */
    private String itemName;
    private String itemDescription;
    private int sharing;
    /**
     * Not validated; passed as the last DTO argument, possibly null.
     */
    private String owner;
    /**
     * Primitive, so it is 0 unless setSize was called, and it goes into the DTO unchanged.
     */
    private int size;
    /**
     * Created once per instance from the constructor's platform and reused by every executeImpl
     * call.
     */
    private final IjcCustomItemsDao customItemsDAO;

    public MetadataUpdateListQueryOperation(DatabasePlatform platform) {
        super(platform);
        customItemsDAO = IjcSchemaDaoFactory.getInstance().createIjcCustomItemsDao(platform);
    }

    public String getItemName() {
        return itemName;
    }

    public void setItemName(String itemName) {
        this.itemName = itemName;
    }

    public String getItemDescription() {
        return itemDescription;
    }

    public void setItemDescription(String itemDescription) {
        this.itemDescription = itemDescription;
    }

    public int getSharing() {
        return sharing;
    }

    public void setSharing(int sharing) {
        this.sharing = sharing;
    }

    public String getOwner() {
        return owner;
    }

    public void setOwner(String owner) {
        this.owner = owner;
    }

    public int getSize() {
        return size;
    }

    public void setSize(int size) {
        this.size = size;
    }

    @Override
    protected List<ModelChangeDescription> executeImpl(InvocationDescription invDesc, DFFeedback feedback) {
        // The checks run in a fixed order (schema, item, parent, name). The first missing value
        // throws with a message from this class's bundle, and nothing reaches the DAO.
        if (getSchemaId() == null) {
            throw new IllegalArgumentException(NbBundle.getMessage(
                    MetadataUpdateListQueryOperation.class, "EXC_mustSpecifySchemaID"));
        }
        if (getItemId() == null) {
            throw new IllegalArgumentException(NbBundle.getMessage(
                    MetadataUpdateListQueryOperation.class, "EXC_mustSpecifyItemID"));
        }
        if (getParentId() == null) {
            throw new IllegalArgumentException(NbBundle.getMessage(
                    MetadataUpdateListQueryOperation.class, "EXC_mustSpecifyParentID"));
        }
        if (getItemName() == null) {
            throw new IllegalArgumentException(NbBundle.getMessage(
                    MetadataUpdateListQueryOperation.class, "EXC_mustSpecifyName"));
        }
        Preconditions.checkState(getSchemaId() != null);
        // The generic type, impl type and config come from the base class and are not checked
        // here, so nulls pass into the DTO.
        IjcCustomItemsDto dto = IjcCustomItemsDto.createNew(getSchemaId(), getParentId(), getItemId(),
                getItemName(), getItemDescription(), getGenericType(), getImplType(), getSize(), getConfig(), getOwner());
        customItemsDAO.updateCustomItem(getOperationInvoker(), dto);
        return Collections.emptyList();
    }

    @Override
    public String toString() {
        // For example, item "L7" named "Hits" gives "Update list/query meta data L7[Hits]".
        return "Update list/query meta data " + getItemId() + "[" + getItemName() + "]";
    }
}
