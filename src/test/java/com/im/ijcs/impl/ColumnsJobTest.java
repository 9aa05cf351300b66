/*
 * Runs column operations through the service fixture and checks both the reported model changes
 * and the live table. A table made by add-table-std-operation is changed by column add, update and
 * drop operations, either in the same invocation or in later ones that pass back the table set
 * reported earlier. Each reported new column is compared by its string form, and plain JDBC
 * inserts confirm defaults, widths and not-null rules. A third test checks the messages of
 * rejected operations and that a rejected run leaves the columns unchanged.
 */
package com.im.ijcs.impl;

import static com.im.ijcs.impl.ServiceFixture.op;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.im.commons.db.DatabasePlatform;
import com.im.commons.db.ddl.DBColInfo;
import com.im.commons.db.ddl.DBTableInfo;
import com.im.commons.db.ddl.DBTableInfoImpl;
import com.im.commons.db.ddl.tablesets.TableSetInfo;
import com.im.commons.db.ddl.tablesets.TableSetInfoFactory;
import com.im.ijcs.api.OperationDefinition;
import com.im.ijcs.api.ddl.dto.InvocationDescription;
import com.im.ijcs.api.ddl.dto.ModelChangeDescription;
import com.im.ijcs.api.ddl.dto.ModelChangeDescription.ChangeType;
import com.im.ijcs.api.ddl.dto.ModelChangeDescription.PhysicalType;
import com.im.ijcs.impl.feedback.DFServerFeedbackImpl;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.dao.DataAccessException;
import org.springframework.dao.DataIntegrityViolationException;

/** Issue 13: columns. */
class ColumnsJobTest {

    /** The one change of the operation; checks it is a change of a column of the table. */
    private static ModelChangeDescription change(InvocationDescription d, String opId, ChangeType type, String table, Object old) {
        // Asserts that the invocation reported exactly one change for the operation id: of the
        // given type, on a column, under the given parent id, and with exactly this old item by
        // identity. It then returns that change.
        List<ModelChangeDescription> changes = d.getResults().get(opId);
        assertEquals(1, changes.size());
        ModelChangeDescription c = changes.get(0);
        assertEquals(type, c.getChangeType());
        assertEquals(PhysicalType.COLUMN, c.getPhysicalType());
        assertEquals(table, c.getParentID());
        assertSame(old, c.getOldItem());
        return c;
    }

    /**
     * Updates are reported under the schema-qualified APP.COMPOUNDS, and the new item is compared
     * by its string form.
     */
    private static String newItem(InvocationDescription d, String opId, Object old) {
        return String.valueOf(change(d, opId, ChangeType.UPDATE, "APP.COMPOUNDS", old).getNewItem());
    }

    /**
     * Creates COMPOUNDS(CD_ID, NAME VARCHAR(20)) in its own invocation and returns the table set
     * the service reports for it.
     */
    private static TableSetInfo addTable(ServiceFixture f) {
        return (TableSetInfo) f.run(op("add-table-std-operation", "t", "tableName", "COMPOUNDS", "primaryKeyColumnName", "CD_ID",
                "extraColumns", "NAME VARCHAR(20)")).getResults().get("t").get(0).getNewItem();
    }

    /**
     * Reads the columns straight from the database, bypassing the cached table info, so each
     * assertion sees the table as it is now.
     */
    private static String columns(ServiceFixture f) {
        return f.ddl.getTableInfoIgnoreCache(null, "COMPOUNDS", new DFServerFeedbackImpl()).getColumns().toString();
    }

