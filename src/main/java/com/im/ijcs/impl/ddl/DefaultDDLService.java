/*
 * Builds the schema model a given user may see from the metadata tables, and applies
 * schema-changing operations back to those tables. getModel reads visibility restrictions, the
 * persisted schema items and the user's readable custom items (lists, fields, scripts, views,
 * queries). It turns them into role-filtered entities, relationships and data trees, then
 * initializes the table manager either from synthesized table set infos or from the database.
 * performOperations runs operations looked up as Spring beans on a shared InvocationDescription,
 * persists each recorded change through a persister chosen by the item's type, and logs the
 * invocation when the schema asks for it. The schema ID, table manager, platform and username come
 * from setters and must be set before the methods that read them; getModel stores the SchemaInfo
 * that isLoggingEnabled reads later.
 */
package com.im.ijcs.impl.ddl;

import com.chemaxon.ijc.db.dao.schema.api.ApiKeyDto;
import com.chemaxon.ijc.db.dao.schema.api.ApiKeysDao;
import com.chemaxon.ijc.db.dao.schema.api.ConnectCustomItemDto;
import com.chemaxon.ijc.db.dao.schema.api.ConnectCustomItemsDao;
import com.chemaxon.ijc.db.dao.schema.api.ConnectStructureIdMappingDao;
import com.chemaxon.ijc.db.dao.schema.api.ConnectStructureIdMappingDto;
import com.chemaxon.ijc.db.dao.schema.api.IjcCustomItemsDao;
import com.chemaxon.ijc.db.dao.schema.api.IjcCustomItemsDto;
import com.chemaxon.ijc.db.dao.schema.api.IjcItemInventoryDao;
import com.chemaxon.ijc.db.dao.schema.api.IjcItemInventoryDto;
import com.chemaxon.ijc.db.dao.schema.api.IjcLoggingDao;
import com.chemaxon.ijc.db.dao.schema.api.IjcMetadataDao;
import com.chemaxon.ijc.db.dao.schema.api.IjcSchemaDaoFactory;
import com.chemaxon.ijc.db.dao.schema.api.IjcSchemaDto;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Function;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.im.commons.db.ChangeLog;
import com.im.commons.db.DatabasePlatform;
import com.im.commons.db.ddl.AbstractInfo;
import com.im.commons.db.ddl.DBDatabaseInfo;
import com.im.commons.db.ddl.DBIndexInfo;
import com.im.commons.db.ddl.DBItemsCache;
import com.im.commons.db.ddl.DBTableInfo;
import com.im.commons.db.ddl.tablesets.TableSetInfo;
import com.im.commons.db.util.SchemaQualifiedName;
import com.im.commons.progress.DFFeedback;
import com.im.commons.sharing.DFSharing;
import com.im.commons.sharing.SharingPrivilege;
import com.im.ijcs.api.OperationDefinition;
import com.im.ijcs.api.ddl.DDLService;
import com.im.ijcs.api.ddl.FieldInfoUpdater;
import com.im.ijcs.api.ddl.JChemTableManager;
import com.im.ijcs.api.ddl.Operation;
import com.im.ijcs.api.ddl.dto.AbstractEntityInfo;
import com.im.ijcs.api.ddl.dto.AbstractFieldInfo;
import com.im.ijcs.api.ddl.dto.AbstractItemInfo;
import com.im.ijcs.api.ddl.dto.ApiKeyInfo;
import com.im.ijcs.api.ddl.dto.ConnectCustomItemInfo;
import com.im.ijcs.api.ddl.dto.DataTreeInfo;
import com.im.ijcs.api.ddl.dto.DataTreeSortInfo;
import com.im.ijcs.api.ddl.dto.EntityInfo;
import com.im.ijcs.api.ddl.dto.ExportTemplateInfo;
import com.im.ijcs.api.ddl.dto.FieldInfo;
import com.im.ijcs.api.ddl.dto.InfoUtils;
import com.im.ijcs.api.ddl.dto.InvocationDescription;
import com.im.ijcs.api.ddl.dto.ItemPersistentInfo;
import com.im.ijcs.api.ddl.dto.ListInfo;
import com.im.ijcs.api.ddl.dto.ModelChangeDescription;
import com.im.ijcs.api.ddl.dto.ModelInfo;
import com.im.ijcs.api.ddl.dto.PropInfo;
import com.im.ijcs.api.ddl.dto.PythonScriptInfo;
import com.im.ijcs.api.ddl.dto.QueryInfo;
import com.im.ijcs.api.ddl.dto.RelationshipInfo;
import com.im.ijcs.api.ddl.dto.SchemaInfo;
import com.im.ijcs.api.ddl.dto.SchemaItemPersistentInfo;
import com.im.ijcs.api.ddl.dto.ScriptInfo;
import com.im.ijcs.api.ddl.dto.StructureIdMappingInfo;
import com.im.ijcs.api.ddl.dto.UserItemInfo;
import com.im.ijcs.api.ddl.dto.ViewConfigInfo;
import com.im.ijcs.api.ddl.dto.ViewInfo;
import com.im.ijcs.api.ddl.dto.VisibilityRestrictionsInfo;
import com.im.ijcs.api.util.DFUser;
import com.im.ijcs.impl.ddl.operations.AbstractOperation;
import com.im.ijcs.impl.feedback.DFServerFeedbackImpl;
import com.im.ijcs.impl.util.DtoUtils;

import java.io.IOException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.openide.util.Lookup;
import org.springframework.beans.BeansException;
import org.springframework.beans.PropertyValue;
import org.springframework.beans.PropertyValues;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.util.StopWatch;
import org.springframework.validation.DataBinder;

/**
 * Default server--side implementation of {@code DDLService} interface. This is
 * spring-aware so that operations can be looked up as beans of the application
 * context.
 *
 * Reads the model from the metadata tables, performs operations upon it and
 * persists the resulting metadata changes.
 */
