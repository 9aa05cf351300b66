/*
 * Tests entity and field operations run through ServiceFixture, checking the model read back and
 * the rows left in IJC_SCHEMA and IJC_CUSTOM_ITEMS. The helpers build add operations that point
 * back at earlier ones by operation id, such as an entity naming its table operation through
 * tableCreationOperationId, so most tests submit several operations in one run. rows lists the
 * stored schema items as generic type and parent in storing order, so one assertion checks what
 * was stored and under which parent. The tests cover the add, update and delete cycle, references
 * to objects made earlier in the same run, owned fields, pick-list updates and validation
 * messages.
 */
package com.im.ijcs.impl;

import static com.im.ijcs.impl.ServiceFixture.op;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.im.commons.db.ddl.tablesets.TableSetInfo;
import com.im.ijcs.api.OperationDefinition;
import com.im.ijcs.api.ddl.dto.AbstractEntityInfo;
import com.im.ijcs.api.ddl.dto.AbstractFieldInfo;
import com.im.ijcs.api.ddl.dto.EntityInfo;
import com.im.ijcs.api.ddl.dto.FieldInfo;
import com.im.ijcs.api.ddl.dto.InvocationDescription;
import com.im.ijcs.api.ddl.dto.ModelChangeDescription;

import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** Issue 16: entities and fields added, updated and deleted through the service. */
class EntitiesJobTest {

    /**
     * Implementation types given as implType. The replacement FieldInfo objects reuse TEXT_TYPE,
     * so an update keeps the field's type.
     */
    private static final String ENTITY_TYPE = "IJC_Default_Implementation_v1_DBEntityStandard";
    private static final String TEXT_TYPE = "IJC_Default_Implementation_v1_DBFieldText";

    @Test
    void entityAndFieldAreAddedUpdatedAndDeleted() {
        try (ServiceFixture f = ServiceFixture.withSchema()) {
            // One run makes table t, the entity on it and a field on column NAME; each of the four
            // list-valued props holds one element, one per column.
            f.run(table("t", "COMPOUNDS"), entity(f, "t", "Compounds"),
                    field("name", "Name", "tableCreationOperationId", "t", "columnNames", List.of("NAME"),
                            "columnJdbcTypes", List.of(Types.VARCHAR), "defaultValues", nulls(1),
                            "oracleTexts", List.of(false)));
            // The schema root has a null parent, the entity hangs under the schema id and the
            // field under entity id compounds, in that storing order.
            assertEquals(List.of("SCHEMA:null", "ENTITY:" + f.schemaId(), "FIELD:compounds"), rows(f));
            EntityInfo e = entity(f);
            FieldInfo fi = (FieldInfo) e.getFields().get(0);
            assertEquals("COMPOUNDS", e.getTableName());

            EntityInfo renamed = entityNamed(e, "Molecules");
            // The replacement keeps the id, the type and fi's own columns under the new name
            // Label; the other arguments are null or 0.
            FieldInfo fiRenamed = new FieldInfo("name", "Label", TEXT_TYPE, null, fi.getDbcolumns(), null, null, 0, null, null, 0);
            // Entity and field updates run together; the field's parentId is the entity id
            // compounds, not the schema.
            f.run(op("update-entity-operation", "ue", "parentId", f.schemaId(), "oldItem", e, "newItem", renamed),
                    op("update-field-operation", "uf", "parentId", "compounds", "oldItem", fi, "newItem", fiRenamed));
            e = entity(f);
            assertEquals("Molecules", e.getName());
            assertEquals("Label", e.getFields().get(0).getName());
            assertEquals("NAME", ((FieldInfo) e.getFields().get(0)).getDbcolumns().get(0).getName());

            // The field is deleted first, then the entity, each with the latest item read for it;
            // afterwards only the schema row is left.
            f.run(op("delete-field-operation", "df", "parentId", "compounds", "oldItem", fiRenamed));
            assertTrue(entity(f).getFields().isEmpty());
            f.run(op("delete-entity-operation", "de", "parentId", f.schemaId(), "oldItem", e));
            assertTrue(f.model(true, "admin").getSchema().getEntities().isEmpty());
            assertEquals(List.of("SCHEMA:null"), rows(f));
        }
    }

