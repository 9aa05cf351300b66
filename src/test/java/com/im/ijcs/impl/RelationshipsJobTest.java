/*
 * Runs relationship add, update and delete operations and checks how the model read returns the
 * stored relationships. Foreign-key and join-table names that match a key or table created in the
 * same invocation take that object's upper-case spelling; other names are stored as given, and a
 * missing join-table schema is filled in only when reading. A relationship stored with the v1 impl
 * type is read in the current layout and written back with the current type. Failing operations
 * must report the code's message and leave no RELATIONSHIP row, which `rows` checks directly in
 * IJC_SCHEMA.
 */
package com.im.ijcs.impl;

import static com.im.ijcs.impl.ServiceFixture.op;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.im.ijcs.api.OperationDefinition;
import com.im.ijcs.api.ddl.dto.RelationshipInfo;
import com.im.ijcs.api.ddl.dto.RelationshipInfo.JoinTableDTO;
import com.im.ijcs.api.ddl.dto.RelationshipInfo.RelationshipType;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/** Issue 17: relationships added, updated, deleted and read back through the service. */
class RelationshipsJobTest {

    /**
     * Current relationship impl type, expected on everything read back; V1_TYPE is used only to
     * store an old-layout item directly.
     */
    private static final String REL_TYPE = "IJC_Default_Implementation_v2_DBStandardRelationship";
    private static final String V1_TYPE = "IJC_Default_Implementation_v1_DBStandardRelationship";

    @Test
    void relationshipOnForeignKeyMadeInTheInvocationIsAddedUpdatedAndDeleted() {
        try (ServiceFixture f = ServiceFixture.withSchema()) {
            // The key operation has parent SAMPLES.CMP_ID and dependent COMPOUNDS.ID, and the
            // relationship names that op and gives lower-case schema and key names.
            f.run(table("tc", "COMPOUNDS", ""), table("ts", "SAMPLES", ", CMP_ID INT"),
                    op("add-foreign-key-operation", "fk", "name", "fk_smp_cmp", "parentTable", "SAMPLES",
                            "dependentTable", "COMPOUNDS", "parentColumns", new String[]{"CMP_ID"},
                            "dependentColumns", new String[]{"ID"}),
                    rel(f, "rel", "Samples of compound", "foreignKeyCreationOperationIds", List.of("fk"),
                            "foreignKeySchemaName", "app", "foreignKeyName", "fk_smp_cmp"));
            // Fails unless exactly one relationship is in the model.
            RelationshipInfo r = relationship(f);
            // toString uses the entity and field ids exactly as given (samples.cmp ->
            // compounds.id), whereas the key names are stored in the created key's upper case.
            assertEquals("RelationshipInfo[id=rel, name=Samples of compound, type=MANY_TO_ONE, samples.cmp -> compounds.id]",
                    r.toString());
            // the created key's own spelling is stored
            assertTrue(r.getAsXml().contains("<foreignKeySchemaName>APP</foreignKeySchemaName><foreignKeyName>FK_SMP_CMP<"),
                    r.getAsXml());
            // One RELATIONSHIP row whose parent is the schema itself.
            assertEquals(List.of("RELATIONSHIP:" + f.schemaId()), rows(f));

            // Same id, type and ends as the stored item, with only the name changed to "Origin";
            // the trailing nulls leave the join table and remaining fields unset.
            RelationshipInfo renamed = new RelationshipInfo(REL_TYPE, "Origin", "rel", RelationshipType.MANY_TO_ONE,
                    "samples", "cmp", "compounds", "id", "APP", "FK_SMP_CMP", null, null, null);
            // Update takes the old and new item objects themselves rather than ids.
            f.run(op("update-relationship-operation", "u", "parentId", f.schemaId(), "oldItem", r, "newItem", renamed));
            assertEquals("Origin", relationship(f).getName());
            // The delete op type is used exactly as it is registered; afterwards the model has no
            // relationships and the table no row.
            f.run(op("delete-relatioship-operation", "d", "parentId", f.schemaId(), "oldItem", renamed));
            assertTrue(f.model(true, "admin").getSchema().getRelationships().isEmpty());
            assertEquals(List.of(), rows(f));
        }
    }

