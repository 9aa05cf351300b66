/*
 * Tests the table and view operations and the service's database-browsing reads. The helper one
 * asserts that exactly one change was reported for an operation id. The helper run plays a host's
 * part: after each operation it removes the reported old item from the model's items cache and
 * adds the new one under the change's parent id. Tests then check the change's type and items, the
 * database through JDBC and the service's list and describe calls, and whether getTableInfoFull
 * returns the very object held in the cache. Each test uses its own fixture with a stored schema.
 */
package com.im.ijcs.impl;

import static com.im.ijcs.impl.ServiceFixture.op;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.im.commons.db.DatabasePlatform;
import com.im.commons.db.ddl.AbstractInfo;
import com.im.commons.db.ddl.DBColInfo;
import com.im.commons.db.ddl.DBIndexInfo;
import com.im.commons.db.ddl.DBItemsCache;
import com.im.commons.db.ddl.DBTableInfo;
import com.im.commons.db.ddl.tablesets.TableSetInfo;
import com.im.ijcs.api.OperationDefinition;
import com.im.ijcs.api.ddl.dto.InvocationDescription;
import com.im.ijcs.api.ddl.dto.ModelChangeDescription;
import com.im.ijcs.api.ddl.dto.ModelChangeDescription.ChangeType;
import com.im.ijcs.api.ddl.dto.ModelChangeDescription.PhysicalType;
import com.im.ijcs.impl.feedback.DFServerFeedbackImpl;

import java.sql.Types;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

/** Issue 12: tables and views, and browsing the database. */
class TablesJobTest {

    private static ModelChangeDescription one(InvocationDescription d, String opId) {
        // A missing id gives null here, and then size() throws NullPointerException instead of the
        // assertion failing.
        List<ModelChangeDescription> changes = d.getResults().get(opId);
        assertEquals(1, changes.size());
        return changes.get(0);
    }

    /**
     * Runs one operation and does a host's part in the service's CLIENT_SERVER mode: the model's
     * items cache is the table manager's own, and the host applies the reported items to it.
     */
    private static ModelChangeDescription run(ServiceFixture f, DBItemsCache cache, OperationDefinition op) {
        // The changes are looked up under the operation's own id.
        ModelChangeDescription c = one(f.run(op), op.getID());
        // instanceof is false for null, so a create skips the removal; the old item is removed
        // before the new one is added.
        if (c.getOldItem() instanceof AbstractInfo) {
            ((AbstractInfo) c.getOldItem()).removeFromModel(c.getParentID(), cache);
        }
        if (c.getNewItem() instanceof AbstractInfo) {
            ((AbstractInfo) c.getNewItem()).addToModel(c.getParentID(), cache);
        }
        return c;
    }

    private static void assertChange(ModelChangeDescription c, ChangeType type, Object old) {
        // Every change checked here is expected to have the TABLE physical type, including changes
        // to views.
        assertEquals(type, c.getChangeType());
        assertEquals(PhysicalType.TABLE, c.getPhysicalType());
        // assertSame requires the very object the test passed in as the old item, not an equal
        // copy.
        assertSame(old, c.getOldItem());
    }

    private static List<String> names(List<DBColInfo> cols) {
        return cols.stream().map(DBColInfo::getColumnName).collect(Collectors.toList());
    }

    private static void fails(ServiceFixture f, String message, OperationDefinition op) {
        assertEquals(message, assertThrows(IllegalArgumentException.class, () -> f.run(op)).getMessage());
    }

