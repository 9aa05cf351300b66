/*
 * Builds a schema through DDL operations and checks what the service's model read returns to
 * editors and readers. The static helpers turn short arguments into operation definitions;
 * `buildModel` runs them in one invocation, and the tests then compare model items with the rows
 * in IJC_SCHEMA. Per-user data (owned custom items, a stored sort) and VISIBILITY rows in
 * IJC_ITEM_RESTRICTIONS are inserted beside the model to show what each user sees. Further cases
 * cover schema init modes chosen by attributes and schema ids that match no stored schema or more
 * than one.
 */
package com.im.ijcs.impl;

import static com.im.ijcs.impl.ServiceFixture.op;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.im.ijcs.api.OperationDefinition;
import com.im.ijcs.api.ddl.JChemTableManager;
import com.im.ijcs.api.ddl.dto.AbstractEntityInfo;
import com.im.ijcs.api.ddl.dto.DataTreeInfo;
import com.im.ijcs.api.ddl.dto.ItemPersistentInfo;
import com.im.ijcs.api.ddl.dto.ModelInfo;
import com.im.ijcs.api.ddl.dto.SchemaInfo;

import com.im.ijcs.impl.ddl.DefaultDDLService;

import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.springframework.beans.MutablePropertyValues;

/** Issue 11: getModel reads the schema with its items for a user. */
class ModelJobTest {

    /**
     * The operation id is "t-" plus the table name, and `entity` and `field` refer to it through
     * tableCreationOperationId, so the same name must be passed to all three; table("COMPOUNDS",
     * ...) yields op id "t-COMPOUNDS".
     */
    static OperationDefinition table(String name, String pk, String extra) {
        return op("add-table-std-operation", "t-" + name, "tableName", name, "primaryKeyColumnName", pk, "extraColumns", extra);
    }

    /**
     * The id field id is the entity id, a dash and the lower-cased key column, so entity
     * "compounds" with key "CD_ID" names "compounds-cd_id", the same id that field(f, "compounds",
     * ..., "CD_ID", ...) gives its item; the item name is the upper-cased id.
     */
    static OperationDefinition entity(ServiceFixture f, String id, String table, String pk) {
        return op("add-entity-operation", "e-" + id, "schemaId", f.schemaId(), "parentId", f.schemaId(), "itemId", id,
                "itemName", id.toUpperCase(), "implType", "IJC_Default_Implementation_v1_DBEntityStandard",
                "tableCreationOperationId", "t-" + table, "primaryKeyColumnName", pk, "idFieldId", id + "-" + pk.toLowerCase());
    }

    static OperationDefinition field(ServiceFixture f, String entity, String table, String column, int type, String... owner) {
        // The item id is the entity id plus the lower-cased column, e.g. "compounds-name", and the
        // op id adds an "f-" prefix.
        String id = entity + "-" + column.toLowerCase();
        // Collections.singletonList is used for the one default value because List.of rejects null
        // elements; each per-column list has one entry for the single column.
        OperationDefinition def = op("add-field-operation", "f-" + id, "schemaId", f.schemaId(), "parentId", entity, "itemId", id,
                "itemName", column, "implType", "IJC_Default_Implementation_v1_DBFieldText", "tableCreationOperationId", "t-" + table,
                "columnNames", List.of(column), "columnJdbcTypes", List.of(type),
                "defaultValues", Collections.singletonList(null), "oracleTexts", List.of(false));
        // Only the first owner argument is used; it is added after `op` returns, which relies on
        // the property values being a MutablePropertyValues, otherwise the cast throws
        // ClassCastException.
        if (owner.length > 0) {
            ((MutablePropertyValues) def.getPropertyValues()).add("owner", owner[0]);
        }
        return def;
    }

