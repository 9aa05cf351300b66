/*
 * Drives unique-constraint, foreign-key, index, sequence and trigger operations through the
 * service on Derby. It checks the outcome three ways: the model change each invocation reports,
 * the database catalog queried by SQL or JDBC metadata, and the cached table info after the model
 * is read again. Most tests start from withTables, which creates PARENT and CHILD through the
 * service. Most also check that missing properties fail with the message from the operation's
 * resource bundle, and several check that a database error leaves no object behind in the catalog.
 */
package com.im.ijcs.impl;

import static com.im.ijcs.impl.ServiceFixture.op;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.im.commons.db.ddl.DBConstraintInfo;
import com.im.commons.db.ddl.DBForeignKeyInfo;
import com.im.commons.db.ddl.DBIndexInfo;
import com.im.commons.db.ddl.DBTableInfo;
import com.im.commons.db.ddl.tablesets.TableSetInfo;
import com.im.ijcs.api.OperationDefinition;
import com.im.ijcs.api.ddl.dto.EntityInfo;
import com.im.ijcs.api.ddl.dto.InvocationDescription;
import com.im.ijcs.api.ddl.dto.ModelChangeDescription;
import com.im.ijcs.api.ddl.dto.ModelChangeDescription.ChangeType;
import com.im.ijcs.impl.ddl.operations.constraint.AddUniqueConstraintOperation;
import com.im.ijcs.impl.ddl.operations.foreignkey.AddForeignKeyOperation;
import com.im.ijcs.impl.ddl.operations.index.AddIndexOperation;
import com.im.ijcs.impl.ddl.operations.sequence.AddSequenceOperation;
import com.im.ijcs.impl.ddl.operations.table.AbstractTableOperation;
import com.im.ijcs.impl.ddl.operations.trigger.DropTriggerOperation;

import java.sql.Connection;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.openide.util.NbBundle;
import org.springframework.dao.DataAccessException;
import org.springframework.dao.DataIntegrityViolationException;

/** Unique constraints, foreign keys, indexes, sequences and triggers, through the service on Derby. */
class ConstraintsJobTest {

    /**
     * Counts catalog constraints by name; names given in lower case are queried upper-cased, as
     * Derby stores unquoted identifiers.
     */
    private static final String CONSTRAINTS = "SELECT COUNT(*) FROM SYS.SYSCONSTRAINTS WHERE CONSTRAINTNAME = ?";
    /**
     * Counts Derby conglomerates, the storage kept for tables and indexes, by name.
     */
    private static final String INDEXES = "SELECT COUNT(*) FROM SYS.SYSCONGLOMERATES WHERE CONGLOMERATENAME = ?";

    /** The service with PARENT(ID, CODE) and CHILD(ID, PARENT_ID, A), both made through it. */
    private static ServiceFixture withTables() {
        // Both tables are created in one invocation; CHILD.PARENT_ID carries no foreign key until
        // a test adds one.
        ServiceFixture f = ServiceFixture.withSchema();
        f.run(op("add-table-std-operation", "p", "tableName", "PARENT", "primaryKeyColumnName", "ID", "extraColumns", "CODE VARCHAR(20)"),
                op("add-table-std-operation", "c", "tableName", "CHILD", "primaryKeyColumnName", "ID",
                        "extraColumns", "PARENT_ID INTEGER, A INTEGER"));
        return f;
    }

    /**
     * Returns the first change reported for the operation id.
     */
    private static ModelChangeDescription change(InvocationDescription d, String id) {
        return d.getResults().get(id).get(0);
    }

    private static int count(ServiceFixture f, String sql, Object... args) {
        return f.jdbc.queryForObject(sql, Integer.class, args);
    }

    /** The cached info of the table as the next model read leaves it. */
    private static DBTableInfo cached(ServiceFixture f, String table) {
        // Reading the model as admin refreshes the cached table info before it is fetched.
        f.model(true, "admin");
        return f.ddl.getTableInfoFull(null, table);
    }

