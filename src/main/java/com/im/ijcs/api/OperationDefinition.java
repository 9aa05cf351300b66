package com.im.ijcs.api;

import org.springframework.beans.PropertyValues;

/**
 * What a caller hands {@code DDLService.performOperation(s)}: the name of the operation bean, the
 * id under which its results are recorded, and the bean properties to bind onto the operation.
 */
public class OperationDefinition {

    private final String operationName;
    private final String id;
    private final PropertyValues propertyValues;

    /**
     * Nothing is checked here; null arguments are stored as given and fail only where they are
     * used.
     */
    public OperationDefinition(String operationName, String id, PropertyValues propertyValues) {
        this.operationName = operationName;
        this.id = id;
        this.propertyValues = propertyValues;
    }

    /** The bean name of the operation, e.g. {@code add-table-std-operation}. */
    public String getOperationName() {
        return operationName;
    }

    /** The operation id; the operation's changes are recorded under it. */
    public String getID() {
        return id;
    }

    /** The properties bound onto the operation bean; each must be a property of that bean. */
    public PropertyValues getPropertyValues() {
        // This is the same instance the constructor received, not a copy; if it is mutable, later
        // changes by the caller show through.
        return propertyValues;
    }
}