    /** Two entities (compounds, samples) with fields, a relationship between them and a data tree on compounds. */
    static void buildModel(ServiceFixture f) {
        // Operations are listed so that later ones name earlier ids: tables first, then entities
        // and fields pointing at "t-" op ids, then the relationship joining compounds-cd_id to
        // samples-cd_id, and last the data tree whose child vertex reaches samples through "rel".
        f.run(table("COMPOUNDS", "CD_ID", "NAME VARCHAR(200)"), table("SAMPLES", "ID", "CD_ID INT"),
                entity(f, "compounds", "COMPOUNDS", "CD_ID"), entity(f, "samples", "SAMPLES", "ID"),
                field(f, "compounds", "COMPOUNDS", "CD_ID", Types.INTEGER), field(f, "compounds", "COMPOUNDS", "NAME", Types.VARCHAR),
                field(f, "samples", "SAMPLES", "ID", Types.INTEGER), field(f, "samples", "SAMPLES", "CD_ID", Types.INTEGER),
                op("add-relationship-operation", "rel", "schemaId", f.schemaId(), "parentId", f.schemaId(), "itemId", "rel",
                        "itemName", "Compound samples", "implType", "IJC_Default_Implementation_v1_DBStandardRelationshipV2",
                        "relationshipType", "ONE_TO_MANY", "srcEntityId", "compounds", "srcFieldId", "compounds-cd_id",
                        "destEntityId", "samples", "destFieldId", "samples-cd_id"),
                op("add-data-tree-operation", "dt", "schemaId", f.schemaId(), "parentId", f.schemaId(), "itemId", "dt",
                        "itemName", "Compounds tree", "implType", "IJC_Default_Implementation_v1_DataTree", "entityId", "compounds",
                        "childVertices", List.of(new DataTreeInfo.ChildVertexDTO("samples", "rel", null))));
    }

    static List<String> ids(List<? extends ItemPersistentInfo> items) {
        // Order is kept, so assertions on these lists also check the order in which the model
        // returns items.
        return items.stream().map(ItemPersistentInfo::getId).collect(Collectors.toList());
    }

    /** A custom item (LIST, VIEW, QUERY, SCRIPT) of the owner under the parent, stored as the persister stores it. */
    static OperationDefinition custom(ServiceFixture f, String type, String id, String parent, String owner) {
        // The op id is "c-" plus the item id, and the stored config is a one-element XML such as
        // "<hits/>", which makes each custom item's data easy to tell apart.
        return op("metadata-add-list-query-operation", "c-" + id, "schemaId", f.schemaId(), "parentId", parent, "itemId", id,
                "itemName", id, "genericType", type, "implType", "impl-" + type, "owner", owner, "config", "<" + id + "/>");
    }

    static String stored(ServiceFixture f, String itemId) {
        // Returns the raw DATA column for one item; Spring's queryForObject throws unless exactly
        // one row matches.
        return f.jdbc.queryForObject("SELECT DATA FROM IJC_SCHEMA WHERE ITEM_ID = ?", String.class, itemId);
    }

