/*
 * Tests the operations that make and change structure tables, their property tables, their
 * settings and their chemical-terms columns. It runs them through ServiceFixture and checks three
 * things: the items the operations report, the rows and columns the database holds, and what the
 * table manager returns once the model has been read again. Helpers build operation definitions in
 * the APP schema, take the new item of an operation's first change, and list property-table rows
 * or the database's tables and columns. Several tests run a property table and its structure table
 * in one run call, as one invocation. Other tests check that a wrong or missing argument fails
 * with an exact message.
 */
package com.im.ijcs.impl;

import static com.im.ijcs.impl.ServiceFixture.op;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.im.commons.db.ddl.DBColInfo;
import com.im.commons.db.ddl.tablesets.AbstractJChemTableSetInfo;
import com.im.commons.db.ddl.tablesets.JChemBaseTableSetInfo;
import com.im.commons.db.ddl.tablesets.JChemPropertyTableSetInfo;
import com.im.commons.progress.DFFeedback;
import com.im.ijcs.api.OperationDefinition;
import com.im.ijcs.api.ddl.JChemTableManager;
import com.im.ijcs.api.ddl.dto.InvocationDescription;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.function.Consumer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.springframework.dao.InvalidDataAccessResourceUsageException;
import org.springframework.jdbc.core.ConnectionCallback;

/** Structure tables, their property table, their settings and chemical-terms columns (issue 15). */
class StructureTablesJobTest {

    /**
     * The schema and table name come first and the caller's extra pairs follow, all flattened into
     * the single name/value array that op reads in pairs.
     */
    private static OperationDefinition propertyTable(String id, String name, Object... more) {
        List<Object> pvs = new ArrayList<>(List.of("schemaName", "APP", "tableName", name));
        pvs.addAll(List.of(more));
        return op("add-table-jchem-property-operation", id, pvs.toArray());
    }

    private static OperationDefinition structureTable(String id, String name) {
        // Every structure table here names APP.JCPROPS as its property table, so each test makes
        // JCPROPS before it, or earlier in the same run; the counts 16, 2 and 6 are the values the
        // first test reads back.
        return op("add-table-jcb-operation", id, "schemaName", "APP", "tableName", name, "propertyTableSchemaName", "APP",
                "propertyTableName", "JCPROPS", "numberOfInts", 16, "numberOfOnes", 2, "numberOfEdges", 6,
                "standardizerConfig", "aromatize");
    }

    /** The new item of the operation's first change. */
    private static Object created(InvocationDescription inv, String opId) {
        // Expects the operation id to be in the results with at least one change: a missing id
        // makes the chained get throw NullPointerException, and an empty list throws
        // IndexOutOfBoundsException.
        return inv.getResults().get(opId).get(0).getNewItem();
    }

    /** The rows of a property table. */
    private static Map<String, String> rows(ServiceFixture f, String propertyTable) {
        // A TreeMap keeps the rows sorted by property name; if a name occurs twice, the value read
        // last wins.
        Map<String, String> m = new TreeMap<>();
        // The table name is joined into the SQL, so only the fixed names the tests use are passed;
        // the lambda runs once for each row.
        f.jdbc.query("SELECT PROP_NAME, PROP_VALUE FROM APP." + propertyTable, (ResultSet rs) -> {
            m.put(rs.getString(1), rs.getString(2));
        });
        return m;
    }

    /** The tables (null) or the columns of a table, as the database lists them. */
    private static Set<String> names(ServiceFixture f, String table) {
        // Reads the JDBC metadata on a connection from the template, so it reports what Derby
        // holds, apart from anything the service caches.
        return f.jdbc.execute((ConnectionCallback<Set<String>>) c -> {
            Set<String> s = new TreeSet<>();
            // A null table lists every table in APP, and a name lists that table's columns. Names
            // are matched as stored, and unquoted names are stored upper case, so callers pass
            // MOLS, not mols.
            try (ResultSet rs = table == null ? c.getMetaData().getTables(null, "APP", "%", null)
                    : c.getMetaData().getColumns(null, "APP", table, "%")) {
                while (rs.next()) {
                    s.add(rs.getString(table == null ? "TABLE_NAME" : "COLUMN_NAME"));
                }
            }
            return s;
        });
    }