    /** Existing table set, a field from a column and a sequence made in the same invocation, props. */
    @Test
    void entityOnExistingTableSetTakesSequenceAndFieldTakesCreatedColumn() {
        try (ServiceFixture f = ServiceFixture.withSchema()) {
            InvocationDescription made = f.run(table("t", "COMPOUNDS"));
            // The TableSetInfo made by the first run is taken from that run's change result and
            // handed to the next run directly instead of through tableCreationOperationId.
            TableSetInfo tsi = (TableSetInfo) made.getResults().get("t").get(0).getNewItem();
            // The entity names sequence operation seq through sequenceCreationOperationId, and the
            // field names column operation col through columnCreationOperationId, so both refer to
            // objects made earlier in this same run.
            f.run(op("add-sequence-operation", "seq", "sequenceName", "cmp_seq"),
                    op("add-entity-operation", "entity", "schemaId", f.schemaId(), "parentId", f.schemaId(),
                            "itemId", "compounds", "itemName", "Compounds", "implType", ENTITY_TYPE, "tableSetInfo", tsi,
                            "primaryKeyColumnName", "CD_ID", "idFieldId", "cdid", "sequenceCreationOperationId", "seq",
                            "props", Map.of("color", "red")),
                    op("add-column-operation", "col", "tableSetInfo", tsi, "columnName", "mw",
                            "columnClass", "java.lang.Double", "nativeType", "DOUBLE", "columnDefinition", "DOUBLE"),
                    field("mw", "Weight", "columnCreationOperationId", "col"));
            EntityInfo e = entity(f);
            assertEquals("COMPOUNDS", e.getTableName());
            // The id field id and the key column come from the idFieldId and primaryKeyColumnName
            // given to the add.
            assertEquals("cdid", e.getPrimaryKeyColumn().getIdFieldId());
            assertEquals("CD_ID", e.getPrimaryKeyColumn().getName());
            // The value generator's first parameter is sequenceName; its value only has to end
            // with the upper-case sequence name CMP_SEQ, so any prefix before it passes.
            assertEquals("sequenceName", e.getValueGenerator().getParams().get(0).getName());
            assertTrue(e.getValueGenerator().getParams().get(0).getValue().endsWith("CMP_SEQ"));
            // props is only checked by its key color appearing in the entity's XML.
            assertTrue(e.getAsXml().contains("color"));
            FieldInfo.ColumnInfo col = ((FieldInfo) e.getFields().get(0)).getDbcolumns().get(0);
            // The column was added as mw with class Double; the field reports it as MW with JDBC
            // type DOUBLE.
            assertEquals("MW", col.getName());
            assertEquals(Types.DOUBLE, col.getJdbcType());
            // The query fails unless column MW exists in APP.COMPOUNDS, and it must count no rows
            // with MW null.
            assertEquals(0, f.jdbc.queryForObject("SELECT COUNT(*) FROM APP.COMPOUNDS WHERE MW IS NULL", Integer.class));
        }
    }

    /** A table set made in the invocation replaces the entity's table; a renamed column the field's column. */
    @Test
    void updatesFollowTablesAndColumnsMadeInTheSameInvocation() {
        try (ServiceFixture f = ServiceFixture.withSchema()) {
            // The field is given a lower-case column name, JDBC type 0 and oracleTexts true, so
            // the reads below can show what the stored table puts in their place.
            InvocationDescription made = f.run(table("t", "COMPOUNDS"), entity(f, "t", "Compounds"),
                    field("name", "Name", "tableCreationOperationId", "t", "columnNames", List.of("name"),
                            "columnJdbcTypes", List.of(0), "defaultValues", nulls(1), "oracleTexts", List.of(true)));
            TableSetInfo tsi = (TableSetInfo) made.getResults().get("t").get(0).getNewItem();
            EntityInfo e = entity(f);
            FieldInfo fi = (FieldInfo) e.getFields().get(0);
            // the table's own spelling and type replace what was given
            assertEquals("NAME", fi.getDbcolumns().get(0).getName());
            assertEquals(Types.VARCHAR, fi.getDbcolumns().get(0).getJdbcType());
            // The oracle text flag given as true also comes back false.
            assertEquals(false, fi.getDbcolumns().get(0).isOracleTextIndex());

            // Table t2 is made, and the entity update points at it through
            // tableCreationOperationId while newItem stays the same item. The field update names
            // rename ren through columnOperationIds, so both updates use objects made earlier in
            // this run.
            f.run(table("t2", "MOLECULES"),
                    op("update-entity-operation", "ue", "parentId", f.schemaId(), "oldItem", e, "newItem", e,
                            "tableCreationOperationId", "t2"),
                    op("update-column-name-operation", "ren", "tableSetInfo", tsi, "columnInfo",
                            tsi.getTableInfos()[0].getColumn("NAME"), "newName", "TITLE"),
                    op("update-field-operation", "uf", "parentId", "compounds", "oldItem", fi, "newItem", fi,
                            "columnOperationIds", new String[]{"ren"}));
            e = entity(f);
            assertEquals("MOLECULES", e.getTableName());
            assertEquals("TITLE", ((FieldInfo) e.getFields().get(0)).getDbcolumns().get(0).getName());
        }
    }