    @Test
    void standardTableIsAddedRenamedAndDroppedInDatabaseAndCache() {
        try (ServiceFixture f = ServiceFixture.withSchema()) {
            // The model is read first so that run has a cache to update; the add below skips run
            // because the table manager caches a new table itself.
            DBItemsCache cache = f.model(true, "admin").getDbItems();
            // the table manager caches a new table itself
            ModelChangeDescription add = one(f.run(op("add-table-std-operation", "t", "tableName", "COMPOUNDS",
                    "primaryKeyColumnName", "CD_ID", "extraColumns", "NAME VARCHAR(200), MW DOUBLE")), "t");
            assertChange(add, ChangeType.CREATE, null);
            TableSetInfo tsi = (TableSetInfo) add.getNewItem();
            assertEquals("APP.COMPOUNDS", tsi.schemaPlusTable());
            assertEquals(List.of("CD_ID", "NAME", "MW"), names(tsi.getTableInfos()[0].getColumns()));
            assertEquals(List.of("CD_ID"), tsi.getTableInfos()[0].getPrimaryKeyColumns());
            // The service returns the same table object the operation reported, not a copy.
            assertSame(tsi.getTableInfos()[0], f.ddl.getTableInfoFull(null, "COMPOUNDS"));
            // the key column takes generated values
            f.jdbc.update("INSERT INTO COMPOUNDS (NAME, MW) VALUES ('water', 18.0)");
            // The insert leaves CD_ID out, and the first generated value is 1.
            assertEquals(1, f.jdbc.queryForObject("SELECT CD_ID FROM COMPOUNDS WHERE NAME = 'water'", Integer.class));

            ModelChangeDescription rename = run(f, cache, op("update-table-name-operation", "r",
                    "tableSetInfo", tsi, "newName", "mols"));
            assertChange(rename, ChangeType.UPDATE, tsi);
            TableSetInfo renamed = (TableSetInfo) rename.getNewItem();
            assertEquals("APP.MOLS", renamed.schemaPlusTable());
            List<String> tables = Arrays.asList(f.ddl.getAllTableNames(null));
            // The supplier shows the actual table list if the check fails.
            assertTrue(tables.contains("MOLS") && !tables.contains("COMPOUNDS"), tables::toString);
            // The row inserted under the old name is still there after the rename.
            assertEquals("water", f.jdbc.queryForObject("SELECT NAME FROM MOLS", String.class));
            assertNull(f.ddl.getTableInfoFull(null, "COMPOUNDS"));
            assertSame(renamed.getTableInfos()[0], f.ddl.getTableInfoFull(null, "MOLS"));

            assertChange(run(f, cache, op("drop-tables-operation", "d", "tableSetInfo", renamed)), ChangeType.DELETE, renamed);
            assertFalse(Arrays.asList(f.ddl.getAllTableNames(null)).contains("MOLS"));
            assertNull(f.ddl.getTableInfoFull(null, "MOLS"));
            // The table is gone from both the cache and from a direct read of the database.
            assertNull(f.ddl.getTableInfoIgnoreCache(null, "MOLS", new DFServerFeedbackImpl()));
        }
    }

