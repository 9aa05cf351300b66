package com.im.ijcs.api.ddl;

import com.im.commons.db.ddl.DBIndexInfo;
import com.im.commons.db.ddl.DBTableInfo;
import com.im.commons.progress.DFFeedback;
import com.im.commons.sharing.DFSharing;
import com.im.commons.sharing.SharingPrivilege;
import com.im.ijcs.api.OperationDefinition;
import com.im.ijcs.api.ddl.dto.ApiKeyInfo;
import com.im.ijcs.api.ddl.dto.ConnectCustomItemInfo;
import com.im.ijcs.api.ddl.dto.ExportTemplateInfo;
import com.im.ijcs.api.ddl.dto.InvocationDescription;
import com.im.ijcs.api.ddl.dto.ListInfo;
import com.im.ijcs.api.ddl.dto.ModelInfo;
import com.im.ijcs.api.ddl.dto.PythonScriptInfo;
import com.im.ijcs.api.ddl.dto.QueryInfo;
import com.im.ijcs.api.ddl.dto.ScriptInfo;
import com.im.ijcs.api.ddl.dto.StructureIdMappingInfo;
import com.im.ijcs.api.ddl.dto.ViewConfigInfo;
import com.im.ijcs.api.ddl.dto.ViewInfo;
import com.im.ijcs.api.util.DFUser;

import java.util.List;
import java.util.Map;

/**
 * The schema service: reads a schema's model and its user items from the metadata tables, reads
 * database metadata, and performs operations that change the database and the model.
 */
public interface DDLService {

    /** The schema's model as the user may see it; null if it cannot be read. */
    ModelInfo getModel(DFUser user, boolean userCanEditModel, DFFeedback feedback);

    /**
     * Returns the views of one data tree only; the overload below returns those of every data tree
     * at once.
     */
    List<ViewInfo> getViewsForUser(String dataTreeID, DFUser user, SharingPrivilege sharedFor);

    /** The user's views of every data tree, by data tree id. */
    Map<? extends String, List<? extends ViewInfo>> getViewsForUser(DFUser user, SharingPrivilege sharedFor);

    List<ViewConfigInfo> getFullViewsForUser(String dataTreeID, DFUser user, SharingPrivilege sharedFor);

    ViewConfigInfo getFullView(ViewInfo vi);

    ListInfo getFullList(ListInfo li);

    List<QueryInfo> getQueriesForUser(String dataTreeID, DFUser user, SharingPrivilege sharedFor);

    List<ScriptInfo> getScriptsForUser(String scriptParentID, DFUser user, SharingPrivilege sharedFor);

    List<ListInfo> getListsForUser(String entityID, String entityIDField, List<String> allFieldIDs, DFUser user,
            SharingPrivilege sharedFor);

    DFSharing getCustomItemSharing(String itemId);

    List<ExportTemplateInfo> getExportTemplatesForUser(String dataTreeId, DFUser user, SharingPrivilege sharedFor);

    List<PythonScriptInfo> getPythonScriptsForUser(String dataTreeId, DFUser user, SharingPrivilege sharedFor);

    String[] getAllTableNames(String schema);

    String[] getAllViewNames(String schema);

    DBTableInfo getTableInfoFull(String schema, String name);

    /** Reads the table's metadata from the database, bypassing the cache. */
    DBTableInfo getTableInfoIgnoreCache(String schema, String name, DFFeedback feedback);

    List<DBIndexInfo> getIndexInfos(String schema, String tableName);

    InvocationDescription performOperation(OperationDefinition def, DFFeedback feedback);

    /** Runs the operations in order, then persists the model changes they produced. */
    InvocationDescription performOperations(List<OperationDefinition> defs, DFFeedback feedback);

    /** Persists the model changes already recorded in desc. */
    InvocationDescription performChanges(InvocationDescription desc, DFFeedback feedback);

    boolean isLoggingEnabled();

    String getSchemaID();

    String getUserName();

    /**
     * A hash may match several stored structures, so the result is a list; getStructureById
     * returns a single one.
     */
    List<StructureIdMappingInfo> getMatchingStructures(String structureHash);

    void addStructure(StructureIdMappingInfo structure);

    StructureIdMappingInfo getStructureById(String id);

    void addConnectCustomItem(ConnectCustomItemInfo dto);

    /** Null when there is no such item. */
    ConnectCustomItemInfo getConnectCustomItem(String ownerName, String type);

    void updateConnectCustomItem(ConnectCustomItemInfo connectCustomItemInfo);

    List<ApiKeyInfo> getApiKeys();

    void createApiKey(ApiKeyInfo info);

    void updateApiKey(ApiKeyInfo info);

    void deleteApiKey(String id);
}
