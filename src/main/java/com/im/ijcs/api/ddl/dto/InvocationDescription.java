package com.im.ijcs.api.ddl.dto;

import java.sql.Timestamp;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One invocation of the schema service: who invoked it, and the changes of each executed
 * operation, by operation id in execution order.
 */
public final class InvocationDescription {

    /**
     * Never reassigned; the user name is fixed when the description is created.
     */
    private final String username;
    /**
     * A LinkedHashMap keeps the ids in the order they were first filed. Filing an id again
     * replaces its changes but keeps its original place.
     */
    private final Map<String, List<ModelChangeDescription>> results = new LinkedHashMap<>();
    private long duration;
    private Timestamp startTime;

    public InvocationDescription(String username) {
        this.username = username;
    }

    public String getUsername() {
        return username;
    }

    /** The recorded changes by operation id, in the order recorded; an id that recorded nothing maps to null. */
    public Map<String, List<ModelChangeDescription>> getResults() {
        // This is a read-only view, not a copy, so later addOperationResults calls show through
        // it.
        return Collections.unmodifiableMap(results);
    }

    /** Files the changes (possibly none) under the operation id. */
    public void addOperationResults(String operationId, List<ModelChangeDescription> changes) {
        results.put(operationId, changes);
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public void setStartTime(Timestamp startTime) {
        this.startTime = startTime;
    }
}
