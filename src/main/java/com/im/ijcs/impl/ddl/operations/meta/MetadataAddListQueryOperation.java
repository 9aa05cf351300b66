/*
 * Registers a custom list or query item in the metadata tables and marks it private. Schema id,
 * item id, parent id, implementation type, generic type, owner and name are checked in that order,
 * and the first one missing raises a localized IllegalArgumentException before anything is
 * written. Description and config may stay null and the size defaults to zero. The item is written
 * in two DAO calls, add and then set sharing, and the operation reports no model change.
 */
package com.im.ijcs.impl.ddl.operations.meta;

import com.chemaxon.ijc.db.dao.schema.api.IjcCustomItemsDao;
import com.chemaxon.ijc.db.dao.schema.api.IjcCustomItemsDto;
import com.chemaxon.ijc.db.dao.schema.api.IjcSchemaDaoFactory;
import com.im.commons.db.DatabasePlatform;
import com.im.commons.progress.DFFeedback;
import com.im.commons.sharing.DFSharing;
import com.im.ijcs.api.ddl.dto.InvocationDescription;
import com.im.ijcs.api.ddl.dto.ModelChangeDescription;

import java.util.Collections;
import java.util.List;

import org.openide.util.NbBundle;

public final class MetadataAddListQueryOperation extends AbstractAddMetadataOperation {

    private String itemName;
    private String itemDescription;
    private String owner;
    private int size;
    /**
     * Created in the constructor from the same platform, unlike the inherited metadata DAO, which
     * is created lazily.
     */
    private final IjcCustomItemsDao customItemsDao;

    /**
     *
     * @param platform The database platform this operation runs on top of.
     */
    public MetadataAddListQueryOperation(DatabasePlatform platform) {
        super(platform);
        customItemsDao = IjcSchemaDaoFactory.getInstance().createIjcCustomItemsDao(platform);
    }

    //getters and setters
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

    public int getSize() {
        return size;
    }

    public void setSize(int size) {
        this.size = size;
    }

    public String getOwner() {
        return owner;
    }

    public void setOwner(String owner) {
        this.owner = owner;
    }

    /**
     * Because the checks run in order, the exception names only the first missing field; for
     * example, with both owner and name null, the owner message is thrown.
     */
    @Override
    protected List<ModelChangeDescription> executeImpl(InvocationDescription invDesc, DFFeedback feedback) {
        // checks
        if (getSchemaId() == null) {
            throw new IllegalArgumentException(
                    NbBundle.getMessage(MetadataAddListQueryOperation.class, "EXC_mustSpecifySchemaID"));
        }
        if (getItemId() == null) {
            throw new IllegalArgumentException(
                    NbBundle.getMessage(MetadataAddListQueryOperation.class, "EXC_mustSpecifyItemID"));
        }
        if (getParentId() == null) {
            throw new IllegalArgumentException(
                    NbBundle.getMessage(MetadataAddListQueryOperation.class, "EXC_mustSpecifyParentID"));
        }
        if (getImplType() == null) {
            throw new IllegalArgumentException(
                    NbBundle.getMessage(MetadataAddListQueryOperation.class, "EXC_mustSpecifyImplType"));
        }
        if (getGenericType() == null) {
            throw new IllegalArgumentException(
                    NbBundle.getMessage(MetadataAddListQueryOperation.class, "EXC_mustSpecifyGenericType"));
        }
        if(getOwner() == null) {
            throw new IllegalArgumentException(
                    NbBundle.getMessage(MetadataAddListQueryOperation.class, "EXC_mustSpecifyOwner"));
        }
        if(getItemName() == null) {
            throw new IllegalArgumentException(
                    NbBundle.getMessage(MetadataAddListQueryOperation.class, "EXC_mustSpecifyName"));
        }
        // do it
        IjcCustomItemsDto newItem = IjcCustomItemsDto.createNew(getSchemaId(), getParentId(), getItemId(), getItemName(),
                getItemDescription(), getGenericType(), getImplType(), getSize(), getConfig(), getOwner());
        // createNew takes its ten values by position, so the argument order must match the DTO.
        // The item has to exist before its sharing can be set, so the add comes first, and the
        // sharing call reads the schema id and id back from the new DTO.
        customItemsDao.addCustomItem( newItem );

        // by default, we need to set PRIVATE sharing
        customItemsDao.setSharing(newItem.getSchemaId(), newItem.getId(), DFSharing.PRIVATE);

        // Empty, because the item lives only in the metadata tables and no change description is
        // handed to later operations.
        return Collections.emptyList();

    }

    @Override
    public String toString() {
        // Built by string concatenation, so fields that were never set print as null.
        return "Add list or query meta data [" + "id=" + getItemId() + " name=" + getItemName() + " type="
                + getGenericType() + " owner=" + getOwner() + ']';
    }
}