    /** Runs the operation with these properties and expects the message of the key in the bundle of the class. */
    private static void fails(ServiceFixture f, Class<?> bundleOf, String key, String operation, Object... props) {
        // The operation always runs under the id x; the expected text is resolved from the bundle,
        // so the test follows the bundle's wording.
        IllegalArgumentException e = assertThrows(IllegalArgumentException.class, () -> f.run(op(operation, "x", props)));
        assertEquals(NbBundle.getMessage(bundleOf, key), e.getMessage());
    }

    private static OperationDefinition addFk(String name, String dependentTable) {
        // parentTable names the table holding the referencing column and dependentTable the
        // referenced one. The assertion on the created key shows this: its FK table is CHILD and
        // its key table is the dependent table. Deleting a referenced row cascades.
        return op("add-foreign-key-operation", "fk", "name", name, "parentTable", "CHILD", "dependentTable", dependentTable,
                "parentColumns", new String[]{"PARENT_ID"}, "dependentColumns", new String[]{"ID"}, "onDeleteRule", "CASCADE");
    }

    @Test
    void uniqueConstraintOverSeveralColumnsIsEnforcedDroppedAndNeedsItsValues() {
        try (ServiceFixture f = withTables()) {
            // One change is reported, with the bare table name as parent id and the columns in the
            // given order.
            InvocationDescription d = f.run(op("add-unique-constraint-operation", "uq", "constraintName", "UQ_PA",
                    "table", "CHILD", "columnNames", List.of("PARENT_ID", "A")));
            DBConstraintInfo uq = (DBConstraintInfo) change(d, "uq").getNewItem();
            assertEquals("CHILD", change(d, "uq").getParentID());
            assertArrayEquals(new String[]{"PARENT_ID", "A"}, uq.getColumns());
            // Two rows that differ in A are accepted; repeating the pair (1, 2) violates the
            // constraint.
            f.jdbc.update("INSERT INTO CHILD (PARENT_ID, A) VALUES (1, 1), (1, 2)");
            assertThrows(DataIntegrityViolationException.class, () -> f.jdbc.update("INSERT INTO CHILD (PARENT_ID, A) VALUES (1, 2)"));
            assertEquals(1, cached(f, "CHILD").getUniqueConstraints().size());

            // The drop reports DELETE with the dropped constraint as its new item rather than its
            // old one. Afterwards the same pair can be inserted and the cache lists no unique
            // constraint.
            d = f.run(op("drop-unique-constraint-operation", "drop", "table", "CHILD", "constraint", uq));
            assertEquals(ChangeType.DELETE, change(d, "drop").getChangeType());
            assertSame(uq, change(d, "drop").getNewItem());
            assertEquals(0, count(f, CONSTRAINTS, "UQ_PA"));
            f.jdbc.update("INSERT INTO CHILD (PARENT_ID, A) VALUES (1, 2)");
            assertTrue(cached(f, "CHILD").getUniqueConstraints().isEmpty());

            // Missing properties are reported in the order name, table, columns; an empty column
            // list counts as missing.
            Class<?> b = AddUniqueConstraintOperation.class;
            fails(f, b, "EXC_mustSpecifyNameForConstraint", "add-unique-constraint-operation", "table", "CHILD", "columnNames", List.of("A"));
            fails(f, b, "EXC_mustSpecifyTableForConstraint", "add-unique-constraint-operation", "constraintName", "U", "columnNames", List.of("A"));
            fails(f, b, "EXC_mustSpecifyColumnsForConstraint", "add-unique-constraint-operation", "constraintName", "U", "table", "CHILD",
                    "columnNames", List.of());
            // the constraint is checked first, so its absence is reported even without a table
            fails(f, b, "EXC_mustSpecifyConstraint", "drop-unique-constraint-operation");
            fails(f, b, "EXC_mustSpecifyTableForConstraint", "drop-unique-constraint-operation", "constraint", uq);
            // A constraint info with no columns is rejected even when a table is given.
            fails(f, b, "EXC_mustSpecifyColumnsForConstraint", "drop-unique-constraint-operation", "table", "CHILD",
                    "constraint", new DBConstraintInfo("U", new String[0]));
            // Properties that pass validation but that the database cannot apply, such as an
            // unknown table or a second drop of the dropped constraint, raise DataAccessException,
            // and no unique constraint remains.
            assertThrows(DataAccessException.class, () -> f.run(op("add-unique-constraint-operation", "u", "constraintName", "U",
                    "table", "NO_SUCH_TABLE", "columnNames", List.of("A"))));
            assertThrows(DataAccessException.class, () -> f.run(op("drop-unique-constraint-operation", "u", "table", "CHILD", "constraint", uq)));
            assertEquals(0, count(f, "SELECT COUNT(*) FROM SYS.SYSCONSTRAINTS WHERE TYPE = 'U'"));

            // a constraint on a table outside the default schema is dropped from that table
            f.run(op("add-table-std-operation", "o", "schemaName", "OTHER", "tableName", "T", "primaryKeyColumnName", "ID",
                            "extraColumns", "A INTEGER"),
                    op("add-unique-constraint-operation", "uq", "schemaName", "OTHER", "constraintName", "UQ_O", "table", "T",
                            "columnNames", List.of("A")));
            // A newly built constraint info carrying only the name and column is enough to drop
            // the constraint.
            f.run(op("drop-unique-constraint-operation", "drop", "schemaName", "OTHER", "table", "T",
                    "constraint", new DBConstraintInfo("UQ_O", new String[]{"A"})));
            assertEquals(0, count(f, CONSTRAINTS, "UQ_O"));
        }
    }

