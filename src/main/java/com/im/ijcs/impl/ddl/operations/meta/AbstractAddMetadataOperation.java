package com.im.ijcs.impl.ddl.operations.meta;

import com.im.commons.db.DatabasePlatform;

public abstract class AbstractAddMetadataOperation extends AbstractMetadataOperation {

    private String genericType;
    private String implType;
    /**
     * Passed through unchanged to the DAO; it may be null because the subclasses never check it.
     */
    private String config;

    
    /**
     * The platform decides which metadata DAO implementation the base class creates.
     */
    public AbstractAddMetadataOperation(DatabasePlatform platform) {
        super(platform);
    }

    /**
     * @return the genericType
     */
    public String getGenericType() {
        return genericType;
    }

    /**
     * @return the implType
     */
    public String getImplType() {
        return implType;
    }

    /**
     * @param genericType the genericType to set
     */
    public void setGenericType(String genericType) {
        this.genericType = genericType;
    }

    /**
     * @param implType the implType to set
     */
    public void setImplType(String implType) {
        this.implType = implType;
    }

    /**
     * @return the config
     */
    public String getConfig() {
        return config;
    }

    /**
     * @param config the config to set
     */
    public void setConfig(String config) {
        this.config = config;
    }

}
