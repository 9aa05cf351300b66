// Stand-in for the outside library's metadata table layout: the IJC_* tables the DAOs keep in the platform's database.
package com.chemaxon.ijc.db.dao.schema.api;

import com.google.common.base.Joiner;
import com.google.common.collect.ImmutableMap;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.sql.DataSource;
import org.springframework.jdbc.core.ConnectionCallback;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Names and Derby DDL of the metadata tables; creates the missing ones before first use of a
 * data source and drops them all on request.
 */
final class MetaTables {

    private static final Logger LOG = Logger.getLogger(MetaTables.class.getName());

    static final String SCHEMA_ITEMS = "IJC_SCHEMA";
    static final String RESTRICTIONS = "IJC_ITEM_RESTRICTIONS";
    static final String CUSTOM_ITEMS = "IJC_CUSTOM_ITEMS";
    static final String SHARING_ROLES = "IJC_ITEM_SHARING_ROLES";
    static final String INVENTORY = "IJC_ITEM_INVENTORY";
    static final String INVOCATION_LOG = "IJC_INVOCATION_LOG";
    static final String CHANGE_LOG = "IJC_CHANGE_LOG";
    static final String CONNECT_ITEMS = "IJC_CONNECT_CUSTOM_ITEMS";
    static final String STRUCTURE_IDS = "IJC_CONNECT_STRUCTURE_IDS";
    static final String API_KEYS = "IJC_API_KEYS";
    static final String API_KEY_ROLES = "IJC_API_KEY_ROLES";

    private static final String ID = "VARCHAR(256)";
    private static final String SEQ = "SEQ BIGINT GENERATED ALWAYS AS IDENTITY";

    /** Column definitions by table, in creation order. */
    private static final Map<String, String> COLUMNS = ImmutableMap.<String, String>builder()
            .put(SCHEMA_ITEMS, "SCHEMA_ID " + ID + " NOT NULL, ITEM_ID " + ID + " NOT NULL, PARENT_ID " + ID
                    + ", GENERIC_TYPE VARCHAR(64), IMPL_TYPE VARCHAR(512), ITEM_ORDER INT NOT NULL, DATA CLOB, "
                    + SEQ + ", PRIMARY KEY (SCHEMA_ID, ITEM_ID)")
            .put(RESTRICTIONS, "SCHEMA_ID " + ID + " NOT NULL, ITEM_ID " + ID + " NOT NULL,"
                    + " RESTRICTION_TYPE VARCHAR(64) NOT NULL, ROLE_NAME " + ID + " NOT NULL")
            .put(CUSTOM_ITEMS, "SCHEMA_ID " + ID + " NOT NULL, ITEM_ID " + ID + " NOT NULL, PARENT_ID " + ID
                    + ", NAME VARCHAR(1024), DESCRIPTION VARCHAR(4000), GENERIC_TYPE VARCHAR(64),"
                    + " IMPL_TYPE VARCHAR(512), ITEM_SIZE INT, CONTENTS CLOB, OWNER " + ID + ", SHARING INT,"
                    + " CREATED_ON TIMESTAMP, CREATED_BY " + ID + ", CHANGED_ON TIMESTAMP, CHANGED_BY " + ID + ", "
                    + SEQ + ", PRIMARY KEY (SCHEMA_ID, ITEM_ID)")
            .put(SHARING_ROLES, "SCHEMA_ID " + ID + " NOT NULL, ITEM_ID " + ID + " NOT NULL, ROLE_NAME " + ID
                    + " NOT NULL")
            .put(INVENTORY, "SCHEMA_ID " + ID + " NOT NULL, ITEM_ID " + ID + " NOT NULL, USERNAME " + ID
                    + " NOT NULL, INVENTORY_TYPE VARCHAR(64) NOT NULL, DATA CLOB,"
                    + " PRIMARY KEY (SCHEMA_ID, ITEM_ID, USERNAME, INVENTORY_TYPE)")
            .put(INVOCATION_LOG, "INVOCATION_PK " + ID + " NOT NULL PRIMARY KEY, DURATION_MS BIGINT,"
                    + " START_TIME TIMESTAMP, DESCRIPTION VARCHAR(4000), USERNAME " + ID + ", SCHEMA_ID " + ID)
            .put(CHANGE_LOG, "OPERATION_ID " + ID + ", INVOCATION_PK " + ID + ", DURATION_MS BIGINT,"
                    + " CHANGE_TYPE VARCHAR(64), SHORT_DESCRIPTION VARCHAR(4000), DESCRIPTION CLOB,"
                    + " NUMBER_VALUE BIGINT, PHYSICAL_TYPE VARCHAR(64), PARENT_ID " + ID + ", " + SEQ)
            .put(CONNECT_ITEMS, "ID " + ID + " NOT NULL PRIMARY KEY, USERNAME " + ID + ", ITEM_TYPE " + ID
                    + ", DATA CLOB, " + SEQ)
            .put(STRUCTURE_IDS, "ID " + ID + " NOT NULL PRIMARY KEY, STRUCTURE CLOB, STRUCTURE_HASH " + ID
                    + ", " + SEQ)
            .put(API_KEYS, "ID " + ID + " NOT NULL PRIMARY KEY, SCHEMA_ID " + ID + ", USERNAME " + ID
                    + ", KEY_VALUE VARCHAR(1024), CREATED_ON TIMESTAMP, LAST_USED_ON TIMESTAMP,"
                    + " EXPIRES_ON TIMESTAMP, KEY_COMMENT VARCHAR(4000), " + SEQ)
            .put(API_KEY_ROLES, "KEY_ID " + ID + " NOT NULL, ROLE_NAME " + ID + " NOT NULL")
            .build();

