// Stand-in for the outside library type IjcSchemaDaoFactory: makes the metadata DAOs over a database platform.
package com.chemaxon.ijc.db.dao.schema.api;

import com.im.commons.db.DatabasePlatform;
import java.util.Set;

/**
 * Makes DAOs over the metadata tables in the platform's database. Every DAO is a view of the
 * same tables, which are created when missing.
 */
public final class IjcSchemaDaoFactory {

    /** Upper-case, unqualified names of every metadata table the DAOs create. */
    public static final Set<String> META_TABLE_NAMES = MetaTables.NAMES;

    private static final IjcSchemaDaoFactory INSTANCE = new IjcSchemaDaoFactory();

    private IjcSchemaDaoFactory() {
    }

    public static IjcSchemaDaoFactory getInstance() {
        return INSTANCE;
    }

    public IjcCustomItemsDao createIjcCustomItemsDao(DatabasePlatform platform) {
        return new JdbcIjcCustomItemsDao(platform.getJdbcTemplate());
    }

    public IjcMetadataDao createIjcMetadataDao(DatabasePlatform platform) {
        return new JdbcIjcMetadataDao(platform.getJdbcTemplate());
    }

    public IjcItemInventoryDao createIjcItemInventoryDao(DatabasePlatform platform) {
        return new JdbcIjcItemInventoryDao(platform.getJdbcTemplate());
    }

    public IjcLoggingDao createIjcLoggingDao(DatabasePlatform platform) {
        return new JdbcIjcLoggingDao(platform.getJdbcTemplate());
    }

    public ConnectCustomItemsDao createConnectCustomItemsDao(DatabasePlatform platform) {
        return new JdbcConnectCustomItemsDao(platform.getJdbcTemplate());
    }

    public ConnectStructureIdMappingDao createConnectStructureIdMappingDao(DatabasePlatform platform) {
        return new JdbcConnectStructureIdMappingDao(platform.getJdbcTemplate());
    }

    public ApiKeysDao createIjcApiKeysDao(DatabasePlatform platform) {
        return new JdbcApiKeysDao(platform.getJdbcTemplate());
    }
}