    /** The structure-table set the table manager recognises after the model was read again. */
    private static AbstractJChemTableSetInfo reread(ServiceFixture f, String table) {
        // The model is read with edit rights before the table manager is asked, so its answer
        // reflects the database as it is now.
        f.model(true, "admin");
        // If the manager returns another kind of set, the cast throws ClassCastException; a null
        // result passes through as null.
        return (AbstractJChemTableSetInfo) f.context.getBean(JChemTableManager.class).getTableSetInfo("APP", table, null);
    }

    private static void fails(Class<? extends Throwable> type, String message, Executable run) {
        // Both the exception type and the exact message are checked; assertThrows itself fails if
        // nothing is thrown or another type is.
        assertEquals(message, assertThrows(type, run).getMessage());
    }

    @Test
    void structureTableIsMadeUnderItsPropertyTableAndItsSettingsAreChanged() {
        try (ServiceFixture f = ServiceFixture.withSchema()) {
            // The property table comes first in the same invocation as the structure table that
            // names it.
            InvocationDescription inv = f.run(propertyTable("props", "JCPROPS"), structureTable("mols", "MOLS"));
            JChemBaseTableSetInfo mols = (JChemBaseTableSetInfo) created(inv, "mols");
            // structureTable never sets absoluteStereo, so true is the value the add operation
            // gives on its own.
            assertTrue(mols.isAbsoluteStereo());
            // MOLS_UL is made together with MOLS; the read-back later expects it as the set's
            // second table.
            assertTrue(names(f, null).containsAll(List.of("JCPROPS", "MOLS", "MOLS_UL")));

            // The three changes to the same set run in one invocation, and each writes a setting
            // into the property-table rows checked below.
            inv = f.run(op("update-absolute-stereo-operation", "stereo", "tableSetInfo", mols, "absoluteStereo", false),
                    op("update-standardizer-operation", "std", "tableSetInfo", mols, "standardizer", "dearomatize"),
                    op("add-chemical-terms-column-operation", "ct", "tableSetInfo", mols, "columnName", "LOGP",
                            "columnDefinition", "DOUBLE", "chemicalTermsExpression", "logp()"));
            assertFalse(((AbstractJChemTableSetInfo) created(inv, "stereo")).isAbsoluteStereo());
            assertEquals("logp()", ((DBColInfo) created(inv, "ct")).getProperty("chemicalTermsFormula"));

            // The setting rows are keyed table.<schema>.<table>.<setting>, for example
            // table.APP.MOLS.absoluteStereo.
            Map<String, String> rows = rows(f, "JCPROPS");
            assertEquals("false", rows.get("table.APP.MOLS.absoluteStereo"));
            assertEquals("dearomatize", rows.get("table.APP.MOLS.standardizerConfig"));
            assertEquals("logp()", rows.get("table.APP.MOLS.chemTermColumn.LOGP"));
            assertTrue(names(f, "MOLS").containsAll(List.of("CD_STRUCTURE", "LOGP")));

            // The table manager's view is checked after a fresh model read, not only the items the
            // operations returned.
            AbstractJChemTableSetInfo read = reread(f, "MOLS");
            assertInstanceOf(JChemBaseTableSetInfo.class, read);
            assertEquals("APP.MOLS_UL", read.getTableNames()[1].toString());
            assertEquals("APP.JCPROPS", read.getPropertyTable().toString());
            assertEquals(List.of(16, 2, 6), List.of(read.getNumberOfInts(), read.getNumberOfOnes(), read.getNumberOfEdges()));
            assertFalse(read.isAbsoluteStereo());
            assertEquals("logp()", read.getChemicalTermsDefinitionForColumn("LOGP"));
            // a property table that names the table in another case still gives its definitions
            f.jdbc.update("UPDATE APP.JCPROPS SET PROP_NAME = 'table.app.mols.' || SUBSTR(PROP_NAME, 16) WHERE PROP_NAME LIKE 'table.APP.MOLS.%'");
            // An operation on the set runs after the edit and before the model is read again; the
            // reread then shows the lower-cased keys still match MOLS.
            f.run(op("update-absolute-stereo-operation", "reload", "tableSetInfo", mols, "absoluteStereo", false));
            assertEquals("logp()", reread(f, "MOLS").getChemicalTermsDefinitionForColumn("LOGP"));
            // The property table is itself known to the manager, as a property-table set.
            assertInstanceOf(JChemPropertyTableSetInfo.class,
                    f.context.getBean(JChemTableManager.class).getTableSetInfo("APP", "JCPROPS", null));

            // without schema names both tables go to the default schema and the structure table is read back
            inv = f.run(op("add-table-jchem-property-operation", "p", "tableName", "PROPS"),
                    op("add-table-jcb-operation", "m", "tableName", "MOLS2", "propertyTableName", "PROPS"));
            // No schemaName is given to either operation, yet the set is named APP, the schema the
            // tables land in here.
            assertEquals("APP.MOLS2", ((JChemBaseTableSetInfo) created(inv, "m")).schemaPlusTable());
            // With a null schema, getAllTableNames lists the same schema, and it contains both
            // MOLS2 and MOLS2_UL.
            assertTrue(Arrays.asList(f.ddl.getAllTableNames(null)).containsAll(List.of("MOLS2", "MOLS2_UL")));
        }
    }