    /** Upper-case names of every metadata table. */
    static final Set<String> NAMES = COLUMNS.keySet();

    /** Data sources whose tables are known to exist. */
    private static final Set<DataSource> READY = Collections.newSetFromMap(new WeakHashMap<>());

    private MetaTables() {
    }

    /** Creates the missing metadata tables on the template's data source once; returns the template. */
    static synchronized JdbcTemplate ready(JdbcTemplate jdbc) {
        if (READY.contains(jdbc.getDataSource())) {
            return jdbc;
        }
        jdbc.execute((ConnectionCallback<Void>) con -> {
            try (Statement st = con.createStatement()) {
                for (Map.Entry<String, String> e : COLUMNS.entrySet()) {
                    try {
                        st.execute("CREATE TABLE " + e.getKey() + " (" + e.getValue() + ")");
                        LOG.log(Level.INFO, "Created metadata table {0}", e.getKey());
                    } catch (SQLException ex) {
                        if (!"X0Y32".equals(ex.getSQLState())) { // already exists
                            throw ex;
                        }
                    }
                }
            }
            return null;
        });
        READY.add(jdbc.getDataSource());
        return jdbc;
    }

    /** Drops every metadata table there is. */
    static synchronized void dropAll(JdbcTemplate jdbc) {
        jdbc.execute((ConnectionCallback<Void>) con -> {
            try (Statement st = con.createStatement()) {
                for (String table : COLUMNS.keySet()) {
                    try {
                        st.execute("DROP TABLE " + table);
                    } catch (SQLException ex) {
                        if (!"42Y55".equals(ex.getSQLState())) { // does not exist
                            throw ex;
                        }
                    }
                }
            }
            return null;
        });
        READY.remove(jdbc.getDataSource());
        LOG.log(Level.INFO, "Dropped metadata tables {0}", Joiner.on(", ").join(COLUMNS.keySet()));
    }

    /** "?, ?, ..." with n marks. */
    static String marks(int n) {
        return Joiner.on(", ").join(Collections.nCopies(n, "?"));
    }
}