    /** Names that match no created key (or no key op at all) are stored as given. */
    @Test
    void namedForeignKeyIsStoredAsGiven() {
        try (ServiceFixture f = ServiceFixture.withSchema()) {
            // r1 points at the key op but names fk_other, which matches no created key, so its
            // lower-case names are kept; r2 names the created key but lists no key op.
            f.run(table("tc", "COMPOUNDS", ""), table("ts", "SAMPLES", ", CMP_ID INT"),
                    op("add-foreign-key-operation", "fk", "name", "fk_smp_cmp", "parentTable", "SAMPLES",
                            "dependentTable", "COMPOUNDS", "parentColumns", new String[]{"CMP_ID"},
                            "dependentColumns", new String[]{"ID"}),
                    rel(f, "r1", "Other key", "foreignKeyCreationOperationIds", List.of("fk"),
                            "foreignKeySchemaName", "app", "foreignKeyName", "fk_other"),
                    rel(f, "r2", "Named", "foreignKeySchemaName", "APP", "foreignKeyName", "fk_smp_cmp"));
            List<String> xml = new ArrayList<>();
            // Relationships come back in the order they were added, r1 then r2.
            f.model(true, "admin").getSchema().getRelationships().forEach(r -> xml.add(r.getAsXml()));
            assertTrue(xml.get(0).contains("<foreignKeySchemaName>app</foreignKeySchemaName><foreignKeyName>fk_other<"), xml.get(0));
            assertTrue(xml.get(1).contains("<foreignKeyName>fk_smp_cmp<"), xml.get(1));
        }
    }

    /** Join table made in the invocation: its columns and keys get their real names; a named join table gets the default schema. */
    @Test
    void joinTableRelationshipTakesCreatedNamesAndDefaultSchema() {
        try (ServiceFixture f = ServiceFixture.withSchema()) {
            // LINK holds CMP_ID and SMP_ID with one key to each end table; "made" refers to those
            // ops in lower case, while "named" has no ops and null schema names.
            f.run(table("tc", "COMPOUNDS", ""), table("ts", "SAMPLES", ""), table("tj", "LINK", ", CMP_ID INT, SMP_ID INT"),
                    op("add-foreign-key-operation", "fk1", "name", "fk_l_c", "parentTable", "LINK",
                            "dependentTable", "COMPOUNDS", "parentColumns", new String[]{"CMP_ID"},
                            "dependentColumns", new String[]{"ID"}),
                    op("add-foreign-key-operation", "fk2", "name", "fk_l_s", "parentTable", "LINK",
                            "dependentTable", "SAMPLES", "parentColumns", new String[]{"SMP_ID"},
                            "dependentColumns", new String[]{"ID"}),
                    rel(f, "made", "Made", "relationshipType", "MANY_TO_MANY", "joinTableCreationOperationId", "tj",
                            "foreignKeyCreationOperationIds", List.of("fk1", "fk2"),
                            "joinTableDTO", new JoinTableDTO(List.of("cmp_id"), List.of("smp_id"), "app", "link",
                                    "app", "fk_l_c", "app", "fk_l_s")),
                    rel(f, "named", "Named", "relationshipType", "MANY_TO_MANY",
                            "joinTableDTO", new JoinTableDTO(List.of("CMP_ID"), List.of("SMP_ID"), null, "LINK",
                                    null, "FK_L_C", null, "FK_L_S")));
            List<RelationshipInfo> rels = f.model(true, "admin").getSchema().getRelationships();
            JoinTableDTO made = rels.get(0).getJoinTable();
            // Every name of the join table made in the invocation takes the created object's
            // upper-case spelling, including its schema.
            assertEquals(List.of("APP", "LINK", "APP", "FK_L_C", "APP", "FK_L_S"), List.of(made.getSchemaName(),
                    made.getName(), made.getSrcFkSchemaName(), made.getSrcFkName(), made.getDstFkSchemaName(), made.getDstFkName()));
            // Column names are upper-cased as well, from cmp_id to CMP_ID.
            assertEquals(List.of("CMP_ID"), made.getSrcColumns());
            assertEquals(List.of("SMP_ID"), made.getDstColumns());
            // The join table without a schema is read back with the default schema APP.
            assertEquals("APP", rels.get(1).getJoinTable().getSchemaName());
            // the default schema is filled in on reading only
            String stored = f.jdbc.queryForObject("SELECT DATA FROM IJC_SCHEMA WHERE ITEM_ID = 'named'", String.class);
            // The stored XML still has no schemaName element for "named".
            assertTrue(!stored.contains("<schemaName>"), stored);
        }
    }

