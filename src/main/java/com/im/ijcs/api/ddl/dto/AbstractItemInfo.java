/*
 * Holds the fields shared by user items as final values copied from a builder. A concrete subclass
 * extends AbstractBuilder, and its build() calls the subclass constructor. That constructor passes
 * the builder up to the protected constructor here, which reads every builder field once. Because
 * of that single read, setter calls made on the same builder after build() affect only items built
 * later. Fields never set stay null.
 */
package com.im.ijcs.api.ddl.dto;

import java.util.Date;

/**
 * Base of the user items; immutable, built with a subclass builder.
 */
public abstract class AbstractItemInfo implements UserItemInfo, ItemPersistentInfo {

    private final String schemaId;
    /**
     * parentId and the created/changed fields have no getter in this class; toString is the only
     * code here that reads them.
     */
    private final String parentId;
    private final String id;
    private final String name;
    private final String description;
    private final String implType;
    private final String owner;
    /**
     * Is 0 when setSharing is never called, since the builder's int field starts at 0.
     */
    private final int sharing;
    private final Date createdOn;
    private final Date changedOn;
    private final String createdBy;
    private final String changedBy;

    /**
     * Runs when a subclass build() creates the item, so the builder must already hold every value.
     * The dates are kept as the same Date objects the builder held, so changing such a Date later
     * also changes this item.
     */
    protected AbstractItemInfo(AbstractBuilder<?> b) {
        this.schemaId = b.schemaId;
        this.parentId = b.parentId;
        this.id = b.id;
        this.name = b.name;
        this.description = b.description;
        this.implType = b.implType;
        this.owner = b.owner;
        this.sharing = b.sharing;
        this.createdOn = b.createdOn;
        this.changedOn = b.changedOn;
        this.createdBy = b.createdBy;
        this.changedBy = b.changedBy;
    }

    /** The schema the item belongs to. */
    public String getSchemaId() {
        return schemaId;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public String getImplType() {
        return implType;
    }

    @Override
    public String getOwner() {
        return owner;
    }

    @Override
    public int getSharing() {
        return sharing;
    }

    @Override
    public String toString() {
        // Uses the runtime class's simple name, so each subclass prints under its own name. Unset
        // fields show as null, for example "created=null by null".
        return getClass().getSimpleName() + "[id=" + id + ", name=" + name + ", implType=" + implType
                + ", schemaId=" + schemaId + ", parentId=" + parentId + ", owner=" + owner + ", sharing=" + sharing
                + ", created=" + createdOn + " by " + createdBy + ", changed=" + changedOn + " by " + changedBy + "]";
    }

    /**
     * Builder of a user item; one builder may build several items in turn, each from the values
     * set at that time.
     *
     * @param <T> the built type
     */
    public abstract static class AbstractBuilder<T> {

        private String schemaId;
        private String parentId;
        private String id;
        private String name;
        private String description;
        private String implType;
        private String owner;
        private int sharing;
        private Date createdOn;
        private Date changedOn;
        private String createdBy;
        private String changedBy;

        protected AbstractBuilder() {
        }

        /**
         * Each setter returns the base builder type. In a chain, a setter declared only on a
         * subclass builder must come before the first base setter.
         */
        public AbstractBuilder<T> setSchemaId(String schemaId) {
            this.schemaId = schemaId;
            return this;
        }

        public AbstractBuilder<T> setParentId(String parentId) {
            this.parentId = parentId;
            return this;
        }

        public AbstractBuilder<T> setId(String id) {
            this.id = id;
            return this;
        }

        public AbstractBuilder<T> setName(String name) {
            this.name = name;
            return this;
        }

        public AbstractBuilder<T> setDescription(String description) {
            this.description = description;
            return this;
        }

        public AbstractBuilder<T> setImplType(String implType) {
            this.implType = implType;
            return this;
        }

        public AbstractBuilder<T> setOwner(String owner) {
            this.owner = owner;
            return this;
        }

        public AbstractBuilder<T> setSharing(int sharing) {
            this.sharing = sharing;
            return this;
        }

        public AbstractBuilder<T> setCreatedOn(Date createdOn) {
            this.createdOn = createdOn;
            return this;
        }

        public AbstractBuilder<T> setChangedOn(Date changedOn) {
            this.changedOn = changedOn;
            return this;
        }

        public AbstractBuilder<T> setCreatedBy(String createdBy) {
            this.createdBy = createdBy;
            return this;
        }

        public AbstractBuilder<T> setChangedBy(String changedBy) {
            this.changedBy = changedBy;
            return this;
        }

        /**
         * Each call makes a new item from the builder's values at that moment.
         */
        public abstract T build();
    }
}