    @Test
    void modelMadeThroughOperationsComesBackForEditorsAndReaders() {
        try (ServiceFixture f = ServiceFixture.withSchema()) {
            buildModel(f);
            // Both lists belong to ann, one under the entity and one under the field
            // compounds-name; the view, query and script all hang off the data tree "dt".
            f.run(custom(f, "LIST", "hits", "compounds", "ann"), custom(f, "LIST", "names", "compounds-name", "ann"),
                    custom(f, "VIEW", "form", "dt", "ann"), custom(f, "QUERY", "q", "dt", "ann"), custom(f, "SCRIPT", "s", "dt", "ann"));
            // The sort is written straight into the inventory table for ann only, so her model has
            // sort info on dt while bob's has none.
            f.jdbc.update("INSERT INTO IJC_ITEM_INVENTORY (SCHEMA_ID, ITEM_ID, USERNAME, INVENTORY_TYPE, DATA) VALUES (?, 'dt', 'ann',"
                    + " 'DATATREE_PERSISTED_SORT', '<data-tree-sort><sort fieldId=\"compounds-name\" ascending=\"true\"/></data-tree-sort>')", f.schemaId());
            // The same expectations must hold whether the model is read for an editor (true) or a
            // reader (false).
            for (boolean canEdit : new boolean[]{true, false}) {
                ModelInfo model = f.model(canEdit, "ann");
                // the stored entities describe their tables
                assertFalse(model.isRefreshIjcMetadata());
                SchemaInfo s = model.getSchema();
                // Each item's XML is compared with the stored DATA text, so the model returns the
                // persisted document unchanged.
                assertEquals(stored(f, f.schemaId()), s.getAsXml());
                assertEquals(List.of("compounds", "samples"), ids(s.getEntities()));
                AbstractEntityInfo compounds = s.getEntities().get(0);
                assertEquals(List.of("compounds-cd_id", "compounds-name"), ids(compounds.getFields()));
                assertEquals(stored(f, "compounds"), compounds.getAsXml());
                assertEquals(stored(f, "compounds-name"), compounds.getFields().get(1).getAsXml());
                // the entity's own list is reported under its id field, a field's list under the field
                assertEquals(List.of("hits", "names"), ids(compounds.getLists()));
                // The single relationship is checked only through its stored XML.
                assertEquals(stored(f, "rel"), s.getRelationships().get(0).getAsXml());
                DataTreeInfo dt = s.getDataTrees().get(0);
                assertEquals(stored(f, "dt"), dt.getAsXml());
                assertEquals(List.of("form"), ids(dt.getViews()));
                assertEquals(List.of("q"), ids(dt.getQueries()));
                assertEquals(List.of("s"), ids(dt.getScripts()));
                assertNotNull(dt.getSortInfo());
                // the model hands out the table manager's own cache, which holds the entities' tables
                assertSame(f.context.getBean(JChemTableManager.class).getDBItemsCache(), model.getDbItems());
                // Table sets are looked up by schema-qualified name, here APP plus the table name.
                assertNotNull(model.getDbItems().getTableSetInfo("APP.COMPOUNDS"));
                assertNotNull(model.getDbItems().getTableSetInfo("APP.SAMPLES"));
            }
            // another user sees the schema items, but not ann's private items nor her sort
            DataTreeInfo dt = f.model(false, "bob").getSchema().getDataTrees().get(0);
            // All three custom lists are empty for bob because ann owns every one of them.
            assertTrue(dt.getViews().isEmpty() && dt.getQueries().isEmpty() && dt.getScripts().isEmpty());
            assertEquals(null, dt.getSortInfo());

            // an entity stored without its table type tells an editor to refresh the metadata
            f.jdbc.update("UPDATE IJC_SCHEMA SET DATA = ? WHERE ITEM_ID = ?",
                    stored(f, "samples").replaceAll("<table-type>[^<]*</table-type>", ""), "samples");
            // Only the editor path is checked after the table-type element is stripped from the
            // samples row.
            assertTrue(f.model(true, "ann").isRefreshIjcMetadata());
        }
    }

    /**
     * One row per call, so calling it twice for one item gives that item two roles, either of
     * which makes it visible.
     */
    static void restrict(ServiceFixture f, String itemId, String role) {
        f.jdbc.update("INSERT INTO IJC_ITEM_RESTRICTIONS (SCHEMA_ID, ITEM_ID, RESTRICTION_TYPE, ROLE_NAME) VALUES (?, ?, 'VISIBILITY', ?)",
                f.schemaId(), itemId, role);
    }

    @Test
    void restrictedItemsAreLeftOutForUsersWithoutTheirRole() {
        try (ServiceFixture f = ServiceFixture.withSchema()) {
            buildModel(f);
            // Entity samples, field compounds-name, relationship rel and data tree dt are
            // restricted to ROLE_LAB; dt also gets ROLE_CHEM below.
            for (String item : new String[]{"samples", "compounds-name", "rel", "dt"}) {
                restrict(f, item, "ROLE_LAB");
            }
            restrict(f, "dt", "ROLE_CHEM");
            // another restriction type is not about visibility
            f.jdbc.update("INSERT INTO IJC_ITEM_RESTRICTIONS VALUES (?, 'compounds', 'EDIT', 'ROLE_LAB')", f.schemaId());

            // bob holds neither restricting role, so only compounds and its unrestricted id field
            // remain, and rel and dt drop out; the EDIT row on compounds does not hide it.
            SchemaInfo s = f.model(false, "bob", "ROLE_USER").getSchema();
            assertEquals(List.of("compounds"), ids(s.getEntities()));
            assertEquals(List.of("compounds-cd_id"), ids(s.getEntities().get(0).getFields()));
            assertTrue(s.getRelationships().isEmpty() && s.getDataTrees().isEmpty());

            // one of an item's roles is enough
            s = f.model(false, "carl", "ROLE_CHEM").getSchema();
            // carl sees dt through ROLE_CHEM, yet samples stays hidden because it is restricted to
            // ROLE_LAB alone.
            assertEquals(List.of("dt"), ids(s.getDataTrees()));
            assertEquals(List.of("compounds"), ids(s.getEntities()));

            // Holding ROLE_LAB, or ROLE_EDIT_SCHEMA without ROLE_LAB, gives an editor every item.
            for (String role : new String[]{"ROLE_LAB", "ROLE_EDIT_SCHEMA"}) {
                s = f.model(true, "dora", "ROLE_USER", role).getSchema();
                assertEquals(List.of("compounds", "samples"), ids(s.getEntities()));
                assertEquals(List.of("compounds-cd_id", "compounds-name"), ids(s.getEntities().get(0).getFields()));
                assertEquals(List.of("rel"), ids(s.getRelationships()));
                assertEquals(List.of("dt"), ids(s.getDataTrees()));
            }
        }
    }