    @Test
    void foreignKeyIsEnforcedWithItsRuleDroppedAndNeedsItsValues() {
        try (ServiceFixture f = withTables()) {
            // The lower-case name fk_p comes back as FK_P, with CASCADE as its delete action.
            InvocationDescription d = f.run(addFk("fk_p", "PARENT"));
            DBForeignKeyInfo fk = (DBForeignKeyInfo) change(d, "fk").getNewItem();
            assertEquals("CHILD", change(d, "fk").getParentID());
            assertEquals("FK_P CHILD PARENT CASCADE", String.join(" ", fk.getFkName(), fk.getFkTableName(), fk.getPkTableName(), fk.getDeleteAction()));
            // A CHILD row pointing at a missing PARENT is rejected. Once PARENT 7 exists the row
            // is accepted, and deleting PARENT removes it by cascade.
            assertThrows(DataIntegrityViolationException.class, () -> f.jdbc.update("INSERT INTO CHILD (PARENT_ID) VALUES (7)"));
            f.jdbc.update("INSERT INTO PARENT (ID, CODE) VALUES (7, 'x')");
            f.jdbc.update("INSERT INTO CHILD (PARENT_ID) VALUES (7)");
            f.jdbc.update("DELETE FROM PARENT");
            assertEquals(0, count(f, "SELECT COUNT(*) FROM CHILD"));
            // The refreshed cache lists the key as exported from PARENT.
            assertEquals("FK_P", cached(f, "PARENT").getExportedFKInfo().get(0).getFkName());

            // The create was reported under CHILD, but the drop reports DELETE under the qualified
            // referenced table APP.PARENT, with the key as old item. Afterwards any PARENT_ID is
            // allowed and CHILD imports no key.
            d = f.run(op("drop-foreign-key-operation", "drop", "foreignKeyInfo", fk));
            assertEquals(ChangeType.DELETE, change(d, "drop").getChangeType());
            assertSame(fk, change(d, "drop").getOldItem());
            assertEquals("APP.PARENT", change(d, "drop").getParentID());
            assertEquals(0, count(f, CONSTRAINTS, "FK_P"));
            f.jdbc.update("INSERT INTO CHILD (PARENT_ID) VALUES (8)");
            assertTrue(cached(f, "CHILD").getImportedFKInfo().isEmpty());
            // Dropping the same key again fails in the database.
            assertThrows(DataAccessException.class, () -> f.run(op("drop-foreign-key-operation", "drop", "foreignKeyInfo", fk)));

            Class<?> b = AddForeignKeyOperation.class;
            String[] one = {"ID"};
            // Each case adds the next missing property: name, parent table, dependent table,
            // parent columns, dependent columns. An empty parent column array counts as missing,
            // and two parent columns against one dependent column fail the count check.
            fails(f, b, "EXC_mustSpecifyFKName", "add-foreign-key-operation", "parentTable", "CHILD");
            fails(f, b, "EXC_mustSpecifyParentTable", "add-foreign-key-operation", "name", "FK");
            fails(f, b, "EXC_mustSpecifyDependentTable", "add-foreign-key-operation", "name", "FK", "parentTable", "CHILD");
            fails(f, b, "EXC_mustSpecifyParentColumns", "add-foreign-key-operation", "name", "FK", "parentTable", "CHILD",
                    "dependentTable", "PARENT", "parentColumns", new String[0], "dependentColumns", one);
            fails(f, b, "EXC_mustSpecifyDependentColumns", "add-foreign-key-operation", "name", "FK", "parentTable", "CHILD",
                    "dependentTable", "PARENT", "parentColumns", one);
            fails(f, b, "EXC_mustSpecifySameNumberOfColumns", "add-foreign-key-operation", "name", "FK", "parentTable", "CHILD",
                    "dependentTable", "PARENT", "parentColumns", new String[]{"PARENT_ID", "A"}, "dependentColumns", one);
            // Referencing an unknown table fails in the database and leaves no foreign key.
            assertThrows(DataAccessException.class, () -> f.run(addFk("FK", "NO_SUCH_TABLE")));
            assertEquals(0, count(f, "SELECT COUNT(*) FROM SYS.SYSCONSTRAINTS WHERE TYPE = 'F'"));
        }
    }