    @Test
    void genericTableInUpperCasedSchemaAndInlineViewAddedUpdatedAndDropped() {
        try (ServiceFixture f = ServiceFixture.withSchema()) {
            DBItemsCache cache = f.model(true, "admin").getDbItems();
            // The platform's DB info builds the native type text, so the column definitions use
            // the database's own type names.
            DatabasePlatform platform = f.context.getBean(DatabasePlatform.class);
            // The schema is given as lab and the table lands in LAB.
            ModelChangeDescription gen = one(f.run(op("add-generic-table-operation", "g", "schemaName", "lab",
                    "tableName", "GEN", "columnNames", List.of("ID", "TXT"), "columnDefs",
                    List.of(platform.getDBInfo().nativeType(Types.INTEGER, "INTEGER"),
                            platform.getDBInfo().nativeType(Types.VARCHAR, "VARCHAR", 40)))), "g");
            assertChange(gen, ChangeType.CREATE, null);
            DBTableInfo genInfo = ((TableSetInfo) gen.getNewItem()).getTableInfos()[0];
            assertEquals("LAB.GEN", genInfo.schemaPlusTable());
            // Each column prints as name and type, and the VARCHAR keeps its length of 40.
            assertEquals("[ID INTEGER, TXT VARCHAR(40)]", genInfo.getColumns().toString());
            // Asking for schema lab in lower case still lists GEN.
            assertArrayEquals(new String[]{"GEN"}, f.ddl.getAllTableNames("lab"));
            assertSame(genInfo, f.ddl.getTableInfoFull("LAB", "GEN"));

            // an inline view is a table set over a query: nothing is made in the database
            ModelChangeDescription add = run(f, cache, op("add-inline-view-std-operation", "v", "tableName", "IV",
                    "primaryKeyColumnName", "ID", "sql", "SELECT ID, TXT FROM LAB.GEN"));
            assertChange(add, ChangeType.CREATE, null);
            DBTableInfo view = ((TableSetInfo) add.getNewItem()).getTableInfos()[0];
            assertEquals(DBTableInfo.Type.INLINE_VIEW, view.getType());
            // The view's columns follow the query's select list and types, so here they match
            // GEN's.
            assertEquals("[ID INTEGER, TXT VARCHAR(40)]", view.getColumns().toString());
            assertEquals(List.of("ID"), view.getPrimaryKeyColumns());
            // No database view was made, so the default schema lists none.
            assertEquals(0, f.ddl.getAllViewNames(null).length);

            // the update finds the view in the cache and keeps its key column
            String sql = "SELECT ID, TXT, ID * 2 AS TWICE FROM LAB.GEN";
            // The update gives only the view's name and new SQL; no key column is passed.
            ModelChangeDescription update = run(f, cache, op("update-inline-view-std-operation", "u", "tableName", "IV", "sql", sql));
            assertChange(update, ChangeType.UPDATE, add.getNewItem());
            DBTableInfo updated = ((TableSetInfo) update.getNewItem()).getTableInfos()[0];
            // The computed column TWICE is added, and the list keeps the order of the new select
            // list.
            assertEquals(List.of("ID", "TXT", "TWICE"), names(updated.getColumns()));
            assertEquals(List.of("ID"), updated.getPrimaryKeyColumns());
            assertEquals(sql, updated.getSQL());
            assertSame(updated, f.ddl.getTableInfoFull(null, "IV"));

            // only an inline view can be updated, and only one the cache knows
            fails(f, "The table set of LAB.GEN is not an inline view.",
                    op("update-inline-view-std-operation", "x", "schemaName", "LAB", "tableName", "GEN", "sql", sql));
            // The message names NOPE exactly as given, without a schema.
            fails(f, "No table set found for NOPE.", op("update-inline-view-std-operation", "x", "tableName", "NOPE", "sql", sql));

            // SQL the database rejects gives a view without columns
            ModelChangeDescription bad = run(f, cache, op("add-inline-view-std-operation", "b", "tableName", "BAD",
                    "primaryKeyColumnName", "ID", "sql", "SELECT FROM NOWHERE"));
            // The view still gets added: its column list is empty, not null.
            assertEquals(List.of(), ((TableSetInfo) bad.getNewItem()).getTableInfos()[0].getColumns());

            // dropping an inline view leaves the database alone
            run(f, cache, op("drop-tables-operation", "d", "tableSetInfo", update.getNewItem()));
            assertNull(f.ddl.getTableInfoFull(null, "IV"));
            // GEN, the view's source table, is still in LAB.
            assertArrayEquals(new String[]{"GEN"}, f.ddl.getAllTableNames("LAB"));
        }
    }

