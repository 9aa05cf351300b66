package com.im.ijcs.api.ddl.dto;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;

/**
 * Base of the fields of an entity. A field without an owner is a schema item; a field with an
 * owner is a user field, stored as a custom item whose owner and sharing come from the item's
 * columns ({@link #setOwner}, {@link #setSharing} after reading).
 */
@XmlAccessorType(XmlAccessType.FIELD)
public abstract class AbstractFieldInfo implements SchemaItemPersistentInfo, ImplTypeInfo {

    private String id;
    private String name;
    private String implType;
    private String description;
    private Required required;
    private String owner;
    /**
     * A primitive int, so an unset sharing reads as 0, never null.
     */
    private int sharing;

    /**
     * No-argument constructor for the XML reader.
     */
    protected AbstractFieldInfo() {
    }

    protected AbstractFieldInfo(String id, String name, String implType, String description, Required required,
            String owner, int sharing) {
        this.id = id;
        this.name = name;
        this.implType = implType;
        this.description = description;
        this.required = required;
        this.owner = owner;
        this.sharing = sharing;
    }

    /** Copy constructor. */
    protected AbstractFieldInfo(AbstractFieldInfo other) {
        // Owner and sharing are copied too, so a copy of a user field stays a user field.
        this(other.id, other.name, other.implType, other.description, other.required, other.owner, other.sharing);
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    @Override
    public String getImplType() {
        return implType;
    }

    @Override
    public String getGenericType() {
        return "FIELD";
    }

    /** The field serialised as XML, at the time of the call. */
    @Override
    public String getAsXml() {
        return InfoUtils.marshall(this);
    }

    public Required getRequired() {
        return required;
    }

    /** The owner of a user field; null for a schema field. */
    public String getOwner() {
        return owner;
    }

    /**
     * Only owner and sharing have setters here, as they are filled after reading; every other
     * value is fixed once constructed.
     */
    public void setOwner(String owner) {
        this.owner = owner;
    }

    /** The sharing code of a user field. */
    public int getSharing() {
        return sharing;
    }

    public void setSharing(int sharing) {
        this.sharing = sharing;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[id=" + id + ", name=" + name + ", implType=" + implType
                + ", owner=" + owner + "]";
    }

    /** Whether the field's columns must have a value. */
    public enum Required {
        TRUE, FALSE
    }
}