    @Test
    void indexTakesOrderAndUniquenessIsRebuiltDroppedAndNeedsItsValues() {
        try (ServiceFixture f = withTables()) {
            // columnNames and order are parallel lists; the order is built with Arrays.asList
            // because List.of rejects null elements.
            InvocationDescription d = f.run(op("add-index-operation", "ix", "schemaPlusIndexName", "IX_A", "indexType", "UNIQUE",
                    "schemaPlusTableName", "CHILD", "columnNames", List.of("A", "PARENT_ID"), "order", Arrays.asList(null, false)));
            DBIndexInfo ix = (DBIndexInfo) change(d, "ix").getNewItem();
            assertEquals("APP.CHILD", change(d, "ix").getParentID());
            assertEquals("APP.IX_A", ix.getSchemaPlusIndex());
            // a null order means ascending, false descending
            assertEquals(List.of("A:A:false", "PARENT_ID:D:false"), f.jdbc.execute((Connection c) -> {
                List<String> cols = new ArrayList<>();
                try (ResultSet rs = c.getMetaData().getIndexInfo(null, "APP", "CHILD", false, false)) {
                    while (rs.next()) {
                        if ("IX_A".equals(rs.getString("INDEX_NAME"))) {
                            cols.add(rs.getString("COLUMN_NAME") + ":" + rs.getString("ASC_OR_DESC") + ":" + rs.getBoolean("NON_UNIQUE"));
                        }
                    }
                }
                return cols;
            }));

            // the rebuilt index is stored anew, under a new conglomerate number
            String number = "SELECT CONGLOMERATENUMBER FROM SYS.SYSCONGLOMERATES WHERE CONGLOMERATENAME = 'IX_A'";
            // The number is read before and after the rebuild to show that the storage changed;
            // the rebuild itself reports no change.
            long before = f.jdbc.queryForObject(number, Long.class);
            assertTrue(f.run(op("rebuild-index-operation", "rb", "indexInfo", ix)).getResults().get("rb").isEmpty());
            assertNotEquals(before, f.jdbc.queryForObject(number, Long.class));

            cached(f, "CHILD");
            // The drop reports DELETE with the index as old item, and both the catalog and the
            // refreshed cache lose it.
            d = f.run(op("drop-index-operation", "drop", "indexInfo", ix));
            assertEquals(ChangeType.DELETE, change(d, "drop").getChangeType());
            assertSame(ix, change(d, "drop").getOldItem());
            assertEquals(0, count(f, INDEXES, "IX_A"));
            assertTrue(cached(f, "CHILD").getIndexInfo().stream().noneMatch(i -> "IX_A".equals(i.getIndexName())));

            Class<?> b = AddIndexOperation.class;
            // Missing name, table or columns fail in that order. An order list shorter than the
            // columns (one entry for two) fails as well, and drop or rebuild without an index info
            // reports the missing name.
            fails(f, b, "EXC_mustSpecifyNameForIndex", "add-index-operation", "schemaPlusTableName", "CHILD", "columnNames", List.of("A"));
            fails(f, b, "EXC_mustSpecifyTableForIndex", "add-index-operation", "schemaPlusIndexName", "IX", "columnNames", List.of("A"));
            fails(f, b, "EXC_mustSpecifyColumnsForIndex", "add-index-operation", "schemaPlusIndexName", "IX", "schemaPlusTableName", "CHILD");
            fails(f, b, "EXC_mustSpecifyOrderForIndex", "add-index-operation", "schemaPlusIndexName", "IX",
                    "schemaPlusTableName", "CHILD", "columnNames", List.of("A", "ID"), "order", List.of(true));
            fails(f, b, "EXC_mustSpecifyNameForIndex", "drop-index-operation");
            fails(f, b, "EXC_mustSpecifyNameForIndex", "rebuild-index-operation");
            // An unknown column fails in the database and creates no index.
            assertThrows(DataAccessException.class, () -> f.run(op("add-index-operation", "ix", "schemaPlusIndexName", "IX",
                    "schemaPlusTableName", "CHILD", "columnNames", List.of("NO_SUCH_COLUMN"))));
            assertEquals(0, count(f, INDEXES, "IX"));
        }
    }

