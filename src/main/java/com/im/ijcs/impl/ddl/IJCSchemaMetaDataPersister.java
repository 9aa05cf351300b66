/*
 * Persists schema item metadata the same way as list and query items. Add, update and delete each
 * fetch a named metadata operation from the DDL service and fill in the invoker, a new GUID, the
 * service's schema id, the parent id and the item's values. The operation is then executed with
 * the caller's feedback. For add and update the item is serialized with getAsXml.
 */
package com.im.ijcs.impl.ddl;

import com.im.commons.progress.DFFeedback;
import com.im.commons.util.Utils;
import com.im.ijcs.api.ddl.dto.SchemaItemPersistentInfo;
import com.im.ijcs.impl.ddl.operations.meta.MetadataAddSchemaItemOperation;
import com.im.ijcs.impl.ddl.operations.meta.MetadataDeleteSchemaItemOperation;
import com.im.ijcs.impl.ddl.operations.meta.MetadataUpdateSchemaItemOperation;

import java.util.logging.Level;
import java.util.logging.Logger;

class IJCSchemaMetaDataPersister implements DefaultDDLService.MetaDataPersister<SchemaItemPersistentInfo> {
    
    private static final Logger LOG = Logger.getLogger(IJCSchemaMetaDataPersister.class.getName());
    
    private final DefaultDDLService ddlService;
        
    IJCSchemaMetaDataPersister(DefaultDDLService ddlService) {
        this.ddlService = ddlService;
    }
    
    @Override
    public void updateItem(String invokedByUsername, final String parentId, final SchemaItemPersistentInfo old, SchemaItemPersistentInfo nue, DFFeedback feedback) {
        
        String xml = nue.getAsXml();
        String itemID = nue.getId();
        String name = nue.getName();
        String genericType = nue.getGenericType();
        String implType = nue.getImplType();
        LOG.log(Level.FINE,
                "Updating schema item meta data:\n  schemaID={0}\n  parentID={1}\n  itemID={2}\n  name={3}\n  generic type={4}\n  impl type={5}\n  xml={6}",
                new Object[]{ddlService.getSchemaID(), parentId, itemID, name, genericType, implType, xml});
        // update existing meta data in database
        MetadataUpdateSchemaItemOperation op = (MetadataUpdateSchemaItemOperation) ddlService.getOperation("metadata-update-schema-item-operation");
        // The cast on the line above throws ClassCastException if the service registers another
        // operation type under that name.
        op.setOperationInvoker(invokedByUsername);
        op.setOperationId(Utils.createGuid());
        op.setSchemaId(ddlService.getSchemaID());
        op.setParentId(parentId);
        op.setItemId(itemID);
        op.setGenericType(genericType);
        op.setImplType(implType);
        // Update passes the XML through setXml while addItem uses setConfig; both carry getAsXml
        // output.
        op.setXml(xml);
        op.execute(null, feedback);
        
    }

    @Override
    public void addItem(String invokedByUsername, String parentId, SchemaItemPersistentInfo dto, DFFeedback feedback) {
        String xml = dto.getAsXml();
        String itemID = dto.getId();
        String genericType = dto.getGenericType();
        String implType = dto.getImplType();
        
        LOG.log(Level.FINE,
                "Inserting schema item meta data:\n  schemaID={0}\n  parentID={1}\n  itemID={2}\n  generic type={3}\n  impl type={4}\n  xml={5}",
                new Object[]{ddlService.getSchemaID(), parentId, itemID, genericType, implType, xml});
        // insert new record into database
        MetadataAddSchemaItemOperation op = (MetadataAddSchemaItemOperation) ddlService.getOperation("metadata-add-schema-item-operation");
        op.setOperationInvoker(invokedByUsername);
        op.setOperationId(Utils.createGuid());
        op.setSchemaId(ddlService.getSchemaID());
        op.setParentId(parentId);
        op.setItemId(itemID);
        op.setGenericType(genericType);
        op.setImplType(implType);
        op.setConfig(xml);
        op.execute(null, feedback);
    }
    
    @Override
    public void deleteItem(String invokedByUsername, String parentId, SchemaItemPersistentInfo dto, DFFeedback feedback) {
        // Only the id is read from the item; the schema and parent ids supply the rest of the key.
        String itemID = dto.getId();
        
        LOG.log(Level.FINE, "Deleting schema item meta data:\n  itemID={0}", itemID);
        MetadataDeleteSchemaItemOperation op = (MetadataDeleteSchemaItemOperation) ddlService.getOperation("metadata-delete-schema-item-operation");
        op.setOperationInvoker(invokedByUsername);
        op.setOperationId(Utils.createGuid());
        op.setSchemaId(ddlService.getSchemaID());
        op.setParentId(parentId);
        op.setItemId(itemID);
        op.execute(null, feedback);
    }

}