    @Test
    void propertyTableIsMadeOnceAndDroppedOnlyWhenItHoldsNoStructureTable() {
        try (ServiceFixture f = ServiceFixture.withSchema()) {
            // The properties map is stored as rows of the new property table, so the key owner
            // becomes a row with the value chem.
            InvocationDescription inv = f.run(propertyTable("props", "JCPROPS", "properties", Map.of("owner", "chem")),
                    structureTable("mols", "MOLS"), propertyTable("empty", "EMPTYPROPS"));
            assertEquals("chem", rows(f, "JCPROPS").get("owner"));
            // Adding a name that already exists throws IllegalStateException, not
            // IllegalArgumentException, and the message includes the schema.
            fails(IllegalStateException.class, "JChem property table APP.JCPROPS already exists.",
                    () -> f.run(propertyTable("again", "JCPROPS")));

            // The drop is refused while JCPROPS still has MOLS; this message names the table
            // without its schema.
            fails(IllegalArgumentException.class, "JChem property table JCPROPS still has structure tables.",
                    () -> f.run(op("drop-table-jchem-property-operation", "drop", "schemaName", "APP",
                            "tableSetInfo", created(inv, "props"))));
            // The structure table's set is refused by this drop because of its kind, not its
            // contents.
            fails(IllegalArgumentException.class, "The table is not a JChem property table.",
                    () -> f.run(op("drop-table-jchem-property-operation", "drop", "schemaName", "APP",
                            "tableSetInfo", created(inv, "mols"))));
            // Both refusals left JCPROPS in the database.
            assertTrue(names(f, null).contains("JCPROPS"));

            // EMPTYPROPS was made with no structure table, so its drop succeeds and JCPROPS stays.
            f.run(op("drop-table-jchem-property-operation", "drop", "schemaName", "APP", "tableSetInfo", created(inv, "empty")));
            assertFalse(names(f, null).contains("EMPTYPROPS"));
            assertTrue(names(f, null).contains("JCPROPS"));
        }
    }

