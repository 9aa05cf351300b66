package com.im.ijcs.api.ddl.dto;

/**
 * One change of the model made by an operation: its kind, the parent id and the old and new items
 * (either may be null). Immutable apart from the duration.
 */
public final class ModelChangeDescription {

    /** Kind of change. */
    public enum ChangeType {
        CREATE, UPDATE, DELETE
    }

    /** Kind of metadata item changed. */
    public enum MetaDataType {
        NONE, SCHEMA_ITEM, VIEW, LIST, QUERY, SCRIPT, PYTHON_SCRIPT, EXPORT_TEMPLATE, SHARING
    }

    /** Kind of database or model object changed. */
    public enum PhysicalType {
        NONE, TABLE, COLUMN, INDEX, CONSTRAINT, FOREIGNKEY, SEQUENCE, ENTITY, FIELD, RELATIONSHIP, DATATREE,
        VIEW, LIST, QUERY, SCRIPT, PYTHON_SCRIPT, EXPORT_TEMPLATE, IJCSCHEMA
    }

    private final String operationId;
    private final ChangeType changeType;
    /**
     * metaDataType has no getter; only toString reads it.
     */
    private final MetaDataType metaDataType;
    private final PhysicalType physicalType;
    private final String parentID;
    private final Object oldItem;
    private final Object newItem;
    /**
     * The only field that is not final, and the only one set after construction.
     */
    private long duration;

    /**
     * Nothing is checked, so any argument may be null.
     */
    public ModelChangeDescription(String operationId, ChangeType changeType, MetaDataType metaDataType,
            PhysicalType physicalType, String parentID, Object oldItem, Object newItem) {
        this.operationId = operationId;
        this.changeType = changeType;
        this.metaDataType = metaDataType;
        this.physicalType = physicalType;
        this.parentID = parentID;
        this.oldItem = oldItem;
        this.newItem = newItem;
    }

    public String getOperationId() {
        return operationId;
    }

    public ChangeType getChangeType() {
        return changeType;
    }

    public PhysicalType getPhysicalType() {
        return physicalType;
    }

    public String getParentID() {
        return parentID;
    }

    public Object getOldItem() {
        return oldItem;
    }

    public Object getNewItem() {
        return newItem;
    }

    /** Milliseconds the operation took; 0 unless set. */
    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    @Override
    public String toString() {
        // For example: "CREATE NONE/TABLE [operation=table, parent=null, old=null, new=...]".
        return changeType + " " + metaDataType + "/" + physicalType + " [operation=" + operationId + ", parent=" + parentID
                + ", old=" + oldItem + ", new=" + newItem + "]";
    }
}
