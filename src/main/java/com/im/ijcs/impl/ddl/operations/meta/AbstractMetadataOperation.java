/*
 * Base for operations that write to the metadata tables. It holds the database platform, the id of
 * the item operated on and the invoker's name, and gives subclasses a metadata DAO created from
 * the platform on first use and reused afterwards.
 */
package com.im.ijcs.impl.ddl.operations.meta;

import com.chemaxon.ijc.db.dao.schema.api.IjcMetadataDao;
import com.chemaxon.ijc.db.dao.schema.api.IjcSchemaDaoFactory;
import com.im.commons.db.DatabasePlatform;
import com.im.ijcs.impl.ddl.operations.AbstractOperation;

/**
 * Base class for all metadata operations.
 *
 */
public abstract class AbstractMetadataOperation extends AbstractOperation {

    private final DatabasePlatform platform;
    private IjcMetadataDao ijcMetadataDao;    
    // item id
    private String itemId;
    private String operationInvoker;
    
    public AbstractMetadataOperation(DatabasePlatform platform) {
        this.platform = platform;
    }

    public String getItemId() {
        return itemId;
    }

    public void setItemId(String item) {
        itemId = item;
    }


    public String getOperationInvoker() {
        return operationInvoker;
    }

    public void setOperationInvoker(String operationInvoker) {
        this.operationInvoker = operationInvoker;
    }
    
    /**
     * Final so subclasses cannot change how the DAO is obtained; created lazily so operations that
     * never touch the metadata tables never build one.
     */
    protected final IjcMetadataDao getIjcMetadataDao() {
        if (ijcMetadataDao == null) {
            ijcMetadataDao = IjcSchemaDaoFactory.getInstance().createIjcMetadataDao(platform);
        }
        return ijcMetadataDao;
    }
        
}