    /** An older client's v1 item is read as the current layout and stored in it when written back. */
    @Test
    void v1RelationshipIsReadAndConverted() {
        try (ServiceFixture f = ServiceFixture.withSchema()) {
            // The item is stored raw with the v1 impl type and a config in the old layout,
            // bypassing the relationship operation.
            f.run(op("metadata-add-schema-item-operation", "v1", "schemaId", f.schemaId(), "parentId", f.schemaId(),
                    "itemId", "old", "genericType", "RELATIONSHIP", "implType", V1_TYPE, "config",
                    "<relationship><id>old</id><name>Old</name><description>kept</description><type>ONE_TO_MANY</type>"
                            + "<srcEntityId>compounds</srcEntityId><srcFieldId>id</srcFieldId>"
                            + "<destEntityId>samples</destEntityId><destFieldId>cmp</destFieldId>"
                            + "<foreignKeySchemaName>APP</foreignKeySchemaName><foreignKeyName>FK1</foreignKeyName>"
                            + "</relationship>"));
            RelationshipInfo r = relationship(f);
            // The v1 type and ends are read unchanged.
            assertEquals("RelationshipInfo[id=old, name=Old, type=ONE_TO_MANY, compounds.id -> samples.cmp]", r.toString());
            assertEquals(REL_TYPE, r.getImplType());
            // In the current layout description follows the foreign-key elements, which shows the
            // XML was rebuilt rather than copied.
            assertTrue(r.getAsXml().contains("<foreignKeyName>FK1</foreignKeyName><description>kept<"), r.getAsXml());

            // Writing the same item back is what changes the stored impl type to REL_TYPE.
            f.run(op("update-relationship-operation", "u", "parentId", f.schemaId(), "oldItem", r, "newItem", r));
            assertEquals(REL_TYPE, f.jdbc.queryForObject("SELECT IMPL_TYPE FROM IJC_SCHEMA WHERE ITEM_ID = 'old'", String.class));
            assertEquals(r.toString(), relationship(f).toString());
        }
    }

    @Test
    void missingNameOrItemFailsWithTheCodesMessage() {
        try (ServiceFixture f = ServiceFixture.withSchema()) {
            // The add lacks an item name, the update lacks a new item and the delete lacks an old
            // item; each must fail with the code's exact message.
            assertFails(f, "The relationship name must be specified.", op("add-relationship-operation", "r",
                    "parentId", f.schemaId(), "itemId", "r", "implType", REL_TYPE, "relationshipType", "ONE_TO_ONE"));
            assertFails(f, "The new item must be specified.", op("update-relationship-operation", "u",
                    "oldItem", new RelationshipInfo(REL_TYPE, "R", "r", null, null, null, null, null, null, null, null, null, null)));
            assertFails(f, "The old item must be specified.", op("delete-relatioship-operation", "d"));
            // No relationship row remains from the failed add.
            assertEquals(List.of(), rows(f));
        }
    }

    // --- helpers -------------------------------------------------------------------------------

    private static void assertFails(ServiceFixture f, String message, OperationDefinition... ops) {
        // Any RuntimeException counts; its message must match exactly.
        RuntimeException ex = assertThrows(RuntimeException.class, () -> f.run(ops));
        assertEquals(message, ex.getMessage());
    }

    private static OperationDefinition table(String id, String name, String extra) {
        // Key column is always ID and NAME is always added, so `extra` must start with a comma
        // when it adds columns.
        return op("add-table-std-operation", id, "tableName", name, "primaryKeyColumnName", "ID",
                "extraColumns", "NAME VARCHAR(200)" + extra);
    }

    /** A many-to-one relationship samples.cmp -> compounds.id with the given extra properties. */
    private static OperationDefinition rel(ServiceFixture f, String id, String name, Object... more) {
        // Defaults are name/value pairs for a MANY_TO_ONE from samples.cmp to compounds.id; `more`
        // is appended after them, so a key passed again, such as relationshipType, occurs twice.
        List<Object> pvs = new ArrayList<>(List.of("schemaId", f.schemaId(), "parentId", f.schemaId(), "itemId", id,
                "itemName", name, "implType", REL_TYPE, "relationshipType", "MANY_TO_ONE", "srcEntityId", "samples",
                "srcFieldId", "cmp", "destEntityId", "compounds", "destFieldId", "id"));
        pvs.addAll(List.of(more));
        return op("add-relationship-operation", "op-" + id, pvs.toArray());
    }

    private static RelationshipInfo relationship(ServiceFixture f) {
        // The model is read as editor "admin".
        List<RelationshipInfo> rels = f.model(true, "admin").getSchema().getRelationships();
        assertEquals(1, rels.size());
        return rels.get(0);
    }

    /** The stored relationships as GENERIC_TYPE:PARENT_ID. */
    private static List<String> rows(ServiceFixture f) {
        // SEQ ordering keeps rows in storage order; || joins type and parent, e.g. "RELATIONSHIP:"
        // plus the schema id.
        return f.jdbc.queryForList("SELECT GENERIC_TYPE || ':' || PARENT_ID FROM IJC_SCHEMA"
                + " WHERE GENERIC_TYPE = 'RELATIONSHIP' ORDER BY SEQ", String.class);
    }
}
