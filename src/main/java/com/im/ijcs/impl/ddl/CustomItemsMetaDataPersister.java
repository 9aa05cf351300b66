/*
 * Persists list and query metadata by filling in one of the add, update or delete metadata
 * operations, fetched by name from the DDL service, and executing it. Each call first turns its
 * input into a UserItemConfigInfo through checkUIC, which wraps field infos in an adapter and
 * casts anything else. It then copies the item's values into the operation, together with the
 * invoker, a fresh GUID as operation id and the service's schema id. Each operation runs with a
 * null first argument and the caller's feedback.
 */
package com.im.ijcs.impl.ddl;

import com.im.commons.progress.DFFeedback;
import com.im.commons.util.Utils;
import com.im.ijcs.api.ddl.dto.AbstractFieldInfo;
import com.im.ijcs.api.ddl.dto.ItemPersistentInfo;
import com.im.ijcs.api.ddl.dto.UserItemConfigInfo;
import com.im.ijcs.impl.ddl.operations.meta.MetadataAddListQueryOperation;
import com.im.ijcs.impl.ddl.operations.meta.MetadataDeleteListQueryOperation;
import com.im.ijcs.impl.ddl.operations.meta.MetadataUpdateListQueryOperation;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Implementation of a meta-data persister that uses the IJC operations to update the list/query meta data.
 */
class CustomItemsMetaDataPersister implements DefaultDDLService.MetaDataPersister<ItemPersistentInfo> {
    
    private static final Logger LOG = Logger.getLogger(CustomItemsMetaDataPersister.class.getName());
    
    /**
     * Supplies the schema id and the named operations for every call.
     */
    private final DefaultDDLService ddlService;
        
    CustomItemsMetaDataPersister(DefaultDDLService ddlService) {
        this.ddlService = ddlService;
    }
    
    @Override
    public void updateItem(String invokedByUsername, final String parentId, final ItemPersistentInfo old, ItemPersistentInfo uic, DFFeedback feedback) {
        
        UserItemConfigInfo dto = checkUIC(uic);
        String xml = dto.getConfig();
        final String itemID = dto.getId();
        String name = dto.getName();
        String desc = dto.getDescription();
        String implType = dto.getImplType();
        int sharing = dto.getSharing();
        
        LOG.log(Level.FINE,
                "Updating list/query meta data:\n  schemaID={0}\n  parentID={1}\n  itemID={2}\n  name={3}\n  impl type={4}\n  xml={5}",
                new Object[]{ddlService.getSchemaID(), parentId, itemID, name, implType, xml});
        // update existing meta data in database
        MetadataUpdateListQueryOperation op = (MetadataUpdateListQueryOperation)ddlService.getOperation("metadata-update-list-query-operation");
        // The cast on the line above throws ClassCastException if the service holds a different
        // operation type under that name.
        op.setOperationInvoker(invokedByUsername);
        // Each execution gets a new GUID, so repeated calls count as separate operations.
        op.setOperationId(Utils.createGuid());
        op.setSchemaId(ddlService.getSchemaID());
        op.setParentId(parentId);
        op.setItemId(itemID);
        op.setItemName(name);
        op.setItemDescription(desc);
        op.setSharing(sharing);
        op.setConfig(xml);
        op.setGenericType(dto.getGenericType());
        op.setImplType(implType);
        op.setOwner(dto.getOwner());
        // Progress and errors are reported through the caller's feedback; null is passed as the
        // first argument.
        op.execute(null, feedback);
        
    }
        
    @Override
    public void addItem(String invokedByUsername, String parentId, ItemPersistentInfo uic, DFFeedback feedback) {
        UserItemConfigInfo dto = checkUIC(uic);
        String config = dto.getConfig();
        String itemID = dto.getId();
        String name = dto.getName();
        String desc = dto.getDescription();
        String genericType = dto.getGenericType();
        String implType = dto.getImplType();
        String owner = dto.getOwner();
        int size = dto.getSize();

        LOG.log(Level.FINE,
                "Inserting list/query meta data:\n  schemaID={0}\n  parentID={1}\n  itemID={2}\n  name={3}\n  impl type={4}\n  xml={5}",
                new Object[]{ddlService.getSchemaID(), parentId, itemID, name, implType, config});
        // insert new record into database
        MetadataAddListQueryOperation op = (MetadataAddListQueryOperation)ddlService.getOperation("metadata-add-list-query-operation");
        op.setOperationInvoker(invokedByUsername);
        op.setOperationId(Utils.createGuid());
        op.setSchemaId(ddlService.getSchemaID());
        op.setParentId(parentId);
        op.setItemId(itemID);
        op.setItemName(name);
        op.setItemDescription(desc);
        op.setGenericType(genericType);
        op.setImplType(implType);
        op.setOwner(owner);
        op.setConfig(config);
        op.setSize(size);
        op.execute(null, feedback);
        
    }
    
    @Override
    public void deleteItem(String invokedByUsername, String parentId, ItemPersistentInfo uic, DFFeedback feedback) {
        UserItemConfigInfo dto = checkUIC(uic);
        String itemID = dto.getId();
        MetadataDeleteListQueryOperation op = (MetadataDeleteListQueryOperation)ddlService.getOperation("metadata-delete-list-query-operation");
        op.setOperationInvoker(invokedByUsername);
        op.setOperationId(Utils.createGuid());
        op.setSchemaId(ddlService.getSchemaID());
        op.setParentId(parentId);
        op.setItemId(itemID);
        op.execute(null, feedback);
    }

    /**
     * An AbstractFieldInfo is wrapped so that each getter reads the field info at call time;
     * anything else is cast. That cast throws ClassCastException for other types, and a null input
     * passes through and then fails at the caller's first getter.
     */
    private UserItemConfigInfo checkUIC(ItemPersistentInfo info) {
        if (info instanceof AbstractFieldInfo) {
            // field infos are adapted to the user item config view
            return new UserItemConfigInfo() {
                @Override
                public String getConfig() {
                    // For a field, the config is its XML form.
                    return ((AbstractFieldInfo)info).getAsXml();
                }

                // Schema and parent ids come from the persister's arguments instead, so these two
                // throw if anything calls them.
                public String getSchemaId() {
                    throw new UnsupportedOperationException("Should not be called");
                }

                public String getParentItemId() {
                    throw new UnsupportedOperationException("Should not be called");
                }

                @Override
                public String getId() {
                    return ((AbstractFieldInfo)info).getId();
                }

                @Override
                public String getGenericType() {
                    return ((AbstractFieldInfo)info).getGenericType();
                }

                @Override
                public String getName() {
                    return ((AbstractFieldInfo)info).getName();
                }

                @Override
                public String getDescription() {
                    return ((AbstractFieldInfo)info).getDescription();
                }

                @Override
                public String getImplType() {
                    return ((AbstractFieldInfo)info).getImplType();
                }

                @Override
                public String getOwner() {
                    return ((AbstractFieldInfo)info).getOwner();
                }

                @Override
                public int getSharing() {
                    return ((AbstractFieldInfo)info).getSharing();
                }

                @Override
                public int getSize() {
                    // Field infos carry no size; -1 marks it as absent.
                    return -1;
                }
                
            };
        } else {
            return (UserItemConfigInfo)info;
        }
    }
    
}