    @Test
    void columnsAreAddedChangedAndDroppedInTheDatabaseAndReportedWithTheirNewInfo() {
        try (ServiceFixture f = ServiceFixture.withSchema()) {
            // same invocation: the caller describes the table it creates
            DBTableInfo described = DBTableInfoImpl.create(f.context.getBean(DatabasePlatform.class), null, "COMPOUNDS",
                    DBTableInfo.Type.TABLE, List.of(), List.of("CD_ID"), null);
            // The add-column operation gets a table set built from a description, because the
            // add-table result is only returned once the whole invocation ends; the table is
            // described without a schema.
            InvocationDescription first = f.run(op("add-table-std-operation", "t", "tableName", "COMPOUNDS",
                            "primaryKeyColumnName", "CD_ID", "extraColumns", "NAME VARCHAR(20)"),
                    op("add-column-operation", "a", "tableSetInfo", TableSetInfoFactory.createStandardTableSetInfo(described),
                            "columnName", "mw", "columnClass", "java.lang.Double", "nativeType", "DOUBLE",
                            "columnDefinition", "DOUBLE", "defaultValue", "1.5", "isNotNull", true));
            // Created in the same invocation, the column's parent id is the unqualified COMPOUNDS,
            // and the lower-case name mw comes back upper-cased.
            DBColInfo mw = (DBColInfo) change(first, "a", ChangeType.CREATE, "COMPOUNDS", null).getNewItem();
            assertEquals("MW DOUBLE NOT NULL DEFAULT 1.5", mw.toString());

            // earlier invocation: the table set and column reported by the first one
            TableSetInfo tsi = (TableSetInfo) first.getResults().get("t").get(0).getNewItem();
            // All four updates receive this same NAME column info, yet each reported result
            // includes the earlier updates. The operations therefore apply in order to the live
            // column: default, then not-null, then width, and finally the rename.
            DBColInfo name = tsi.getTableInfos()[0].getColumn("NAME");
            InvocationDescription second = f.run(
                    op("update-column-default-operation", "d", "tableSetInfo", tsi, "columnInfo", name, "defaultValue", "'n/a'"),
                    op("update-column-not-null-operation", "n", "tableSetInfo", tsi, "columnInfo", name, "isNotNull", true),
                    op("update-column-definition-operation", "w", "tableSetInfo", tsi, "columnInfo", name, "definition", "VARCHAR(300)"),
                    op("update-column-name-operation", "r", "tableSetInfo", tsi, "columnInfo", name, "newName", "title"));
            assertEquals("NAME VARCHAR(20) DEFAULT n/a", newItem(second, "d", name));
            assertEquals("NAME VARCHAR(20) NOT NULL DEFAULT n/a", newItem(second, "n", name));
            assertEquals("NAME VARCHAR(300) NOT NULL DEFAULT n/a", newItem(second, "w", name));
            assertEquals("TITLE VARCHAR(300) NOT NULL DEFAULT n/a", newItem(second, "r", name));

            // Inserting only the key fills TITLE and MW from their defaults; the default was given
            // quoted as 'n/a' and is stored as n/a.
            f.jdbc.update("INSERT INTO COMPOUNDS (CD_ID) VALUES (DEFAULT)");
            assertEquals(Map.of("TITLE", "n/a", "MW", 1.5), f.jdbc.queryForMap("SELECT TITLE, MW FROM COMPOUNDS"));
            // 300 characters now fit the widened column, while the NOT NULL added above rejects an
            // explicit null.
            f.jdbc.update("INSERT INTO COMPOUNDS (TITLE) VALUES (?)", "x".repeat(300));
            assertThrows(DataIntegrityViolationException.class, () -> f.jdbc.update("INSERT INTO COMPOUNDS (TITLE) VALUES (NULL)"));

            // The drop reports a DELETE whose old item is the very column info passed in, under
            // the qualified table name.
            change(f.run(op("drop-column-operation", "x", "tableSetInfo", tsi, "columnInfo", mw)), "x", ChangeType.DELETE,
                    "APP.COMPOUNDS", mw);
            assertEquals("[CD_ID INTEGER NOT NULL, TITLE VARCHAR(300) NOT NULL DEFAULT n/a]", columns(f));
            // the cached table info follows once the host reads the model again
            f.model(true, "admin");
            // Compares the cached full info, as that model read leaves it, with the live columns.
            assertEquals(columns(f), f.ddl.getTableInfoFull(null, "COMPOUNDS").getColumns().toString());
        }
    }

    @Test
    void nullDefaultAndFalseNotNullUndoTheColumnsDefaultAndNotNull() {
        try (ServiceFixture f = ServiceFixture.withSchema()) {
            TableSetInfo tsi = addTable(f);
            // The doubled quote in the SQL literal is stored as a single quote, as the read below
            // shows.
            f.run(op("update-column-default-operation", "d", "tableSetInfo", tsi,
                    "columnInfo", tsi.getTableInfos()[0].getColumn("NAME"), "defaultValue", "'it''s'"));
            f.run(op("update-column-not-null-operation", "n", "tableSetInfo", tsi,
                    "columnInfo", tsi.getTableInfos()[0].getColumn("NAME"), "isNotNull", true));
            DBColInfo name = f.ddl.getTableInfoIgnoreCache(null, "COMPOUNDS", new DFServerFeedbackImpl()).getColumn("NAME");
            assertEquals("NAME VARCHAR(20) NOT NULL DEFAULT it's", name.toString());

            // the not-null change keeps the quoted default; no value leaves the column nullable
            assertEquals("NAME VARCHAR(20) DEFAULT it's", newItem(f.run(op("update-column-not-null-operation", "n",
                    "tableSetInfo", tsi, "columnInfo", name)), "n", name));
            // A fresh read of the now nullable column is passed on; without a defaultValue the
            // default is removed, leaving only the type.
            DBColInfo nullable = f.ddl.getTableInfoIgnoreCache(null, "COMPOUNDS", new DFServerFeedbackImpl()).getColumn("NAME");
            assertEquals("NAME VARCHAR(20)", newItem(f.run(op("update-column-default-operation", "d",
                    "tableSetInfo", tsi, "columnInfo", nullable)), "d", nullable));
            f.jdbc.update("INSERT INTO COMPOUNDS (CD_ID) VALUES (DEFAULT)");
            // With neither a default nor not-null left, the key-only insert stores null in NAME.
            assertNull(f.jdbc.queryForObject("SELECT NAME FROM COMPOUNDS", String.class));
        }
    }