    @Test
    void schemaInitModeSelectsHowReadersGetTheirTableSets() {
        // The default (EAGER) synthesises a reader's table sets from the metadata, CACHING reads
        // the database (which here holds a table the service never made); the last attribute wins.
        for (String[] xattrs : new String[][]{{}, {"XATTR_SCHEMA_INIT_MODE", "EAGER", "XATTR_SCHEMA_INIT_MODE", "CACHING"}}) {
            // The attributes are name/value pairs; the second run sets EAGER and then CACHING, and
            // the expectations follow CACHING.
            try (ServiceFixture f = ServiceFixture.withSchema(xattrs)) {
                // The table is created with plain SQL, so it exists in the database but not in the
                // service's metadata.
                f.jdbc.execute("CREATE TABLE OUTSIDE_MADE (ID INT PRIMARY KEY)");
                // The reader finds the table only in the CACHING run, the one with non-empty
                // attributes.
                assertEquals(xattrs.length > 0, f.model(false, "bob").getDbItems().getTableSetInfo("APP.OUTSIDE_MADE") != null);
                // editors always read the database
                assertNotNull(f.model(true, "ann").getDbItems().getTableSetInfo("APP.OUTSIDE_MADE"));
            }
        }
        try (ServiceFixture f = ServiceFixture.withSchema("XATTR_SCHEMA_INIT_MODE", "LAZY")) {
            // With LAZY the model read fails with IllegalArgumentException.
            assertThrows(IllegalArgumentException.class, () -> f.model(true, "ann"));
        }
    }

    @Test
    void aSchemaIdWithoutOneStoredSchemaGivesNoModel() {
        // Collects the messages of exceptions that DefaultDDLService logs, so the test can check
        // errors that the model read reports only as a null result.
        List<String> logged = new ArrayList<>();
        Logger log = Logger.getLogger(DefaultDDLService.class.getName());
        Handler h = new Handler() {
            public void publish(LogRecord r) {
                // Records without an attached exception are ignored.
                if (r.getThrown() != null) {
                    logged.add(r.getThrown().getMessage());
                }
            }
            public void flush() {
            }
            public void close() {
            }
        };
        log.addHandler(h);
        // No attributes and no schema yet: the first read finds no schema, returns null and logs
        // the "could not be found" error.
        try (ServiceFixture f = new ServiceFixture(Map.of())) {
            assertEquals(null, f.model(true, "ann"));
            f.createSchema();
            // A second SCHEMA item with the same schema id makes the lookup find two items, so the
            // read fails again.
            f.run(op("metadata-add-schema-item-operation", "second", "schemaId", f.schemaId(), "parentId", f.schemaId(),
                    "itemId", "copy", "genericType", "SCHEMA", "implType", "IJC_Default_Implementation_v1_DBSchema", "config", "<schema/>"));
            assertEquals(null, f.model(true, "ann"));
        } finally {
            // The handler is removed in finally so it does not keep collecting from later tests
            // sharing the logger.
            log.removeHandler(h);
        }
        // Messages arrive in call order, first the missing schema, then the duplicate.
        assertEquals(List.of("Error reading schema: schema with ID SCHEMA1 could not be found. It might have been deleted.",
                "Error reading schema: expected 1 item for schema with ID SCHEMA1, found 2"), logged);
    }
}