    @Test
    void droppingTheIndexBehindAUniqueOrPrimaryKeyDropsThatConstraint() {
        try (ServiceFixture f = withTables()) {
            // The unique constraint is backed by an index on CODE, found in the refreshed cache by
            // its first column.
            f.run(op("add-unique-constraint-operation", "uq", "constraintName", "UQ_CODE", "table", "PARENT", "columnNames", List.of("CODE")));
            DBIndexInfo uqIndex = cached(f, "PARENT").getIndexInfo().stream()
                    .filter(i -> i.getColumns()[0].getColumnName().equals("CODE")).findFirst().get();
            // Dropping that index through the service removes the constraint as well.
            f.run(op("drop-index-operation", "drop", "indexInfo", uqIndex));
            assertEquals(0, count(f, CONSTRAINTS, "UQ_CODE"));

            // With the unique index gone, the first listed index is dropped. The checks show it
            // was the primary key's: no key constraint, no key columns and no indexes remain.
            DBIndexInfo pkIndex = cached(f, "PARENT").getIndexInfo().get(0);
            f.run(op("drop-index-operation", "drop", "indexInfo", pkIndex));
            assertEquals(0, count(f, "SELECT COUNT(*) FROM SYS.SYSCONSTRAINTS c JOIN SYS.SYSTABLES t ON t.TABLEID = c.TABLEID"
                    + " WHERE c.TYPE = 'P' AND t.TABLENAME = 'PARENT'"));
            DBTableInfo parent = cached(f, "PARENT");
            assertTrue(parent.getPrimaryKeyColumns().isEmpty() && parent.getIndexInfo().isEmpty());
        }
    }