    @Test
    void browsingListsAndDescribesTablesViewsAndIndexesMadeOutsideTheService() {
        try (ServiceFixture f = ServiceFixture.withSchema()) {
            // These are made directly through JDBC, outside the service, in the default APP
            // schema.
            f.jdbc.execute("CREATE TABLE OUTT (A INT PRIMARY KEY, B VARCHAR(3) DEFAULT 'b')");
            f.jdbc.execute("CREATE INDEX OUTT_B ON OUTT (B)");
            f.jdbc.execute("CREATE VIEW OUTV AS SELECT A FROM OUTT");
            // Asking for the schema as app in lower case still finds OUTT.
            assertTrue(Arrays.asList(f.ddl.getAllTableNames("app")).contains("OUTT"));
            assertArrayEquals(new String[]{"OUTV"}, f.ddl.getAllViewNames(null));

            // the database is read directly; the cache knows the tables once a model is read
            DBTableInfo direct = f.ddl.getTableInfoIgnoreCache(null, "outt", new DFServerFeedbackImpl());
            // The primary key column shows as NOT NULL, and the default b is printed without
            // quotes.
            assertEquals("[A INTEGER NOT NULL, B VARCHAR(3) DEFAULT b]", direct.getColumns().toString());
            assertEquals(List.of("A"), direct.getPrimaryKeyColumns());
            assertNull(f.ddl.getTableInfoFull(null, "OUTT"));
            // Before any model read, the cache gives null for both the table and its indexes, not
            // empty results.
            assertNull(f.ddl.getIndexInfos(null, "OUTT"));

            DBItemsCache cache = f.model(true, "admin").getDbItems();
            DBTableInfo cached = f.ddl.getTableInfoFull(null, "OUTT");
            assertEquals(direct.getColumns(), cached.getColumns());
            List<DBIndexInfo> indexes = f.ddl.getIndexInfos(null, "OUTT");
            // Two indexes are expected for OUTT; the one checked by name is OUTT_B on column B.
            assertEquals(2, indexes.size(), indexes::toString);
            assertTrue(indexes.stream().anyMatch(i -> i.getIndexName().equals("OUTT_B")
                    && i.getColumns()[0].getColumnName().equals("B")), indexes::toString);
            // With a null table name the same list comes back, since OUTT is the only table here
            // with indexes.
            assertEquals(indexes, f.ddl.getIndexInfos(null, null));
            assertEquals(DBTableInfo.Type.VIEW, f.ddl.getTableInfoFull(null, "OUTV").getType());

            // a view found through the model is dropped in the database
            run(f, cache, op("drop-tables-operation", "d", "tableSetInfo", cache.getTableSetInfo("OUTV")));
            assertEquals(0, f.ddl.getAllViewNames(null).length);
            assertNull(f.ddl.getTableInfoFull(null, "OUTV"));
        }
    }

    @Test
    void missingNamesTableSetOrIndexFailWithTheCodesMessagesBeforeTheDatabaseIsTouched() {
        try (ServiceFixture f = ServiceFixture.withSchema()) {
            // A snapshot to prove that none of the failing adds below makes a table.
            String[] before = f.ddl.getAllTableNames(null);
            fails(f, "The table name must be specified.", op("add-table-std-operation", "t", "primaryKeyColumnName", "ID"));
            fails(f, "The primary key column name must be specified.", op("add-table-std-operation", "t", "tableName", "T"));
            fails(f, "The table name must be specified.", op("add-generic-table-operation", "g",
                    "columnNames", List.of("ID"), "columnDefs", List.of()));
            fails(f, "The table name must be specified.", op("add-inline-view-std-operation", "v", "primaryKeyColumnName", "ID"));
            fails(f, "The primary key column name must be specified.", op("add-inline-view-std-operation", "v", "tableName", "V"));
            fails(f, "The table name must be specified.", op("update-inline-view-std-operation", "u", "sql", "SELECT 1"));
            assertArrayEquals(before, f.ddl.getAllTableNames(null));

            // A real set is needed so that the later checks get past the missing-set message.
            TableSetInfo tsi = (TableSetInfo) one(f.run(op("add-table-std-operation", "t", "tableName", "T",
                    "primaryKeyColumnName", "ID")), "t").getNewItem();
            fails(f, "The table set must be specified.", op("update-table-name-operation", "r", "newName", "T2"));
            // Index 1 is rejected for this set, and index -1 is rejected the same way below.
            fails(f, "A valid table index must be specified.", op("update-table-name-operation", "r",
                    "tableSetInfo", tsi, "tableIndex", 1, "newName", "T2"));
            // Without newName, the rename reports the table name as missing.
            fails(f, "The table name must be specified.", op("update-table-name-operation", "r", "tableSetInfo", tsi));
            fails(f, "The table set must be specified.", op("drop-tables-operation", "d"));
            fails(f, "A valid table index must be specified.", op("drop-tables-operation", "d", "tableSetInfo", tsi, "tableIndex", -1));
            // T still exists after all the failing renames and drops.
            assertTrue(Arrays.asList(f.ddl.getAllTableNames(null)).contains("T"));
        }
    }
}