    /** A field with an owner is the user's own: stored with the custom items, seen by that user only. */
    @Test
    void ownedFieldIsStoredAsCustomItemForItsUser() {
        try (ServiceFixture f = ServiceFixture.withSchema()) {
            f.run(table("t", "COMPOUNDS"), entity(f, "t", "Compounds"),
                    field("mine", "Mine", "owner", "alice", "tableCreationOperationId", "t", "columnNames", List.of("NAME"),
                            "columnJdbcTypes", List.of(Types.VARCHAR), "defaultValues", nulls(1), "oracleTexts", List.of(false)));
            // The owned field adds no FIELD row to the schema items; only the schema and entity
            // rows are there.
            assertEquals(List.of("SCHEMA:null", "ENTITY:" + f.schemaId()), rows(f));
            // The custom item row has the entity as parent, alice as owner and FIELD as generic
            // type.
            assertEquals(Map.of("PARENT_ID", "compounds", "OWNER", "alice", "GENERIC_TYPE", "FIELD"),
                    f.jdbc.queryForMap("SELECT PARENT_ID, OWNER, GENERIC_TYPE FROM IJC_CUSTOM_ITEMS WHERE ITEM_ID = 'mine'"));
            List<AbstractFieldInfo> fields = f.model(false, "alice").getSchema().getEntities().get(0).getFields();
            assertEquals("Mine", fields.get(0).getName());
            assertEquals("alice", fields.get(0).getOwner());
            // bob reads the same entity with no fields.
            assertTrue(f.model(false, "bob").getSchema().getEntities().get(0).getFields().isEmpty());

            // without its owner it moves from the custom items to the schema items, for everybody
            FieldInfo mine = (FieldInfo) fields.get(0);
            // The replacement keeps the owned field's id, name, type and columns but has no owner.
            FieldInfo shared = new FieldInfo("mine", "Mine", TEXT_TYPE, null, mine.getDbcolumns(), null, null, 0, null, null, 0);
            f.run(op("update-field-operation", "uf", "parentId", "compounds", "oldItem", mine, "newItem", shared));
            // The custom item row is gone, a FIELD row under compounds is now among the schema
            // items, and bob sees the field.
            assertEquals(0, f.jdbc.queryForObject("SELECT COUNT(*) FROM IJC_CUSTOM_ITEMS", Integer.class));
            assertEquals(List.of("SCHEMA:null", "ENTITY:" + f.schemaId(), "FIELD:compounds"), rows(f));
            assertEquals("Mine", f.model(false, "bob").getSchema().getEntities().get(0).getFields().get(0).getName());
        }
    }

    @Test
    void pickListUpdateIsReportedWithoutStoringAnything() {
        try (ServiceFixture f = ServiceFixture.withSchema()) {
            // No entity or field exists in this schema, yet the pick-list operation for compounds
            // and name succeeds.
            InvocationDescription inv = f.run(op("update-field-pick-list-operation", "pl", "entityId", "compounds",
                    "fieldId", "name"));
            ModelChangeDescription change = inv.getResults().get("pl").get(0);
            assertEquals(ModelChangeDescription.ChangeType.UPDATE, change.getChangeType());
            // The change is an UPDATE with a FieldPickListDto as new item and no old item, and the
            // schema still holds only its root row.
            assertEquals("FieldPickListDto[entityId=compounds, fieldId=name]", change.getNewItem().toString());
            assertNull(change.getOldItem());
            assertEquals(List.of("SCHEMA:null"), rows(f));
        }
    }