    @Test
    void sequenceServesAsTheEntityValueGeneratorAndIsDropped() {
        try (ServiceFixture f = ServiceFixture.withSchema()) {
            // The entity refers to the table and the sequence by the ids of the operations that
            // create them in the same invocation.
            f.run(op("add-table-std-operation", "table", "tableName", "COMPOUNDS", "primaryKeyColumnName", "ID"),
                    op("add-sequence-operation", "seq", "sequenceName", "compound_ids"),
                    op("add-entity-operation", "entity", "schemaId", f.schemaId(), "parentId", f.schemaId(), "itemId", "compounds",
                            "itemName", "Compounds", "implType", "IJC_Default_Implementation_v1_DBEntityStandard",
                            "tableCreationOperationId", "table", "primaryKeyColumnName", "ID", "sequenceCreationOperationId", "seq"));
            // The generator names the sequence schema-qualified and upper-cased. Its first
            // parameter value is used directly in SQL to draw the next value, which starts at 1.
            EntityInfo.ValueGeneratorDTO generator = ((EntityInfo) f.model(true, "admin").getSchema().getEntities().get(0)).getValueGenerator();
            assertEquals("ValueGeneratorDTO[type=INTEGER, sequenceName=APP.COMPOUND_IDS]", generator.toString());
            assertEquals(1, f.jdbc.queryForObject("VALUES NEXT VALUE FOR " + generator.getParams().get(0).getValue(), Integer.class));

            // Dropping by the lower-case name reports no change and removes COMPOUND_IDS. A second
            // drop fails in the database, and an empty or absent name is rejected.
            InvocationDescription d = f.run(op("drop-sequence-operation", "drop", "name", "compound_ids"));
            assertTrue(d.getResults().get("drop").isEmpty());
            assertEquals(0, count(f, "SELECT COUNT(*) FROM SYS.SYSSEQUENCES WHERE SEQUENCENAME = 'COMPOUND_IDS'"));
            assertThrows(DataAccessException.class, () -> f.run(op("drop-sequence-operation", "drop", "name", "compound_ids")));
            fails(f, AddSequenceOperation.class, "EXC_mustSpecifySequence", "add-sequence-operation", "sequenceName", "");
            fails(f, AddSequenceOperation.class, "EXC_mustSpecifySequence", "drop-sequence-operation");
        }
    }

    @Test
    void triggerMadeOutsideTheServiceIsDropped() {
        try (ServiceFixture f = withTables()) {
            // The trigger is created with plain SQL, and its WHERE 1 = 0 body deletes nothing;
            // reading the model picks it up into the table info.
            f.jdbc.execute("CREATE TRIGGER TRG_A AFTER INSERT ON CHILD FOR EACH STATEMENT DELETE FROM PARENT WHERE 1 = 0");
            TableSetInfo child = f.model(true, "admin").getDbItems().getTableSetInfo("APP.CHILD");
            assertEquals(1, child.getTableInfos()[0].getTriggerInfo().size());

            Class<?> b = AbstractTableOperation.class;
            // the table is checked before the trigger name
            fails(f, b, "EXC_mustSpecifyTableSetInfo", "drop-trigger-operation");
            // With a table set given, index 1 is out of range for its single table, and the
            // trigger name is only checked after that.
            fails(f, b, "EXC_mustSpecifyValidTableIndex", "drop-trigger-operation", "tableSetInfo", child, "tableIndex", 1, "triggerName", "TRG_A");
            fails(f, DropTriggerOperation.class, "EXC_mustSpecifyTrigger", "drop-trigger-operation", "tableSetInfo", child);
            // an unknown trigger is only logged
            assertTrue(f.run(op("drop-trigger-operation", "t", "tableSetInfo", child, "triggerName", "NO_SUCH_TRIGGER")).getResults().get("t").isEmpty());
            // The unknown name left the one trigger in place.
            assertEquals(1, count(f, "SELECT COUNT(*) FROM SYS.SYSTRIGGERS"));

            // The lower-case name still matches TRG_A. The drop reports no change and clears both
            // the catalog and the cached trigger info.
            InvocationDescription d = f.run(op("drop-trigger-operation", "t", "tableSetInfo", child, "triggerName", "trg_a"));
            assertTrue(d.getResults().get("t").isEmpty());
            assertEquals(0, count(f, "SELECT COUNT(*) FROM SYS.SYSTRIGGERS"));
            assertTrue(cached(f, "CHILD").getTriggerInfo().isEmpty());
        }
    }
}
