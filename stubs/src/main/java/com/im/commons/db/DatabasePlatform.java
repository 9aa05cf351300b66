// Stand-in for the outside library type com.im.commons.db.DatabasePlatform: the SQL dialect and metadata
// reader of one database.
package com.im.commons.db;

import com.im.commons.db.ddl.DBDatabaseInfo;
import com.im.commons.db.ddl.DBForeignKeyInfo;

import java.util.List;
import java.util.Set;

import javax.sql.DataSource;

import org.springframework.jdbc.core.JdbcTemplate;

/** A database: its data source, its description and the SQL it speaks. */
public interface DatabasePlatform {

    DBDatabaseInfo getDBInfo();

    DataSource getDataSource();

    /** A template over {@link #getDataSource()}. */
    JdbcTemplate getJdbcTemplate();

    /** Upper-case, unqualified names of the metadata tables. */
    Set<String> getMetaTableNames();

    /**
     * ALTER TABLE statement that adds a foreign key to the parent table: its parentCols reference
     * the dependentCols of the dependent table.
     *
     * @param onDeleteRule e.g. "CASCADE", or null for the database default
     * @param onUpdateRule e.g. "NO ACTION", or null for the database default
     */
    String sqlAddForeignKey(String fkName, String parentSchemaPlusTable, String dependentSchemaPlusTable,
            String[] parentCols, String[] dependentCols, String onDeleteRule, String onUpdateRule);

    /**
     * The foreign keys that reference the given table (JDBC exported keys).
     *
     * @param approximate unused, kept for the callers' signature
     */
    List<DBForeignKeyInfo> buildExportedForeignKeyInfoForTable(String schema, String table, boolean approximate);
}
