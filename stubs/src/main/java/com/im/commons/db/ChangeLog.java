// Stand-in for the outside library type com.im.commons.db.ChangeLog: one logged model change, written by the logging DAO.
package com.im.commons.db;

/** One change record of a logged invocation (a row of the change log). */
public final class ChangeLog {

    private final String operationId;
    private final String parentInvocationPK;
    private final long duration;
    private final String changeType;
    private final String shortDescription;
    private final String description;
    private final long number;
    private final String physicalType;
    private final String parentID;

    public ChangeLog(String operationId, String parentInvocationPK, long duration, String changeType,
            String shortDescription, String description, long number, String physicalType, String parentID) {
        this.operationId = operationId;
        this.parentInvocationPK = parentInvocationPK;
        this.duration = duration;
        this.changeType = changeType;
        this.shortDescription = shortDescription;
        this.description = description;
        this.number = number;
        this.physicalType = physicalType;
        this.parentID = parentID;
    }

    public String getOperationId() {
        return operationId;
    }

    public String getParentInvocationPK() {
        return parentInvocationPK;
    }

    public long getDuration() {
        return duration;
    }

    public String getChangeType() {
        return changeType;
    }

    public String getShortDescription() {
        return shortDescription;
    }

    public String getDescription() {
        return description;
    }

    public long getNumber() {
        return number;
    }

    public String getPhysicalType() {
        return physicalType;
    }

    public String getParentID() {
        return parentID;
    }
}