    /**
     * Runs the operation on its own and expects an IllegalArgumentException with exactly this
     * message.
     */
    private static void fails(ServiceFixture f, String message, OperationDefinition op) {
        assertEquals(message, assertThrows(IllegalArgumentException.class, () -> f.run(op)).getMessage());
    }

    @Test
    void unknownTableOrColumnAndMissingValuesFailWithTheCodesMessages() {
        try (ServiceFixture f = ServiceFixture.withSchema()) {
            TableSetInfo tsi = addTable(f);
            DBTableInfo ti = tsi.getTableInfos()[0];
            // A table set looked up under a name the model does not know; operations given it fail
            // as if no table set had been passed.
            TableSetInfo unknownTable = f.model(true, "admin").getDbItems().getTableSetInfo("NOPE");
            String before = columns(f);

            String noTable = "The table set must be specified.";
            fails(f, noTable, op("add-column-operation", "a", "tableSetInfo", unknownTable, "columnName", "C",
                    "columnClass", "java.lang.String", "nativeType", "VARCHAR", "columnDefinition", "VARCHAR(5)"));
            // Leaving the table set out entirely gives the same message.
            fails(f, noTable, op("drop-column-operation", "x", "columnInfo", ti.getColumn("NAME")));
            fails(f, noTable, op("update-column-name-operation", "r", "tableSetInfo", unknownTable, "newName", "B"));
            // The table set holds one table, so index 1 is out of range.
            fails(f, "A valid table index must be specified.", op("update-column-default-operation", "d",
                    "tableSetInfo", tsi, "tableIndex", 1, "columnInfo", ti.getColumn("NAME")));
            // Looking up a column the table lacks gives no column info, which is reported as
            // missing.
            fails(f, "The column info must be specified.", op("drop-column-operation", "x", "tableSetInfo", tsi,
                    "columnInfo", ti.getColumn("NOPE")));

            // The add-column checks run in the order name, class, native type, definition. Each
            // case supplies one more property than the last and fails on the next one.
            fails(f, "The column name must be specified.", op("add-column-operation", "a", "tableSetInfo", tsi));
            fails(f, "The column class must be specified.", op("add-column-operation", "a", "tableSetInfo", tsi, "columnName", "C"));
            fails(f, "The native type of the column must be specified.", op("add-column-operation", "a", "tableSetInfo", tsi,
                    "columnName", "C", "columnClass", "java.lang.String"));
            fails(f, "The column definition must be specified.", op("add-column-operation", "a", "tableSetInfo", tsi,
                    "columnName", "C", "columnClass", "java.lang.String", "nativeType", "VARCHAR"));
            fails(f, "The column name must be specified.", op("update-column-name-operation", "r", "tableSetInfo", tsi,
                    "columnInfo", ti.getColumn("NAME")));
            fails(f, "The column definition must be specified.", op("update-column-definition-operation", "w",
                    "tableSetInfo", tsi, "columnInfo", ti.getColumn("NAME")));
            // None of the rejected operations touched the table.
            assertEquals(before, columns(f));

            // a column the database no longer has fails there
            f.run(op("drop-column-operation", "x", "tableSetInfo", tsi, "columnInfo", ti.getColumn("NAME")));
            // The second drop of the same column info passes validation but fails in the database,
            // leaving only the key column.
            assertThrows(DataAccessException.class,
                    () -> f.run(op("drop-column-operation", "x", "tableSetInfo", tsi, "columnInfo", ti.getColumn("NAME"))));
            assertEquals("[CD_ID INTEGER NOT NULL]", columns(f));
        }
    }
}