    @Test
    void missingNameTypeTableSetOrColumnFailsWithTheCodesMessage() {
        try (ServiceFixture f = ServiceFixture.withSchema()) {
            f.run(table("t", "COMPOUNDS"));
            // The first two cases also lack a table set, so their messages show that name and type
            // are checked before the table set.
            assertFails(f, "The entity name must be specified.", op("add-entity-operation", "e", "implType", ENTITY_TYPE));
            assertFails(f, "The entity type must be specified.", op("add-entity-operation", "e", "itemName", "E"));
            assertFails(f, "The table set for the entity was not found (neither given nor created by an earlier operation).",
                    op("add-entity-operation", "e", "itemName", "E", "implType", ENTITY_TYPE));
            // A sequence operation id given as tableCreationOperationId does not count as a table
            // set, so the same message results.
            assertFails(f, "The table set for the entity was not found (neither given nor created by an earlier operation).",
                    op("add-sequence-operation", "s", "sequenceName", "S1"), entity(f, "s", "E"));
            assertFails(f, "The field name must be specified.", op("add-field-operation", "x", "implType", TEXT_TYPE));
            assertFails(f, "The field type must be specified.", op("add-field-operation", "x", "itemName", "X"));
            // A bare field with no columns. The update names sequence operation s2 as a column
            // operation, which is rejected because no created column is found.
            FieldInfo fi = new FieldInfo("x", "X", TEXT_TYPE, null, null, null, null, 0, null, null, 0);
            assertFails(f, "The column created by an earlier operation was not found.",
                    op("add-sequence-operation", "s2", "sequenceName", "S2"),
                    op("update-field-operation", "uf", "parentId", "e", "oldItem", fi, "newItem", fi,
                            "columnOperationIds", new String[]{"s2"}));
            // The oldItem given here is a FieldInfo, yet the failure reported is the missing
            // newItem.
            assertFails(f, "The new item must be specified.", op("update-entity-operation", "ue", "oldItem", fi));
            assertFails(f, "The old item must be specified.", op("delete-field-operation", "df"));
            // After all the failures only the schema root is stored; the table from the first run
            // adds no schema item.
            assertEquals(List.of("SCHEMA:null"), rows(f));
        }
    }

    // --- helpers -------------------------------------------------------------------------------

    private static void assertFails(ServiceFixture f, String message, OperationDefinition... ops) {
        // RuntimeException is caught, not IllegalArgumentException, so any runtime failure with
        // the exact message passes.
        RuntimeException ex = assertThrows(RuntimeException.class, () -> f.run(ops));
        assertEquals(message, ex.getMessage());
    }

    private static OperationDefinition table(String id, String name) {
        // Every table made here has primary key CD_ID and one extra NAME VARCHAR(200) column,
        // whatever its name.
        return op("add-table-std-operation", id, "tableName", name, "primaryKeyColumnName", "CD_ID",
                "extraColumns", "NAME VARCHAR(200)");
    }

    private static OperationDefinition entity(ServiceFixture f, String tableOpId, String name) {
        // The operation id is always entity and the item id always compounds; the field helper's
        // parentId relies on that item id.
        return op("add-entity-operation", "entity", "schemaId", f.schemaId(), "parentId", f.schemaId(),
                "itemId", "compounds", "itemName", name, "implType", ENTITY_TYPE,
                "tableCreationOperationId", tableOpId, "primaryKeyColumnName", "CD_ID");
    }

    private static OperationDefinition field(String id, String name, Object... more) {
        // The fixed props come first, then the caller's name and value pairs are appended in
        // order; the operation id is the item id with f- in front.
        List<Object> pvs = new ArrayList<>(List.of("parentId", "compounds", "itemId", id, "itemName", name,
                "implType", TEXT_TYPE));
        pvs.addAll(List.of(more));
        return op("add-field-operation", "f-" + id, pvs.toArray());
    }

    private static List<String> nulls(int n) {
        // Returns an immutable list of n nulls, used as defaultValues with one null per column.
        return Collections.nCopies(n, null);
    }

    private static EntityInfo entity(ServiceFixture f) {
        List<AbstractEntityInfo> entities = f.model(true, "admin").getSchema().getEntities();
        // Fails the test unless the admin model has exactly one entity, then casts it to
        // EntityInfo.
        assertEquals(1, entities.size());
        return (EntityInfo) entities.get(0);
    }

    private static EntityInfo entityNamed(EntityInfo e, String name) {
        // Copies the entity's id, type, schema and table names, key, generator, table type, SQL
        // and other table names under the new name; the positions passed as null are not copied
        // from e.
        return new EntityInfo(e.getId(), name, e.getImplType(), e.getSchemaName(), e.getTableName(),
                e.getPrimaryKeyColumn(), e.getValueGenerator(), null, null, null, null, e.getTableType(), e.getSql(),
                e.getOtherTableNames(), null, null);
    }

    /** The stored schema items as GENERIC_TYPE:PARENT_ID, in storing order. */
    private static List<String> rows(ServiceFixture f) {
        // COALESCE prints a null parent as the text null, giving SCHEMA:null for the root row.
        return f.jdbc.queryForList("SELECT GENERIC_TYPE || ':' || COALESCE(PARENT_ID, 'null') FROM IJC_SCHEMA ORDER BY SEQ",
                String.class);
    }
}