    @Test
    void chemicalTermsColumnIsRedefinedAndDroppedOnlyThroughATableSetThatKnowsItsDefinition() {
        try (ServiceFixture f = ServiceFixture.withSchema()) {
            InvocationDescription inv = f.run(propertyTable("props", "JCPROPS"), structureTable("mols", "MOLS"));
            JChemBaseTableSetInfo mols = (JChemBaseTableSetInfo) created(inv, "mols");
            inv = f.run(op("add-chemical-terms-column-operation", "ct", "tableSetInfo", mols, "columnName", "LOGP",
                    "columnDefinition", "DOUBLE", "chemicalTermsExpression", "logp()"));
            // The column item reported by the add is the one passed to the update and drop
            // operations below.
            DBColInfo ct = (DBColInfo) created(inv, "ct");
            // an expression that cannot be evaluated fails the operation
            assertThrows(InvalidDataAccessResourceUsageException.class, () -> f.run(op("update-chemical-terms-expression-operation",
                    "bad", "tableSetInfo", mols, "columnInfo", ct)));
            // With logd() given as the expression, the update succeeds and writes the new
            // definition both into the reported column item and into the property-table row.
            inv = f.run(op("update-chemical-terms-expression-operation", "upd", "tableSetInfo", mols,
                    "columnInfo", ct, "expression", "logd()"));
            DBColInfo logp = (DBColInfo) created(inv, "upd");
            assertEquals("logd()", logp.getProperty("chemicalTermsFormula"));
            assertEquals("logd()", rows(f, "JCPROPS").get("table.APP.MOLS.chemTermColumn.LOGP"));

            // the set made before the column was added does not know its definition: nothing is dropped
            f.run(op("drop-chemical-terms-column-operation", "keep", "tableSetInfo", mols, "columnInfo", logp));
            // The no-op drop left both the column and its stored definition in place.
            assertTrue(names(f, "MOLS").contains("LOGP"));
            assertEquals("logd()", reread(f, "MOLS").getChemicalTermsDefinitionForColumn("LOGP"));

            // reread gives a set made after the column existed, so it knows the definition and
            // this drop goes through.
            f.run(op("drop-chemical-terms-column-operation", "drop", "tableSetInfo", reread(f, "MOLS"), "columnInfo", logp));
            assertFalse(names(f, "MOLS").contains("LOGP"));
            // The drop removes the column, its property-table row and the definition the manager
            // reports.
            assertNull(rows(f, "JCPROPS").get("table.APP.MOLS.chemTermColumn.LOGP"));
            assertNull(reread(f, "MOLS").getChemicalTermsDefinitionForColumn("LOGP"));
        }
    }

    @Test
    void indexFunctionsRunOnlyForAStandardTableMadeInTheSameInvocation() {
        try (ServiceFixture f = ServiceFixture.withSchema()) {
            // Each call records its function and whether it got non-null feedback, so the test can
            // check how many calls there were, their order and the argument.
            List<String> ran = new ArrayList<>();
            Consumer<DFFeedback> jpc = fb -> ran.add("jpc " + (fb != null));
            Consumer<DFFeedback> choral = fb -> ran.add("choral " + (fb != null));
            // The two index operations refer to the table by the id std of the operation that made
            // it, in this same invocation.
            f.run(op("add-table-std-operation", "std", "tableName", "STRUCTS", "primaryKeyColumnName", "ID",
                            "extraColumns", "MOL CLOB"),
                    op("add-jpc-index-for-std-table-operation", "jpc", "tableCreationOperationId", "std",
                            "createJPCIndexFunction", jpc),
                    op("add-choral-index-for-std-table-operation", "choral", "tableCreationOperationId", "std",
                            "createJCCIndexFunction", choral));
            // Both functions ran exactly once, in operation order, and each was given feedback.
            assertEquals(List.of("jpc true", "choral true"), ran);

            String noTable = "The table of the index must be specified.";
            // the table was made in an earlier invocation
            fails(IllegalArgumentException.class, noTable, () -> f.run(op("add-jpc-index-for-std-table-operation", "jpc",
                    "tableCreationOperationId", "std", "createJPCIndexFunction", jpc)));
            // the table made is a structure table, not a standard one
            fails(IllegalArgumentException.class, noTable, () -> f.run(propertyTable("props", "JCPROPS"),
                    structureTable("mols", "MOLS"), op("add-choral-index-for-std-table-operation", "choral",
                            "tableCreationOperationId", "mols", "createJCCIndexFunction", choral)));
            // The two refused runs called neither function, so only the two entries from the first
            // run are there.
            assertEquals(2, ran.size());
        }
    }