public final class DefaultDDLService
        implements DDLService, ApplicationContextAware {

    private static final Logger LOG = Logger.getLogger(DefaultDDLService.class.getName());
    //
    private final IjcCustomItemsDao ijcCustomItemsDao;
    /**
     * The data access objects are fixed at construction, either made by the shared DAO factory for
     * a platform or passed in directly; every metadata read and write goes through one of them.
     */
    private final IjcMetadataDao ijcMetadataDao;
    private final IjcItemInventoryDao ijcItemInventoryDao;
    private final IjcLoggingDao ijcLoggingDao;
    private final ConnectCustomItemsDao connectCustomItemsDao;
    private final ConnectStructureIdMappingDao connectStructureIdMappingDao;
    private final ApiKeysDao ijcApiKeysDao;

    /**
     * Must be set before getModel, getEntities or any table lookup, since those dereference it;
     * its DB items cache supplies the default schema used to qualify entity, relationship and
     * sequence names.
     */
    private JChemTableManager tableManager;
    /**
     * Set through setUsername; it becomes the invoking user of performOperations and the user
     * recorded by logInvocation, independent of the DFUser passed to getModel.
     */
    private String username;
    /**
     * Holds the last SchemaInfo built by getModel and stays null until then, so isLoggingEnabled
     * reports false before the first model is read.
     */
    private SchemaInfo schemaInfo;
    /**
     * Supplies the DBDatabaseInfo and the metadata table names that getModel places in the
     * ModelInfo.
     */
    private DatabasePlatform dbPlatform;

    /**
     * Spring context used as the source of operation beans; while it is null, getOperation returns
     * null.
     */
    private ApplicationContext context;
    /**
     * Keys every metadata, custom item, inventory and API key query; setSchemaID rejects null.
     */
    private String schemaID;
    /**
     * Fixed to CLIENT_SERVER, so getModel hands out the table manager's own cache instead of a
     * clone, and applyModelChanges never calls updateLocalModel.
     */
    private final ModeOfOperation mode = ModeOfOperation.CLIENT_SERVER;
    /**
     * Both persisters receive this service; findMetaDataPersister picks one of them for each
     * changed item, and getEntities also uses the schema persister directly for upgrades.
     */
    private final IJCSchemaMetaDataPersister ijcSchemaPersister = new IJCSchemaMetaDataPersister(this);
    private final CustomItemsMetaDataPersister ijcCustomItemsPersister = new CustomItemsMetaDataPersister(this);

    /**
     * Obtains each DAO from the shared factory for the given platform; the table manager,
     * platform, schema ID and username still have to be supplied through setters.
     */
    public DefaultDDLService(DatabasePlatform platform) {
        ijcCustomItemsDao = IjcSchemaDaoFactory.getInstance().createIjcCustomItemsDao(platform);
        ijcMetadataDao = IjcSchemaDaoFactory.getInstance().createIjcMetadataDao(platform);
        ijcItemInventoryDao = IjcSchemaDaoFactory.getInstance().createIjcItemInventoryDao(platform);
        ijcLoggingDao = IjcSchemaDaoFactory.getInstance().createIjcLoggingDao(platform);
        connectCustomItemsDao = IjcSchemaDaoFactory.getInstance().createConnectCustomItemsDao(platform);
        connectStructureIdMappingDao = IjcSchemaDaoFactory.getInstance().createConnectStructureIdMappingDao(platform);
        ijcApiKeysDao = IjcSchemaDaoFactory.getInstance().createIjcApiKeysDao(platform);
    }

    /**
     * Takes each DAO ready-made instead of creating it from a platform; the remaining
     * collaborators are still set through setters.
     */
    public DefaultDDLService(IjcCustomItemsDao ijcCustomItemsDao,
            IjcMetadataDao ijcMetadataDao, IjcItemInventoryDao ijcItemInventoryDao,
            IjcLoggingDao ijcLoggingDao, ConnectCustomItemsDao connectCustomItemsDao,
            ConnectStructureIdMappingDao connectStructureIdMappingDao,
            ApiKeysDao apiKeysDao) {
        this.ijcCustomItemsDao = ijcCustomItemsDao;
        this.ijcMetadataDao = ijcMetadataDao;
        this.ijcItemInventoryDao = ijcItemInventoryDao;
        this.ijcLoggingDao = ijcLoggingDao;
        this.connectCustomItemsDao = connectCustomItemsDao;
        this.connectStructureIdMappingDao = connectStructureIdMappingDao;
        this.ijcApiKeysDao = apiKeysDao;
    }

    private static void logUserAndAuthorities(DFUser user, boolean userCanEditModel) {

        StringBuilder b = new StringBuilder();

        b.append("Getting model for user ").append(user.getUsername()).append(" with roles");

        Collection<? extends GrantedAuthority> auths = user.getRoles();
        if (auths == null || auths.isEmpty()) {
            b.append(" <none>");
        } else {
            for (GrantedAuthority auth : auths) {
                b.append(' ');
                b.append(auth.getAuthority());
            }
        }

        b.append("; ");
        b.append(userCanEditModel ? "user can edit model" : "user can't edit model");

        LOG.info(b.toString());
    }

    /**
     * Every step is timed on one StopWatch, whose report is logged once the model is built. Side
     * effects: the schemaInfo field is replaced, the table manager is re-initialized, and
     * getEntities may persist upgraded entities. An IOException (missing or duplicated schema
     * item, two incrementers on one entity) makes the method log and return null; other exceptions
     * propagate.
     */
    @Override
    public ModelInfo getModel(DFUser user, boolean userCanEditModel, DFFeedback feedback) {

        StopWatch clock = new StopWatch("Reading ModelInfo from metadata tables");
        clock.start("Logging user and authorities");
        logUserAndAuthorities(user, userCanEditModel);
        clock.stop();

        final String _username = user.getUsername();
        // The roles are copied once so every DAO call and visibility check sees the same list;
        // Guava's copyOf throws on a null collection or null elements.
        final List<? extends GrantedAuthority> auths = ImmutableList.copyOf(user.getRoles());

        try {

            // get restrictions
            clock.start("Fetching items restrictions");
            // Restrictions are read first because entities, fields, relationships and data trees
            // are all filtered against them below.
            VisibilityRestrictionsInfo visibilityRestrictions = fetchVisibilityRestrictions();
            clock.stop();

            // get IJC persisted metadata
            clock.start("Fetching items");
            // Groups all schema items by generic type, e.g. "SCHEMA", "ENTITY", "FIELD",
            // "RELATIONSHIP" and "DATATREE"; a type with no items has no entry, which is why later
            // lookups are null-checked.
            final Map<String, List<IjcSchemaDto>> genericType2item = fetchSchemaItems();
            // Throws IOException unless exactly one SCHEMA item exists; its XML is unmarshalled
            // further down.
            final IjcSchemaDto schema = getSchemaPersistedItem(genericType2item);
            clock.stop();

            // get IJC custom items
            clock.start("Fetching lists");
            // Lists are read without their data and only where the user has READ privilege; the
            // map is keyed by parent id and shared by every entity and field in getEntities.
            final Map<String, List<IjcCustomItemsDto>> listItems
                    = ijcCustomItemsDao.getCustomItemsNoData(getSchemaID(), _username, "LIST", auths, SharingPrivilege.READ);
            clock.stop();

            clock.start("Fetching custom fields");
            // Custom fields are read with data because buildFieldInfoFromDTO unmarshals their
            // contents; this map is keyed by the owning entity's item id.
            final Map<String, List<IjcCustomItemsDto>> customFields = ijcCustomItemsDao.getCustomItems(getSchemaID(), _username, "FIELD", auths, SharingPrivilege.READ);
            clock.stop();

            clock.start("Extracting fields");
            List<IjcSchemaDto> allFldItems = genericType2item.get("FIELD");
            // Field items are grouped by parent id so getEntities can look up each entity's fields
            // by the entity's item id.
            Map<String, List<IjcSchemaDto>> fieldMap = IjcSchemaDto.createMapByParentId(allFldItems);
            clock.stop();

            clock.start("Extracting entities");
            List<IjcSchemaDto> etyItems = genericType2item.get("ENTITY");
            // All entities are built before filtering, because the unfiltered list is what table
            // set synthesis uses below; only the filtered list goes into the SchemaInfo.
            List<AbstractEntityInfo> allEntities = getEntities(_username, etyItems, fieldMap, customFields, listItems);
            // Hides the entities and fields whose ids carry roles the user lacks; an entity that
            // is hidden takes all its fields with it.
            List<AbstractEntityInfo> entities = visibleEntitiesAndFields(allEntities, visibilityRestrictions, auths);
            clock.stop();

            clock.start("Extracting relationships");
            final List<RelationshipInfo> relationships = new ArrayList<>();
            // visible returns null when the schema has no relationship items, hence the null check
            // rather than an emptiness check.
            List<IjcSchemaDto> relItems = visible(genericType2item.get("RELATIONSHIP"), visibilityRestrictions, auths);
            if (relItems != null) {
                // NOTE: the constructed relationships have schema with synonym replaced
                String defaultSchema = tableManager.getDBItemsCache().getDefaultSchema();
                for (IjcSchemaDto relItem : relItems) {
                    try {
                        RelationshipInfo relationshipDTO = DtoUtils.getRelationship(relItem);
                        // add the default schema where the relationship has none
                        relationshipDTO = DtoUtils.fixSchemaNameForRelationship(relationshipDTO, defaultSchema);
                        relationships.add(relationshipDTO);
                    } catch (Exception ex) {
                        LOG.log(Level.SEVERE, null, ex);
                    }
                }
            }
            clock.stop();

            clock.start("Fetching scripts");
            // Scripts are read outside the data tree branch because schema-level scripts, keyed by
            // the schema ID, are built further down even when there are no data trees.
            final Map<String, List<IjcCustomItemsDto>> scriptItems = ijcCustomItemsDao.getCustomItems(getSchemaID(), _username, "SCRIPT", auths, SharingPrivilege.READ);
            clock.stop();

            clock.start("Extracting data trees");
            List<DataTreeInfo> dataTrees = new ArrayList<>();
            // Data trees pass the same visibility filter; views, queries and sort infos are only
            // read when at least one data tree item exists.
            List<IjcSchemaDto> dtItems = visible(genericType2item.get("DATATREE"), visibilityRestrictions, auths);
            clock.stop();
            if (dtItems != null) {

                clock.start("Extracting views");
                final Map<String, List<IjcCustomItemsDto>> viewDTOMap = ijcCustomItemsDao.getCustomItemsNoData(getSchemaID(), _username, "VIEW", auths, SharingPrivilege.READ);
                clock.stop();

                clock.start("Extracting queries");
                final Map<String, List<IjcCustomItemsDto>> queryItems = ijcCustomItemsDao.getCustomItems(getSchemaID(), _username, "QUERY", auths, SharingPrivilege.READ);
                clock.stop();

                clock.start("Extracting sort infos");
                // Sort infos are per-user inventory entries of type "DATATREE_PERSISTED_SORT";
                // they are indexed by item id so getDataTrees can find each tree's entry by its
                // id.
                List<? extends IjcItemInventoryDto> dataTreeSortInfoDtos = ijcItemInventoryDao.getUserInventoryForUser(schemaID, _username, "DATATREE_PERSISTED_SORT");
                Map<String, IjcItemInventoryDto> dataTreeSortInfosMap = clusterByItemId(dataTreeSortInfoDtos);
                clock.stop();

                clock.start("Building DataTreeInfo");
                dataTrees = getDataTrees(dtItems, dataTreeSortInfosMap, viewDTOMap, queryItems, scriptItems);
                clock.stop();
            }

            clock.start("Building ScriptInfos");
            // Only scripts whose parent id is the schema ID become schema-level scripts; those
            // under a data tree are attached by getDataTrees instead.
            List<ScriptInfo> scripts = buildItemInfosFromMap(scriptItems, schemaID, ScriptInfo.builder());
            clock.stop();

            clock.start("Building SchemaInfo");
            String xml = schema.getData();
            schemaInfo = InfoUtils.unmarshall(xml, SchemaInfo.class);
            // The unmarshalled SchemaInfo is rebuilt with the entities, relationships, data trees,
            // scripts and restrictions gathered above and kept in the field for later calls.
            schemaInfo = new SchemaInfo(schemaInfo, entities, relationships, dataTrees, scripts, visibilityRestrictions);

            // EAGER is the default; an XATTR_SCHEMA_INIT_MODE attribute overrides it, the last
            // such attribute wins, and a value that names no constant makes valueOf throw
            // IllegalArgumentException.
            SchemaInfo.PerformanceMode performanceMode = SchemaInfo.PerformanceMode.EAGER;
            for (PropInfo propInfo : schemaInfo.getXAttributes()) {
                if (propInfo.getName().equals("XATTR_SCHEMA_INIT_MODE")) {
                    performanceMode = SchemaInfo.PerformanceMode.valueOf(propInfo.getValue());
                }
            }
            clock.stop();

            clock.start("Initializing TableManager");
            // The table manager learns the schema's database schema names before its table set
            // infos are initialized below.
            tableManager.setDBSchemas(schemaInfo.getDbSchemasNames(), feedback);
            clock.stop();

            // Three cases: an editor runs synthesis only to derive the refresh flag and then loads
            // from the database; a non-editor in CACHING mode skips synthesis, keeps the flag
            // false and loads from the database; any other non-editor uses the synthesized infos
            // unless synthesis returns null, which sets the flag and falls back to loading.
            Collection<? extends TableSetInfo> syntheticTsis = null;
            boolean refreshIjcMetadata = false;
            if (userCanEditModel) {
                syntheticTsis = TSISynthesizers.synthesizeTsi(allEntities, (JChemTableManagerImpl) tableManager, feedback, true);
                // a null result means the metadata needs to be refreshed
                refreshIjcMetadata = syntheticTsis == null;
                // editors load the table infos from the database instead
                syntheticTsis = null;

            } else if (performanceMode != SchemaInfo.PerformanceMode.CACHING) {
                clock.start("Synthesizing TableSetInfos");
                syntheticTsis = TSISynthesizers.synthesizeTsi(allEntities, (JChemTableManagerImpl) tableManager, feedback, false);
                refreshIjcMetadata = syntheticTsis == null;
                clock.stop();
            }

            clock.start("Building ModelInfo");
            DBDatabaseInfo dbInfo = dbPlatform.getDBInfo();
            Set<String> systemTables = dbPlatform.getMetaTableNames();

            // Synthesized infos are passed alone; otherwise the table manager gets table infos for
            // virtual entities plus the qualified names of the non-virtual tables to load.
            if (syntheticTsis != null) {
                LOG.log(Level.INFO, "Using synthetic database info in mode: {0}", performanceMode);
                tableManager.initTableSetInfos(performanceMode, syntheticTsis, null, null, feedback);
            } else {
                LOG.log(Level.INFO, "Loading database info in mode: {0}", performanceMode);
                tableManager.initTableSetInfos(performanceMode, null, collectVirtualTi(schemaInfo), collectTableNames(schemaInfo), feedback);
            }

            DBItemsCache dbItems = null;
            // CLIENT_SERVER shares the table manager's live cache with the ModelInfo, while
            // THREE_TIER would give it an independent clone; the default branch rejects any
            // further constant.
            switch (mode) {
                case CLIENT_SERVER:
                    dbItems = tableManager.getDBItemsCache();
                    break;
                case THREE_TIER:
                    dbItems = tableManager.getDBItemsCache().clone();
                    break;
                default:
                    throw new IllegalStateException("Expecting either " + ModeOfOperation.CLIENT_SERVER + " or " + ModeOfOperation.THREE_TIER);
            }

            // The refresh flag derived from synthesis travels to the caller inside the ModelInfo
            // alongside the schema, database info, system tables and item cache.
            ModelInfo modelInfo = new ModelInfo(schemaInfo,
                    dbInfo,
                    systemTables,
                    dbItems,
                    refreshIjcMetadata);

            clock.stop();
            LOG.info(clock.prettyPrint());

            return modelInfo;
        } catch (IOException ioe) {
            LOG.log(Level.SEVERE, null, ioe);
            return null;
        }
    }

    /**
     * Views for one data tree, read without their data; a tree with no views yields an empty list,
     * and an item whose parent id differs from the key fails the argument check.
     */
    @Override
    public List<ViewInfo> getViewsForUser(String dataTreeID, DFUser user, SharingPrivilege sharedFor) {

        List<? extends GrantedAuthority> auths = ImmutableList.copyOf(user.getRoles());

        Map<String, List<IjcCustomItemsDto>> items = ijcCustomItemsDao.getCustomItemsNoData(getSchemaID(),
                user.getUsername(),
                "VIEW", auths, sharedFor);

        return buildItemInfosFromMap(items, dataTreeID, ViewInfo.builder());
    }

    /**
     * Returns every readable view grouped by parent id; each group is built with its key as the
     * parent id to check.
     */
    @Override
    public Map<? extends String, List<? extends ViewInfo>> getViewsForUser(DFUser user, SharingPrivilege sharedFor) {
        List<? extends GrantedAuthority> auths = ImmutableList.copyOf(user.getRoles());

        Map<String, List<IjcCustomItemsDto>> itemsMap = ijcCustomItemsDao.getCustomItemsNoData(getSchemaID(),
                user.getUsername(),
                "VIEW", auths, sharedFor);

        Map<String, List<? extends ViewInfo>> views = Maps.newHashMap();
        for (Map.Entry<String, List<IjcCustomItemsDto>> item : itemsMap.entrySet()) {
            views.put(item.getKey(), //
                    buildItemInfosFromCustomItems(item.getValue(), ViewInfo.builder(), item.getKey()));
        }
        return views;
    }

    /**
     * Same selection as getViewsForUser, but read with data and built as ViewConfigInfo.
     */
    @Override
    public List<ViewConfigInfo> getFullViewsForUser(String dataTreeID, DFUser user, SharingPrivilege sharedFor) {

        List<? extends GrantedAuthority> auths = ImmutableList.copyOf(user.getRoles());

        Map<String, List<IjcCustomItemsDto>> items = ijcCustomItemsDao.getCustomItems(getSchemaID(),
                user.getUsername(),
                "VIEW", auths, sharedFor);

        return buildItemInfosFromMap(items, dataTreeID, ViewConfigInfo.builder());
    }

    @Override
    public ViewConfigInfo getFullView(ViewInfo vi) {

        // Loads the full stored item, including data, for a view described only by its header
        // info.
        IjcCustomItemsDto item = ijcCustomItemsDao.getFullCustomItem(vi);
        return DtoUtils.buildUserItemFromDTO(item, ViewConfigInfo.builder());
    }

    @Override
    public ListInfo getFullList(ListInfo li) {

        // Loads the full stored item, including data, for a list read earlier without data.
        IjcCustomItemsDto item = ijcCustomItemsDao.getFullCustomItem(li);
        return DtoUtils.buildUserItemFromDTO(item, ListInfo.builder());
    }

    @Override
    public List<QueryInfo> getQueriesForUser(String dataTreeID, DFUser user, SharingPrivilege sharedFor) {

        // Reads every query the user may access at the given privilege and keeps those under the
        // given data tree id.
        Map<String, List<IjcCustomItemsDto>> itemsMap = ijcCustomItemsDao.getCustomItems(getSchemaID(),
                user.getUsername(),
                "QUERY", ImmutableList.copyOf(user.getRoles()), sharedFor);

        return buildItemInfosFromMap(itemsMap, dataTreeID, QueryInfo.builder());
    }

    @Override
    public List<ScriptInfo> getScriptsForUser(String scriptParentID, DFUser user, SharingPrivilege sharedFor) {

        // Same pattern for scripts, keyed by whatever parent id is passed, a data tree or the
        // schema.
        Map<String, List<IjcCustomItemsDto>> itemsMap = ijcCustomItemsDao.getCustomItems(getSchemaID(),
                user.getUsername(),
                "SCRIPT", ImmutableList.copyOf(user.getRoles()), sharedFor);

        return buildItemInfosFromMap(itemsMap, scriptParentID, ScriptInfo.builder());
    }

    /**
     * Lists stored under the entity id are reparented to the id field, while each field's lists
     * keep the field id; the entity's lists come first, then those of each field in the given
     * order. Example: entityID "E1", entityIDField "F1": a list stored under "E1" comes back with
     * parent "F1".
     */
    @Override
    public List<ListInfo> getListsForUser(String entityID,
            String entityIDField,
            List<String> allFieldIDs,
            DFUser user,
            SharingPrivilege sharedFor) {

        Map<String, List<IjcCustomItemsDto>> listMap = ijcCustomItemsDao.getCustomItems(getSchemaID(),
                user.getUsername(),
                "LIST", ImmutableList.copyOf(user.getRoles()), sharedFor);

        List<ListInfo> lists = new ArrayList<>();
        List<ListInfo> entityLists = buildListInfosFromCustomItems(entityID, entityIDField, listMap);
        lists.addAll(entityLists);

        for (String fldID : allFieldIDs) {
            List<ListInfo> fieldLists = buildListInfosFromCustomItems(fldID, fldID, listMap);
            lists.addAll(fieldLists);
        }
        return lists;
    }

    @Override
    public DFSharing getCustomItemSharing(String itemId) {
        // Sharing is read for the item within the current schema.
        return ijcCustomItemsDao.getSharing(getSchemaID(), itemId);
    }

    /**
     * Only the VISIBILITY kind of restriction is used; its inner map is handed to
     * VisibilityRestrictionsInfo, from which isItemAllowedForRole reads role sets by item id.
     */
    private VisibilityRestrictionsInfo fetchVisibilityRestrictions() {
        LOG.log(Level.FINE, "Reading items visibility for schema {0}", new Object[]{schemaID});
        long start = System.currentTimeMillis();
        Map<String, Map<String, Set<String>>> restrictions = ijcMetadataDao.getRestrictionsForSchemaItems(schemaID);
        VisibilityRestrictionsInfo visibilityRestrictions = new VisibilityRestrictionsInfo(restrictions.get(Restrictions.VISIBILITY.toString()));
        long finish = System.currentTimeMillis();
        LOG.log(Level.FINE, "  reading items visibility took {0}ms", (finish - start));
        return visibilityRestrictions;
    }

    /**
     * Reads every schema item in one DAO call and logs the elapsed milliseconds at FINE.
     */
    private Map<String, List<IjcSchemaDto>> fetchSchemaItems() throws IOException {
        LOG.log(Level.FINE, "Reading items for schema {0}", new Object[]{schemaID});
        long start = System.currentTimeMillis();

        Map<String, List<IjcSchemaDto>> genericType2item = ijcMetadataDao.getAllIJCSchemaItems(schemaID);
        long finish = System.currentTimeMillis();
        LOG.log(Level.FINE, "  reading items took {0}ms", (finish - start));
        return genericType2item;
    }

    /**
     * Example: two SCHEMA items give "expected 1 item ... found 2"; a missing entry or an empty
     * list both give the "could not be found" message.
     */
    private IjcSchemaDto getSchemaPersistedItem(final Map<String, List<IjcSchemaDto>> genericType2item) throws IOException {
        List<IjcSchemaDto> items = genericType2item.get("SCHEMA");

        if (items != null && items.size() == 1) {
            return items.get(0);
        }
        if (items != null && !items.isEmpty()) {
            throw new IOException("Error reading schema: expected 1 item for schema with ID " + schemaID + ", found " + items.size());
        }
        throw new IOException("Error reading schema: schema with ID " + schemaID + " could not be found. It might have been deleted.");
    }

    /**
     * For each entity item, in order: unmarshal it with the class for its impl type and qualify
     * its schema, gather the entity's and fields' lists, build its schema fields through the field
     * info updaters, append the user's own custom fields, and rebuild the entity. A field carrying
     * an incrementer is upgraded: the incrementer becomes the entity's value generator and both
     * items are persisted at once under the given username.
     */
    private List<AbstractEntityInfo> getEntities(String username,
            List<IjcSchemaDto> etyItems,
            Map<String, List<IjcSchemaDto>> fieldMap,
            Map<String, List<IjcCustomItemsDto>> customItems,
            Map<String, List<IjcCustomItemsDto>> listMap) throws IOException {

        // NOTE: the constructed entities have their schema names with synonym replaced
        String defaultSchema = tableManager.getDBItemsCache().getDefaultSchema();

        List<AbstractEntityInfo> result = new ArrayList<>();
        // Updaters are looked up once per call from the default Lookup and applied in lookup order
        // to every schema field, but not to custom fields.
        Collection<? extends FieldInfoUpdater> fieldInfoUpdaters = Lookup.getDefault().lookupAll(FieldInfoUpdater.class);

        for (IjcSchemaDto eItem : etyItems) {

            String xml = eItem.getData();
            Class<? extends AbstractEntityInfo> entityClass = DtoUtils.getInfo(AbstractEntityInfo.class, eItem.getImplType());
            AbstractEntityInfo entityDTO = InfoUtils.unmarshallEntityAndFixSchemaName(xml, entityClass, defaultSchema);

            // The three upgrade variables are only ever set together, when a field with an
            // incrementer is found.
            EntityInfo.ValueGeneratorDTO valueGenerator = null;
            FieldInfo oldIdField = null;
            FieldInfo newIdField = null;

            List<AbstractFieldInfo> fields = new ArrayList<>();
            List<ListInfo> lists = new ArrayList<>();

            // O(n^2) - change?
            String idFieldID = entityDTO.getPrimaryKeyColumn().getIdFieldId();
            List<ListInfo> entityLists = buildListInfosFromCustomItems(entityDTO.getId(), idFieldID, listMap);
            lists.addAll(entityLists);

            // An entity with no field items keeps only its custom fields, if any.
            List<IjcSchemaDto> fieldItems = fieldMap.get(eItem.getItemId());
            if (fieldItems != null) {
                for (IjcSchemaDto fldItem : fieldItems) {
                    Class<? extends AbstractFieldInfo> fieldClass = DtoUtils.getInfo(AbstractFieldInfo.class, fldItem.getImplType());

                    AbstractFieldInfo fieldInfo = InfoUtils.unmarshall(fldItem.getData(), fieldClass);

                    // this code applies to FieldInfo only: the incrementer is moved to the entity's value generator
                    if (fieldInfo instanceof FieldInfo) {
                        FieldInfo fieldDTO = (FieldInfo) fieldInfo;
                        FieldInfo.IncrementerInfo incrementer = fieldDTO.getIncrementer();
                        if (incrementer != null) {
                            if (valueGenerator != null) {
                                // A second incrementer aborts the whole model read: getModel
                                // catches the IOException and returns null.
                                throw new IOException("Error reading schema: more than one field on entity has incrementer "
                                        + fieldDTO.getId() + ", " + fieldDTO.getName());
                            }
                            valueGenerator = new EntityInfo.ValueGeneratorDTO(incrementer.getParams(), incrementer.getType());
                            oldIdField = fieldDTO;
                            // The copy without an incrementer replaces the original field in the
                            // list, so updaters and the rebuilt entity see the upgraded field.
                            newIdField = new FieldInfo(fieldDTO, (FieldInfo.IncrementerInfo) null);
                            LOG.log(Level.INFO, "Upgrade - removing incrementer from field {0} ({1})", new Object[]{fieldDTO.getId(), fieldDTO.getName()});
                            fieldInfo = newIdField;
                        }
                    }

                    for (FieldInfoUpdater fiu : fieldInfoUpdaters) {
                        fiu.updateFieldInfo(fieldInfo, entityDTO);
                    }

                    fields.add(fieldInfo);

                    // O(n^2) - change?
                    List<ListInfo> fieldLists = buildListInfosFromCustomItems(fieldInfo.getId(), fieldInfo.getId(), listMap);
                    lists.addAll(fieldLists);
                }
            }
            // Only items of generic type "FIELD" are taken; built with owner and sharing set, they
            // are later routed to the custom items persister by findMetaDataPersister.
            List<IjcCustomItemsDto> fieldCustItems = customItems.get(eItem.getItemId());
            if (fieldCustItems != null) {
                for (IjcCustomItemsDto fldCustItem : filterType(fieldCustItems, "FIELD")) {
                    AbstractFieldInfo fieldDTO = buildFieldInfoFromDTO(fldCustItem);
                    fields.add(fieldDTO);
                }
            }

            // updateFieldsAndLists returns a new entity; the original entityDTO is left as it was.
            AbstractEntityInfo upd = entityDTO.updateFieldsAndLists(fields, lists);
            if (upd instanceof EntityInfo) {
                EntityInfo ei = (EntityInfo) upd;
                if (valueGenerator != null && oldIdField != null && newIdField != null) {
                    EntityInfo newEntity = ei.updateValueGenerator(valueGenerator);
                    DFServerFeedbackImpl feedback = new DFServerFeedbackImpl();
                    // persist the upgraded entity and its id field
                    ijcSchemaPersister.updateItem(username, schemaID, ei, newEntity, feedback);
                    ijcSchemaPersister.updateItem(username, ei.getId(), oldIdField, newIdField, feedback);
                    LOG.log(Level.INFO, "Upgrade - adding value handler to entity {0} ({1})", new Object[]{ei.getId(), ei.getName()});
                    ei = newEntity;
                }
                // Every EntityInfo passes through sequence name qualification; other entity kinds
                // are added unchanged.
                upd = fixSchemaNameForSequence(ei);
            }
            result.add(upd);
        }

        return result;
    }

    private EntityInfo fixSchemaNameForSequence(EntityInfo entityInfo) {
        // qualifies an unqualified sequence name with the default schema
        EntityInfo.ValueGeneratorDTO valueGenerator = entityInfo.getValueGenerator();
        if (valueGenerator != null) {
            List<PropInfo> props = valueGenerator.getParams();
            for (PropInfo prop : props) {
                if ("sequenceName".equals(prop.getName())) {
                    String seqName = prop.getValue();
                    String defSchema = tableManager.getDBItemsCache().getDefaultSchema();
                    // A name containing "." counts as already qualified, and a null default schema
                    // leaves it alone; only the first "sequenceName" property is examined before
                    // the method returns.
                    if (defSchema != null && seqName != null && !seqName.contains(".")) {
                        String schemaPlusSeq = SchemaQualifiedName.schemaPlusTable(defSchema, seqName);

                        List<PropInfo> oldParams = valueGenerator.getParams();
                        // The property is replaced in a new parameter list, and a new value
                        // generator and entity are built from it.
                        List<PropInfo> newParams = PropInfo.addOrUpdateProperty(oldParams, "sequenceName", schemaPlusSeq);
                        EntityInfo.ValueGeneratorDTO newVG = valueGenerator.updateParams(newParams);
                        return entityInfo.updateValueGenerator(newVG);
                    }
                }
            }
        }
        return entityInfo;
    }

    /**
     * Each data tree, in item order, is combined with the user's sort info for it, and with the
     * views, queries and scripts whose parent id is the tree's item id.
     */
    private List<DataTreeInfo> getDataTrees(final List<IjcSchemaDto> dtItems,
            final Map<String, IjcItemInventoryDto> sortInfosMap,
            final Map<String, List<IjcCustomItemsDto>> viewDTOMap,
            final Map<String, List<IjcCustomItemsDto>> queryItemsMap,
            final Map<String, List<IjcCustomItemsDto>> scriptsMap) {
        List<DataTreeInfo> result = new ArrayList<>();
        for (Iterator<IjcSchemaDto> dtIt = dtItems.iterator(); dtIt.hasNext();) {

            IjcSchemaDto dtItem = dtIt.next();

            String dtId = dtItem.getItemId();
            IjcItemInventoryDto sortInfoDto = sortInfosMap.get(dtId);
            // The sort info is unmarshalled only when the user has one; otherwise the tree gets
            // null.
            DataTreeSortInfo sortInfo = sortInfoDto == null ? null
                    : InfoUtils.unmarshall(sortInfoDto.getData(), DataTreeSortInfo.class);

            List<ViewInfo> viewInfos = buildItemInfosFromMap(viewDTOMap, dtId, ViewInfo.builder());

            List<QueryInfo> queries = buildItemInfosFromMap(queryItemsMap, dtId, QueryInfo.builder());

            List<ScriptInfo> scripts = buildItemInfosFromMap(scriptsMap, dtId, ScriptInfo.builder());

            String xml = dtItem.getData();
            DataTreeInfo dataTreeDTO = InfoUtils.unmarshall(xml, DataTreeInfo.class);
            dataTreeDTO = new DataTreeInfo(dataTreeDTO,
                    sortInfo,
                    viewInfos,
                    queries,
                    scripts);
            result.add(dataTreeDTO);

        }
        return result;
    }

    /**
     * A parent id missing from the map yields an empty list.
     */
    private <T extends AbstractItemInfo> ImmutableList<T> buildItemInfosFromMap(Map<String, List<IjcCustomItemsDto>> map, final String parentId, final AbstractItemInfo.AbstractBuilder<T> builder) {
        return buildItemInfosFromCustomItems(map.get(parentId), builder, parentId);
    }

    /**
     * Guava's copyOf runs the transform immediately, so every item's parent id is checked on the
     * spot; a mismatch throws IllegalArgumentException "Parent ids don't match", and a null result
     * from the builder would make copyOf throw. The same builder instance is passed to every item.
     */
    private <T extends AbstractItemInfo> ImmutableList<T> buildItemInfosFromCustomItems(Iterable<IjcCustomItemsDto> items,
            final AbstractItemInfo.AbstractBuilder<T> builder,
            final String parentIdToCheck) {
        if (items == null) {
            return ImmutableList.of();
        }

        ImmutableList<T> infos = ImmutableList.copyOf(Iterables.transform(items, new Function<IjcCustomItemsDto, T>() {
            public T apply(IjcCustomItemsDto f) {
                Preconditions.checkArgument(parentIdToCheck.equals(f.getParentId()), "Parent ids don't match");
                return DtoUtils.buildUserItemFromDTO(f, builder);
            }
        }));
        return infos;
    }

    private Iterable<IjcCustomItemsDto> filterType(Iterable<IjcCustomItemsDto> items, final String genericType) {
        // The result is a lazy view, so the predicate runs again on each iteration.
        return Iterables.filter(items, new Predicate<IjcCustomItemsDto>() {

            public boolean apply(IjcCustomItemsDto input) {
                return genericType.equals(input.getGenericType());
            }
        });
    }

    private List<ListInfo> buildListInfosFromCustomItems(final String parentIdToFind,
            final String parentIdToUse,
            Map<String, List<IjcCustomItemsDto>> listMap) {

        // A parent with no entry yields an empty, unmodifiable list.
        if (listMap.get(parentIdToFind) == null) {
            return Collections.emptyList();
        }

        Iterable<IjcCustomItemsDto> listInfos = filterType(listMap.get(parentIdToFind), "LIST");

        // Lists keep only the "LIST" items, each rewritten to parentIdToUse; the following parent
        // check therefore compares against the rewritten id and passes.
        Iterable<IjcCustomItemsDto> items
                = Iterables.transform(listInfos, new Function<IjcCustomItemsDto, IjcCustomItemsDto>() {

                    public IjcCustomItemsDto apply(IjcCustomItemsDto f) {
                        Preconditions.checkArgument(parentIdToFind.equals(f.getParentId()));
                        return f.withParentId(parentIdToUse);
                    }
                });

        return buildItemInfosFromCustomItems(items, ListInfo.builder(), parentIdToUse);
    }

    @Override
    public List<ExportTemplateInfo> getExportTemplatesForUser(final String dataTreeId, final DFUser user, final SharingPrivilege sharedFor) {
        // Export templates under the given data tree, for items the user may access at sharedFor.
        Map<String, List<IjcCustomItemsDto>> itemsMap = ijcCustomItemsDao.getCustomItems(getSchemaID(),
                user.getUsername(),
                "EXPORT_TEMPLATE",
                ImmutableList.copyOf(user.getRoles()),
                sharedFor);

        return buildItemInfosFromMap(itemsMap, dataTreeId, ExportTemplateInfo.builder());
    }

    @Override
    public List<PythonScriptInfo> getPythonScriptsForUser(final String dataTreeId, final DFUser user, final SharingPrivilege sharedFor) {
        // Same pattern for Python scripts.
        Map<String, List<IjcCustomItemsDto>> itemsMap = ijcCustomItemsDao.getCustomItems(getSchemaID(),
                user.getUsername(),
                "PYTHON_SCRIPT",
                ImmutableList.copyOf(user.getRoles()),
                sharedFor);

        return buildItemInfosFromMap(itemsMap, dataTreeId, PythonScriptInfo.builder());
    }

    /**
     * The concrete field class comes from the item's impl type; setting the owner is what later
     * marks the field as a custom item for findMetaDataPersister.
     */
    private static AbstractFieldInfo buildFieldInfoFromDTO(IjcCustomItemsDto dto) {
        Class<? extends AbstractFieldInfo> fieldClass = DtoUtils.getInfo(AbstractFieldInfo.class, dto.getImplType());
        AbstractFieldInfo fieldInfo = InfoUtils.unmarshall(dto.getContents().get(), fieldClass);
        fieldInfo.setOwner(dto.getOwnerName());
        fieldInfo.setSharing(dto.getSharing());

        return fieldInfo;
    }

    public void setTableManager(JChemTableManager tableManager) {
        this.tableManager = tableManager;
    }

    public void setDbPlatform(DatabasePlatform dbPlatform) {
        this.dbPlatform = dbPlatform;
    }

    /**
     * A non-server setup makes the table manager load lazily through this service, so the table
     * manager must already be set; true does nothing.
     */
    public void setIsServer(boolean isServer) {
        if (!isServer) {
            tableManager.initLazyLoading(this);
        }
    }

    /**
     * Stored for getOperation, which reads operation beans from this context on each call.
     */
    public void setApplicationContext(ApplicationContext context) throws BeansException {
        this.context = context;
    }

    @Override
    public String[] getAllTableNames(String schema) {
        // The table and index lookups below delegate to the table manager and need it set first.
        return tableManager.getTableNames(schema);
    }

    @Override
    public String[] getAllViewNames(String schema) {
        return tableManager.getViewNames(schema);
    }

    public DBTableInfo getTableInfo(String schema, String name) {
        return tableManager.getTableInfo(schema, name);
    }

    @Override
    public DBTableInfo getTableInfoFull(String schema, String name) {
        return tableManager.getTableInfoFull(schema, name);
    }

    @Override
    public DBTableInfo getTableInfoIgnoreCache(String schema, String name, DFFeedback feedback) {
        return tableManager.getTableInfoIgnoreCache(schema, name, feedback);
    }

    @Override
    public List<DBIndexInfo> getIndexInfos(String schema, String tableName) {
        return tableManager.getIndexInfos(schema, tableName);
    }

    public DBIndexInfo getIndexInfo(String schema, String indexName) {
        return tableManager.getIndexInfo(schema, indexName);
    }

    /**
     * The beans of type AbstractOperation are fetched on every call and selected by bean name; an
     * unknown name or a missing context gives null.
     */
    AbstractOperation getOperation(String name) {
        if (context != null) {
            Map<String, AbstractOperation> beans = context.getBeansOfType(AbstractOperation.class);
            return beans.get(name);
        }
        return null;
    }

    @Override
    public InvocationDescription performOperation(OperationDefinition def, DFFeedback feedback) {
        // A single operation runs through the same path as a list of one.
        return performOperations(Collections.singletonList(def), feedback);
    }

    @Override
    public InvocationDescription performOperations(List<OperationDefinition> defs, DFFeedback feedback) {
        // Each call starts a fresh invocation description under the service's username.
        return performOperationsAndChanges(new InvocationDescription(username), defs, feedback);
    }

    @Override
    public InvocationDescription performChanges(InvocationDescription desc, DFFeedback feedback) {
        // Only the changes already recorded in desc are persisted; no operation is run.
        return performOperationsAndChanges(desc, Collections.<OperationDefinition>emptyList(), feedback);
    }

    /**
     * Operations run in list order and record their changes into desc; only after all have run
     * does applyModelChanges persist them, so an exception from an operation leaves that step
     * undone. The duration covers both the operations and persistence.
     */
    private InvocationDescription performOperationsAndChanges(InvocationDescription desc, List<OperationDefinition> defs, DFFeedback feedback) {
        Timestamp startTime = new Timestamp(new Date().getTime());
        final long durationStart = System.currentTimeMillis();
        for (OperationDefinition def : defs) {
            Operation op = createOperation(def);
            op.execute(desc, feedback);
        }
        applyModelChanges(desc, feedback);
        // Duration and start time are stored before logInvocation reads them.
        desc.setDuration(System.currentTimeMillis() - durationStart);
        desc.setStartTime(startTime);

        logInvocation(desc, desc.getDuration(), startTime);
        return desc;
    }

    private Operation createOperation(OperationDefinition def) {
        String name = def.getOperationName();
        PropertyValues pvs = def.getPropertyValues();
        LOG.log(Level.FINE, "Creating operation: {0}", name);
        // Each bound property is logged at FINE before binding.
        for (PropertyValue val : pvs.getPropertyValues()) {
            LOG.log(Level.FINE, "PROP {0} => {1}", new Object[]{val.getName(), val.getValue()});
        }
        AbstractOperation op = getOperation(name);
        // The operation id is set before the properties are bound.
        op.setOperationId(def.getID());
        DataBinder binder = new DataBinder(op);
        // With unknown fields not ignored, a property name the operation has no setter for makes
        // bind throw instead of being silently dropped.
        binder.setIgnoreUnknownFields(false);
        binder.bind(pvs);
        return op;
    }

    private void applyModelChanges(InvocationDescription desc, DFFeedback feedback) {
        // Order: persist first, then update the in-memory model (THREE_TIER only), then fire
        // notifications.
        persistMetaDataChanges(desc, feedback);
        if (mode == ModeOfOperation.THREE_TIER) {
            updateLocalModel(desc, feedback);
        }
        fireChanges(desc, feedback);
    }

    /* Handles in memory updates for db managers */
    private void updateLocalModel(InvocationDescription desc, DFFeedback feedback) {

        // Each change is replayed on the table manager's cache: CREATE adds the new item, DELETE
        // removes the old one, UPDATE removes and then adds; items that are not AbstractInfo are
        // skipped, and an unknown change type throws UnsupportedOperationException.
        Map<String, List<ModelChangeDescription>> changeMap = desc.getResults();

        for (Map.Entry<String, List<ModelChangeDescription>> e : changeMap.entrySet()) {
            for (ModelChangeDescription change : e.getValue()) {
                String parentID = change.getParentID();
                Object nue = change.getNewItem();
                Object old = change.getOldItem();
                switch (change.getChangeType()) {
                    case CREATE:
                        if (nue instanceof AbstractInfo) {
                            AbstractInfo nueInfo = (AbstractInfo) change.getNewItem();
                            nueInfo.addToModel(parentID, tableManager.getDBItemsCache());
                        }
                        break;
                    case DELETE:
                        if (old instanceof AbstractInfo) {
                            AbstractInfo oldInfo = (AbstractInfo) change.getOldItem();
                            oldInfo.removeFromModel(parentID, tableManager.getDBItemsCache());
                        }
                        break;
                    case UPDATE:
                        if (old instanceof AbstractInfo) {
                            // update the whole model by deleting old representation first.
                            AbstractInfo oldInfo = (AbstractInfo) change.getNewItem();
                            oldInfo.removeFromModel(parentID, tableManager.getDBItemsCache());
                        }
                        if (nue instanceof AbstractInfo) {
                            AbstractInfo nueInfo = (AbstractInfo) change.getNewItem();
                            nueInfo.addToModel(parentID, tableManager.getDBItemsCache());
                        }
                        break;
                    default:
                        throw new UnsupportedOperationException("Unknown change type.");
                }
            }
        }
    }

    /* Handles model persistence within database */
    private void persistMetaDataChanges(InvocationDescription desc, DFFeedback feedback) {

        // Changes are handled per results entry and, within each, in list order, so a later change
        // may rely on an earlier one having been stored.
        Map<String, List<ModelChangeDescription>> changeMap = desc.getResults();
        for (Map.Entry<String, List<ModelChangeDescription>> e : changeMap.entrySet()) {
            for (ModelChangeDescription change : e.getValue()) {
                String parentID = change.getParentID();
                Object nue = change.getNewItem();
                Object old = change.getOldItem();
                // Both sides are resolved for every change; a null side matches no instanceof
                // check and gets a no-op persister.
                MetaDataPersister nuePersister = findMetaDataPersister(nue);
                MetaDataPersister oldPersister = findMetaDataPersister(old);
                switch (change.getChangeType()) {
                    case CREATE:
                        nuePersister.addItem(desc.getUsername(), parentID, nue, feedback);
                        break;
                    case DELETE:
                        oldPersister.deleteItem(desc.getUsername(), parentID, old, feedback);
                        break;
                    case UPDATE:
                        // same & different persisters
                        if (nuePersister == oldPersister) {
                            nuePersister.updateItem(desc.getUsername(), parentID, old, nue, feedback);
                        } else {
                            oldPersister.deleteItem(desc.getUsername(), parentID, old, feedback);
                            nuePersister.addItem(desc.getUsername(), parentID, nue, feedback);
                        }
                        break;
                    default:
                        throw new UnsupportedOperationException("Unknown change type.");
                }
            }
        }
    }

    private void fireChanges(InvocationDescription desc, DFFeedback feedback) {
        // no change notifications are fired
    }

    /**
     * Check order matters: a field with an owner and a ViewConfigInfo go to the custom items
     * persister before the SchemaItemPersistentInfo test is reached, and UserItemInfo is only
     * tried after it. Anything else, including null, gets a new persister whose three methods do
     * nothing.
     */
    protected MetaDataPersister findMetaDataPersister(Object info) {
        final MetaDataPersister persister;
        if (info instanceof AbstractFieldInfo && ((AbstractFieldInfo) info).getOwner() != null) {
            persister = ijcCustomItemsPersister;
        } else if (info instanceof ViewConfigInfo) {
            persister = ijcCustomItemsPersister;
        } else if (info instanceof SchemaItemPersistentInfo) {
            persister = ijcSchemaPersister;
        } else if (info instanceof UserItemInfo) {
            persister = ijcCustomItemsPersister;
        } else {
            persister = new MetaDataPersister<Object>() {

                public void updateItem(String invokedByUsername, String parentId, Object old, Object nue, DFFeedback feedback) {
                    // nothing to persist
                }

                public void addItem(String invokedByUsername, String parentId, Object nue, DFFeedback feedback) {
                    // nothing to persist
                }

                public void deleteItem(String invokedByUsername, String parentId, Object old, DFFeedback feedback) {
                    // nothing to persist
                }
            };
        }
        return persister;
    }

    /**
     * Builds one ChangeLog per change, in order, linked to the parent invocation key; the short
     * description is empty and the long one is the change's toString.
     */
    private List<ChangeLog> prepareChangesList(List<ModelChangeDescription> changes, String parentInvocationPK) {
        List<ChangeLog> changesLog = new ArrayList<>();
        for (ModelChangeDescription desc : changes) {
            String shortDescription = "";
            ChangeLog change = new ChangeLog(desc.getOperationId(), parentInvocationPK,
                    desc.getDuration(),
                    desc.getChangeType().toString(),
                    shortDescription,
                    desc.toString(),
                    0L,
                    desc.getPhysicalType().toString(),
                    desc.getParentID());
            changesLog.add(change);
        }
        return changesLog;
    }

    /**
     * Log the invocation and its modifications.
     *
     */
    private void logInvocation(InvocationDescription desc, long duration, final Timestamp startTime) {
        // Runs only when XATTR_SCHEMA_LOG is true; a random UUID keys the invocation row, and each
        // results entry's changes are written in one logChanges call referencing it, under the
        // service's username and schema ID.
        if (isLoggingEnabled()) {
            Map<String, List<ModelChangeDescription>> results = desc.getResults();
            Set<String> keys = results.keySet();
            String invocationPK = UUID.randomUUID().toString();
            ijcLoggingDao.logInvocation(invocationPK, duration, startTime, "Schema modification", username, schemaID);
            for (String invID : keys) {
                List<ChangeLog> changes = prepareChangesList(desc.getResults().get(invID), invocationPK);
                ijcLoggingDao.logChanges(changes);
            }
        }
    }

    @Override
    public boolean isLoggingEnabled() {
        // parseBoolean accepts "true" in any case and treats everything else as false; the first
        // matching attribute decides, and no schema or no attribute means no logging.
        if (schemaInfo != null) {
            for (PropInfo pi : schemaInfo.getXAttributes()) {
                if ("XATTR_SCHEMA_LOG".equals(pi.getName())) {
                    return Boolean.parseBoolean(pi.getValue());
                }
            }
        }
        return false;
    }

    /**
     * Also logged at INFO so the active user shows in the log.
     */
    public void setUsername(String username) {
        this.username = username;
        LOG.log(Level.INFO, "Current user set to: {0}", username);
    }

    public SchemaInfo getSchemaInfo() {
        return schemaInfo;
    }

    @Override
    public String getSchemaID() {
        return schemaID;
    }

    public void setSchemaID(String schemaID) {
        // A null ID fails at once with a NullPointerException naming "schemaID".
        Preconditions.checkNotNull(schemaID, "schemaID");
        this.schemaID = schemaID;
    }

    @Override
    public String getUserName() {
        return username;
    }

    /* creates a List of fully qualified, schema + table names of the non-virtual entities */
    private static Collection<String> collectTableNames(SchemaInfo schemaInfo) {
        LinkedList<String> tableNames = new LinkedList<>();
        for (AbstractEntityInfo aei : schemaInfo.getEntities()) {
            if (aei instanceof EntityInfo) {
                EntityInfo ei = (EntityInfo) aei;
                // A null table type counts as non-virtual; a type name that matches no
                // DBTableInfo.Type constant makes valueOf throw. Entities that are not EntityInfo
                // are skipped here.
                DBTableInfo.Type type = ei.getTableType() == null ? null : DBTableInfo.Type.valueOf(ei.getTableType());
                if (type != null && type.isVirtual()) {
                    continue;
                }
                String schemaPlusTable = SchemaQualifiedName.schemaPlusTable(ei.getSchemaName(), ei.getTableName());
                tableNames.add(schemaPlusTable);
            }
        }
        return tableNames;
    }

    private static Collection<? extends DBTableInfo> collectVirtualTi(SchemaInfo schemaInfo) {
        LinkedList<DBTableInfo> tableInfos = new LinkedList<>();
        // Only EntityInfo entities whose table type is virtual produce table infos, the
        // counterpart of collectTableNames.
        for (AbstractEntityInfo aei : schemaInfo.getEntities()) {
            if (aei instanceof EntityInfo) {
                EntityInfo ei = (EntityInfo) aei;
                DBTableInfo.Type type = ei.getTableType() == null ? null : DBTableInfo.Type.valueOf(ei.getTableType());
                if (type != null && type.isVirtual()) {

                    SchemaQualifiedName primarySqn = new SchemaQualifiedName(ei.getSchemaName(), ei.getTableName());
                    FieldInfo idFieldInfo = null;
                    // The id field is the one whose id equals the primary key column's id field
                    // id; the search stops at the first match.
                    for (AbstractFieldInfo afi : ei.getFields()) {
                        FieldInfo fi = (FieldInfo) afi;
                        if (fi.getId().equals(ei.getPrimaryKeyColumn().getIdFieldId())) {
                            idFieldInfo = fi;
                            break;
                        }
                    }
                    if (idFieldInfo != null) {
                        // The key column is the first database column of the ID field; the column
                        // list is passed empty.
                        SyntheticTableInfo sti = new SyntheticTableInfo(primarySqn,
                                type,
                                Collections.emptyList(), // assume empty for now
                                Collections.singletonList(idFieldInfo.getDbcolumns().get(0).getName()),
                                ei.getSql());
                        tableInfos.add(sti);
                    } else {
                        // A virtual entity without a matching id field is logged and left out.
                        LOG.log(Level.WARNING, "No ID field info in {0}", ei);
                    }
                }
            }
        }
        return tableInfos;
    }

    /**
     * Guava's ImmutableMap builder throws IllegalArgumentException on duplicate item ids; an empty
     * list gives an empty map.
     */
    private static Map<String, IjcItemInventoryDto> clusterByItemId(List<? extends IjcItemInventoryDto> dtos) {
        ImmutableMap.Builder<String, IjcItemInventoryDto> builder = ImmutableMap.builder();
        for (IjcItemInventoryDto dto : dtos) {
            builder.put(dto.getItemId(), dto);
        }
        return builder.build();
    }

    private static List<IjcSchemaDto> visible(List<IjcSchemaDto> items, final VisibilityRestrictionsInfo roleRestrictions, final Collection<? extends GrantedAuthority> auths) {
        // Returns an immutable copy holding only the items the given authorities may see; every
        // hidden item is logged. A type with no items stays null.
        if (items == null) {
            return null;
        }
        // Copying forces the lazy filter once, so each hidden item is logged once.
        return ImmutableList.copyOf(Iterables.filter(items, new Predicate<IjcSchemaDto>() {
            public boolean apply(IjcSchemaDto item) {
                boolean allowed = isItemAllowedForRole(item.getItemId(), roleRestrictions, auths);
                if (!allowed) {
                    LOG.log(Level.INFO, "Disabling item {0} for user has no required roles", item.getItemId());
                }
                return allowed;
            }
        }));
    }

    /**
     * One predicate serves both entities and fields, so both are looked up by id in the same
     * restrictions. Lists.transform returns a lazy view: fields are filtered and the entity
     * rebuilt on every access, and hidden-field log lines appear each time. An entity's lists are
     * kept unchanged.
     */
    private static List<AbstractEntityInfo> visibleEntitiesAndFields(List<AbstractEntityInfo> entities, final VisibilityRestrictionsInfo roleRestrictions, final List<? extends GrantedAuthority> auths) {
        Predicate<ItemPersistentInfo> filter = new Predicate<ItemPersistentInfo>() {
            public boolean apply(ItemPersistentInfo item) {
                boolean allowed = isItemAllowedForRole(item.getId(), roleRestrictions, auths);
                if (!allowed) {
                    LOG.log(Level.INFO, "Disabling item {0} for user has no required roles", item.getId());
                }
                return allowed;
            }
        };
        List<AbstractEntityInfo> filteredEntities = ImmutableList.copyOf(Iterables.filter(entities, filter));
        List<AbstractEntityInfo> filteredFields
                = Lists.transform(filteredEntities, new Function<AbstractEntityInfo, AbstractEntityInfo>() {
                    public AbstractEntityInfo apply(AbstractEntityInfo entity) {
                        List<? extends AbstractFieldInfo> filteredFields = ImmutableList.copyOf(Iterables.filter(entity.getFields(), filter));
                        return entity.updateFieldsAndLists(filteredFields, entity.getLists());
                    }
                });
        return filteredFields;
    }

    @VisibleForTesting
    static boolean isItemAllowedForRole(String id, VisibilityRestrictionsInfo roleRestrictions, final Collection<? extends GrantedAuthority> auths) {

        // No restrictions at all means every item is visible.
        if (roleRestrictions == null || roleRestrictions.isEmpty()) {
            return true;
        }

        Set<String> permittedRoles = roleRestrictions.getItemRoles(id);

        return isAuthMatchingPermittedRoles(permittedRoles, auths);
    }

    /**
     * An item with no permitted roles is open to everyone; otherwise one matching role, or the
     * schema-editing role, is enough. Example: permitted {"ROLE_A"} with roles [ROLE_B, ROLE_A] is
     * allowed at the second role; roles [ROLE_B] or no roles at all are not.
     */
    public static boolean isAuthMatchingPermittedRoles(Set<String> permittedRoles, final Collection<? extends GrantedAuthority> auths) {
        if (permittedRoles == null || permittedRoles.isEmpty()) {
            return true;
        }

        boolean allowed = false;
        for (GrantedAuthority auth : auths) {
            // the role "ROLE_EDIT_SCHEMA" always bypasses the restrictions set per item
            if (DFADMIN_ROLE.equals(auth.getAuthority())) {
                allowed = true;
                break;
            }
            if (permittedRoles.contains(auth.getAuthority())) {
                allowed = true;
                break;
            }
        }
        return allowed;
    }

    @Override
    public List<StructureIdMappingInfo> getMatchingStructures(String structureHash) {
        final List<ConnectStructureIdMappingDto> list = connectStructureIdMappingDao.getMatchingStructures(structureHash);
        // Maps each stored mapping to an info object, keeping the DAO's order.
        return list.stream()
                .map(mapping -> new StructureIdMappingInfo(mapping.getId(), mapping.getStructure(), mapping.getStructureHash()))
                .collect(Collectors.toList());
    }

    @Override
    public void addStructure(StructureIdMappingInfo structure) {
        // Copies id, structure and hash into a DTO for storage.
        connectStructureIdMappingDao.addStructure(new ConnectStructureIdMappingDto(
                structure.getId(),
                structure.getStructure(),
                structure.getStructureHash()));
    }

    @Override
    public StructureIdMappingInfo getStructureById(String id) {
        final ConnectStructureIdMappingDto dto = connectStructureIdMappingDao.getStructureById(id);
        // Copies id, structure and hash from the stored mapping.
        return new StructureIdMappingInfo(dto.getId(), dto.getStructure(), dto.getStructureHash());
    }

    @Override
    public void addConnectCustomItem(ConnectCustomItemInfo dto) {
        // Copies id, owner, type and data into a DTO for storage.
        connectCustomItemsDao.addCustomItem(
                new ConnectCustomItemDto(
                        dto.getId(),
                        dto.getUsername(),
                        dto.getType(),
                        dto.getData()));
    }

    @Override
    public ConnectCustomItemInfo getConnectCustomItem(String ownerName, String type) {
        ConnectCustomItemDto info = connectCustomItemsDao.getCustomItem(ownerName, type);
        // Null is passed through when the DAO finds no item for the owner and type.
        return info == null ? null : new ConnectCustomItemInfo(info.getId(), info.getUsername(), info.getType(), info.getData());
    }

    @Override
    public void updateConnectCustomItem(ConnectCustomItemInfo connectCustomItemInfo) {
        // Copies the same four values as addConnectCustomItem and hands them to the DAO's update.
        connectCustomItemsDao.updateCustomItem(
                new ConnectCustomItemDto(
                        connectCustomItemInfo.getId(),
                        connectCustomItemInfo.getUsername(),
                        connectCustomItemInfo.getType(),
                        connectCustomItemInfo.getData()));
    }

    @Override
    public List<ApiKeyInfo> getApiKeys() {
        // Only keys of the current schema are returned, each copied field by field.
        return ijcApiKeysDao.getApiKeys(getSchemaID()).stream()
                .map(dto -> new ApiKeyInfo(dto.getId(), dto.getUserName(), dto.getValue(), dto.getCreatedOn(), dto.getLastUsedOn(), dto.getExpiresOn(), dto.getComment(), dto.getRoles()))
                .collect(Collectors.toList());
    }

    @Override
    public void createApiKey(ApiKeyInfo info) {
        // The schema ID comes from this service, not from the info.
        ApiKeyDto dto = apiKeyToDtoMapper().apply(info);
        ijcApiKeysDao.addApiKey(dto);
    }

    @Override
    public void updateApiKey(ApiKeyInfo info) {
        ApiKeyDto dto = apiKeyToDtoMapper().apply(info);
        ijcApiKeysDao.updateApiKey(dto);
    }

    @Override
    public void deleteApiKey(String id) {
        // The key is deleted by id alone, with no schema ID passed.
        ijcApiKeysDao.deleteApiKey(id);
    }

    private Function<ApiKeyInfo, ApiKeyDto> apiKeyToDtoMapper() {
        // The optional last-used time and comment become null when absent; every other value is
        // copied as is.
        return apiKey -> new ApiKeyDto(apiKey.getId(),
                getSchemaID(),
                apiKey.getUserName(),
                apiKey.getValue(),
                apiKey.getCreatedOn(),
                apiKey.getLastUsedOn().orElse(null),
                apiKey.getExpiresOn(),
                apiKey.getComment().orElse(null),
                apiKey.getRoles());
    }

    /**
     * CLIENT_SERVER shares the table manager's cache and skips local model updates; THREE_TIER
     * clones the cache and replays changes with updateLocalModel.
     */
    private enum ModeOfOperation {

        CLIENT_SERVER, THREE_TIER
    }
    private static final String DFADMIN_ROLE = "ROLE_EDIT_SCHEMA";

    /**
     * The constant's name is the key into the restriction map from the metadata DAO; only
     * VISIBILITY is read.
     */
    private enum Restrictions {

        VISIBILITY;
    }

    /**
     * Implemented by the schema and custom items persisters and by the no-op persister in
     * findMetaDataPersister; parentId is the parent ID recorded with the change.
     */
    protected static interface MetaDataPersister<T> {

        void updateItem(String invokedByUsername, String parentId, T old, T nue, DFFeedback feedback);

        void addItem(String invokedByUsername, String parentId, T nue, DFFeedback feedback);

        void deleteItem(String invokedByUsername, String parentId, T old, DFFeedback feedback);
    }
}
