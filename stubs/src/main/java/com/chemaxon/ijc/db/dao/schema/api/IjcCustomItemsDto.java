// Stand-in for the outside library type IjcCustomItemsDto: one user-owned custom item (row of IJC_CUSTOM_ITEMS).
package com.chemaxon.ijc.db.dao.schema.api;

import com.google.common.base.Optional;
import com.im.commons.sharing.DFSharing;
import java.util.Date;

/**
 * Immutable custom item (list, query, view, script, custom field, ...) with owner, sharing and
 * audit values. Contents are absent when the item was read without data.
 */
public final class IjcCustomItemsDto {

    private final String schemaId;
    private final String parentId;
    private final String id;
    private final String name;
    private final String description;
    private final String genericType;
    private final String implType;
    private final int size;
    private final String contents;
    private final String ownerName;
    private final int sharing;
    private final Date createdOn;
    private final String createdBy;
    private final Date changedOn;
    private final String changedBy;

    IjcCustomItemsDto(String schemaId, String parentId, String id, String name, String description,
            String genericType, String implType, int size, String contents, String ownerName, int sharing,
            Date createdOn, String createdBy, Date changedOn, String changedBy) {
        this.schemaId = schemaId;
        this.parentId = parentId;
        this.id = id;
        this.name = name;
        this.description = description;
        this.genericType = genericType;
        this.implType = implType;
        this.size = size;
        this.contents = contents;
        this.ownerName = ownerName;
        this.sharing = sharing;
        this.createdOn = createdOn;
        this.createdBy = createdBy;
        this.changedOn = changedOn;
        this.changedBy = changedBy;
    }

    /** A new item, private to its owner, not yet stored. */
    public static IjcCustomItemsDto createNew(String schemaId, String parentId, String itemId, String name,
            String description, String genericType, String implType, int size, String config, String owner) {
        return new IjcCustomItemsDto(schemaId, parentId, itemId, name, description, genericType, implType, size,
                config, owner, DFSharing.PRIVATE.getCode(), null, null, null, null);
    }

    /** A copy under another parent. */
    public IjcCustomItemsDto withParentId(String newParentId) {
        return new IjcCustomItemsDto(schemaId, newParentId, id, name, description, genericType, implType, size,
                contents, ownerName, sharing, createdOn, createdBy, changedOn, changedBy);
    }

    public String getSchemaId() {
        return schemaId;
    }

    public String getParentId() {
        return parentId;
    }

    public String getId() {
        return id;
    }

    public Optional<String> getName() {
        return Optional.fromNullable(name);
    }

    public Optional<String> getDescription() {
        return Optional.fromNullable(description);
    }

    public String getGenericType() {
        return genericType;
    }

    public String getImplType() {
        return implType;
    }

    public int getSize() {
        return size;
    }

    public Optional<String> getContents() {
        return Optional.fromNullable(contents);
    }

    public String getOwnerName() {
        return ownerName;
    }

    /** The {@link DFSharing#getCode() code} of the item's sharing. */
    public int getSharing() {
        return sharing;
    }

    public Date getCreatedOn() {
        return createdOn;
    }

    public String getCreatedBy() {
        return createdBy;
    }

    public Date getChangedOn() {
        return changedOn;
    }

    public String getChangedBy() {
        return changedBy;
    }
}