    @Test
    void missingTableOrColumnFailsWithTheCodesOwnMessage() {
        try (ServiceFixture f = ServiceFixture.withSchema()) {
            // Makes a structure set and a standard set so that later checks can pass a valid set
            // of the wrong kind.
            InvocationDescription inv = f.run(propertyTable("props", "JCPROPS"), structureTable("mols", "MOLS"),
                    op("add-table-std-operation", "std", "tableName", "PLAIN", "primaryKeyColumnName", "ID"));
            Object mols = created(inv, "mols");
            Object plain = created(inv, "std");
            String noTable = "The table name must be specified.";
            // The operation carries no properties at all, so the table name is missing.
            fails(IllegalArgumentException.class, noTable, () -> f.run(op("add-table-jchem-property-operation", "p")));
            fails(IllegalArgumentException.class, noTable, () -> f.run(op("add-table-jcb-operation", "t",
                    "propertyTableName", "JCPROPS")));
            fails(IllegalArgumentException.class, noTable, () -> f.run(op("drop-table-jchem-property-operation", "d")));
            fails(IllegalArgumentException.class, "The table set must be specified.",
                    () -> f.run(op("update-absolute-stereo-operation", "s", "absoluteStereo", false)));
            // Index 2 is rejected as invalid, while index 1 further down is accepted as an index
            // and refused for another reason.
            fails(IllegalArgumentException.class, "A valid table index must be specified.",
                    () -> f.run(op("add-chemical-terms-column-operation", "c", "tableSetInfo", mols, "tableIndex", 2)));
            // A standard table's set passed to a structure-table setting operation is refused by
            // its kind.
            fails(IllegalArgumentException.class, "The table is not a JChem table.",
                    () -> f.run(op("update-standardizer-operation", "s", "tableSetInfo", plain, "standardizer", "x")));
            fails(IllegalArgumentException.class,
                    "Only the main table of a table set can be changed; its other tables are not supported.",
                    () -> f.run(op("update-absolute-stereo-operation", "s", "tableSetInfo", mols, "tableIndex", 1)));
            fails(IllegalArgumentException.class, "The column name must be specified.",
                    () -> f.run(op("add-chemical-terms-column-operation", "c", "tableSetInfo", mols,
                            "columnDefinition", "DOUBLE", "chemicalTermsExpression", "logp()")));
            fails(IllegalArgumentException.class, "The column definition must be specified.",
                    () -> f.run(op("add-chemical-terms-column-operation", "c", "tableSetInfo", mols,
                            "columnName", "LOGP", "chemicalTermsExpression", "logp()")));
            fails(IllegalArgumentException.class, "The chemical terms expression must be specified.",
                    () -> f.run(op("add-chemical-terms-column-operation", "c", "tableSetInfo", mols,
                            "columnName", "LOGP", "columnDefinition", "DOUBLE")));
            // The expression is given but the column item is not.
            fails(IllegalArgumentException.class, "The column info must be specified.",
                    () -> f.run(op("update-chemical-terms-expression-operation", "c", "tableSetInfo", mols, "expression", "x")));
            // the cartridge operations check their names before they reach the database
            fails(IllegalArgumentException.class, "The name of the index must be specified.",
                    () -> f.run(op("add-jcc-index-for-jcb-table-operation", "i", "tableSetInfo", mols, "column", "CD_STRUCTURE")));
            fails(IllegalArgumentException.class, "The name of the index must be specified.",
                    () -> f.run(op("rebuild-cartridge-index-operation", "i")));
            // None of the failing add-column runs made LOGP in MOLS.
            assertFalse(names(f, "MOLS").contains("LOGP"));
        }
    }
}
