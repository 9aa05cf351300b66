package com.im.ijcs.api.ddl;

import com.im.commons.db.DatabasePlatform;
import com.im.commons.db.ddl.DBTableInfo;
import com.im.commons.db.ddl.tablesets.TableSetInfo;

import java.util.Map;

/**
 * Service (found through the default Lookup) that groups the tables read from the database into
 * table sets: it maps each table to the primary table of its set and builds the set. Providers
 * run with a {@link TableManagerAccessor} bound.
 */
public interface TableSetInfoProvider {

    /** Called with the platform before any other call, outside the accessor's context. Does nothing by default. */
    default void init(DatabasePlatform platform) {
    }

    /** The primary table of the set the table belongs to, or null if the table is not this provider's. */
    DBTableInfo findPrimaryTable(DBTableInfo table, Context ctx);

    /**
     * @param tables the set's tables by schema-qualified name
     * @return the table set, or null
     */
    TableSetInfo createTableSetInfo(DBTableInfo primaryTable, Map<String, DBTableInfo> tables);

    /** All table infos being grouped, so a provider can find the primary table of a secondary one. */
    final class Context {

        /**
         * Held as given, not copied: later changes to the caller's map show through get.
         */
        private final Map<String, DBTableInfo> tableInfos;

        private Context(Map<String, DBTableInfo> tableInfos) {
            this.tableInfos = tableInfos;
        }

        /**
         * @param tableInfos all table infos by schema-qualified name
         * @param involvedTables the table sets a view involves, or null; no provider reads them
         */
        public static Context create(Map<String, DBTableInfo> tableInfos, Map<String, TableSetInfo> involvedTables) {
            // involvedTables is accepted but not stored; the private constructor makes this the
            // only way to build a Context.
            return new Context(tableInfos);
        }

        /** The table info of "SCHEMA.TABLE", or null. */
        public DBTableInfo get(String schemaPlusTable) {
            // This is a plain map lookup, so the key must be written exactly as the map's keys
            // are.
            return tableInfos.get(schemaPlusTable);
        }

        /** The schema-qualified name of the table with the (already checked) suffix cut off. */
        public static String calcBaseTableName(DBTableInfo table, String suffix) {
            String schemaPlusTable = table.schemaPlusTable();
            // Only the suffix's length is used, so the caller must have checked that the name ends
            // with it: SCHEMA.T_X with suffix _X gives SCHEMA.T. A suffix longer than the name
            // throws StringIndexOutOfBoundsException.
            return schemaPlusTable.substring(0, schemaPlusTable.length() - suffix.length());
        }
    }
}
