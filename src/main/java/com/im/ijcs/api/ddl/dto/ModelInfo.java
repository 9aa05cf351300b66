package com.im.ijcs.api.ddl.dto;

import com.im.commons.db.ddl.DBDatabaseInfo;
import com.im.commons.db.ddl.DBItemsCache;

import java.util.Set;

/**
 * The model of a schema as read by the DDL service: the schema with its items and the database
 * side (database info, system tables, the cache of table infos). Not stored.
 */
public class ModelInfo {

    private final SchemaInfo schema;
    private final DBDatabaseInfo dbInfo;
    /**
     * Held as given, not copied, so later changes to the caller's set or cache show here.
     */
    private final Set<String> systemTables;
    private final DBItemsCache dbItems;
    /**
     * Only carried here; whoever builds the model decides it, and readers act on it.
     */
    private final boolean refreshIjcMetadata;

    /**
     * @param refreshIjcMetadata true when the stored metadata could not describe the tables and
     *            should be refreshed
     */
    public ModelInfo(SchemaInfo schema, DBDatabaseInfo dbInfo, Set<String> systemTables, DBItemsCache dbItems,
            boolean refreshIjcMetadata) {
        this.schema = schema;
        this.dbInfo = dbInfo;
        this.systemTables = systemTables;
        this.dbItems = dbItems;
        this.refreshIjcMetadata = refreshIjcMetadata;
    }

    public SchemaInfo getSchema() {
        return schema;
    }

    public DBDatabaseInfo getDbInfo() {
        return dbInfo;
    }

    public Set<String> getSystemTables() {
        return systemTables;
    }

    public DBItemsCache getDbItems() {
        return dbItems;
    }

    public boolean isRefreshIjcMetadata() {
        return refreshIjcMetadata;
    }
}
