/*
 * Tests the lower-level metadata path: changes applied directly through performChanges, the
 * metadata-* operations, the item order operation, update-schema-operation and the invocation log.
 * change and perform build an InvocationDescription by hand under operation id c for user ann. The
 * other tests go through the fixture's run and reuse ModelJobTest's builders for tables, entities,
 * fields, custom items and a whole model. Assertions read both the model as a given user and the
 * raw rows of IJC_SCHEMA, IJC_CUSTOM_ITEMS and the two log tables.
 */
package com.im.ijcs.impl;

import static com.im.ijcs.impl.ModelJobTest.ids;
import static com.im.ijcs.impl.ServiceFixture.op;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.im.commons.Pair;
import com.im.ijcs.api.OperationDefinition;
import com.im.ijcs.api.ddl.dto.AbstractFieldInfo;
import com.im.ijcs.api.ddl.dto.DataTreeInfo;
import com.im.ijcs.api.ddl.dto.FieldInfo;
import com.im.ijcs.api.ddl.dto.InfoUtils;
import com.im.ijcs.api.ddl.dto.InvocationDescription;
import com.im.ijcs.api.ddl.dto.ModelChangeDescription;
import com.im.ijcs.api.ddl.dto.ModelChangeDescription.ChangeType;
import com.im.ijcs.api.ddl.dto.QueryInfo;
import com.im.ijcs.api.ddl.dto.SchemaInfo;
import com.im.ijcs.impl.feedback.DFServerFeedbackImpl;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** Issue 20: the metadata operations, item order, update-schema-operation and the invocation log. */
class MetadataJobTest {

    /**
     * Builds one change with operation id c and NONE as metadata and physical type; old is null
     * for a create and nue is null for a delete.
     */
    private static ModelChangeDescription change(ChangeType type, String parent, Object old, Object nue) {
        return new ModelChangeDescription("c", type, ModelChangeDescription.MetaDataType.NONE,
                ModelChangeDescription.PhysicalType.NONE, parent, old, nue);
    }

    private static void perform(ServiceFixture f, ModelChangeDescription... changes) {
        // The invocation belongs to ann, and every change is filed under c in the order given,
        // then applied in one performChanges call with no operation run.
        InvocationDescription desc = new InvocationDescription("ann");
        desc.addOperationResults("c", List.of(changes));
        f.ddl.performChanges(desc, new DFServerFeedbackImpl());
    }

    private static QueryInfo query(ServiceFixture f, String name, String config) {
        // Every query built here has id q under tree dt and is owned by ann, with config as its
        // payload, which is the value stored in CONTENTS.
        return (QueryInfo) QueryInfo.builder().setPayload(config).setSchemaId(f.schemaId()).setParentId("dt").setId("q")
                .setName(name).setImplType("IJC_Default_Implementation_v1_Query").setOwner("ann").build();
    }

    private static DataTreeInfo tree(String name) {
        // The tree has id dt and root entity compounds, with null for the last two arguments.
        return new DataTreeInfo("dt", name, "IJC_Default_Implementation_v1_DataTree", "compounds", null, null);
    }

    private static int count(ServiceFixture f, String sql, Object... args) {
        // Runs a single-value query with bind arguments and returns it as an int; callers pass
        // COUNT(*) or another integer column.
        return f.jdbc.queryForObject(sql, Integer.class, args);
    }

    @Test
    void changesArePersistedAsSchemaItemsAndCustomItemsAndReadBack() {
        try (ServiceFixture f = ServiceFixture.withSchema()) {
            // One perform creates the tree under the schema id and the query under dt, the tree
            // made in the same call.
            perform(f, change(ChangeType.CREATE, f.schemaId(), null, tree("Tree")),
                    change(ChangeType.CREATE, "dt", null, query(f, "Actives", "<q1/>")));
            DataTreeInfo dt = f.model(false, "ann").getSchema().getDataTrees().get(0);
            assertEquals("Tree", dt.getName());
            assertEquals("Actives", dt.getQueries().get(0).getName());
            // Spring's queryForMap keeps the selected column order, so the values list compares
            // GENERIC_TYPE, IMPL_TYPE and PARENT_ID in one go.
            assertEquals(List.of("DATATREE", "IJC_Default_Implementation_v1_DataTree", f.schemaId()),
                    new ArrayList<>(f.jdbc.queryForMap("SELECT GENERIC_TYPE, IMPL_TYPE, PARENT_ID FROM IJC_SCHEMA WHERE ITEM_ID = 'dt'").values()));
            // a new custom item is private to its owner
            assertEquals(Map.of("OWNER", "ann", "SHARING", 0, "CONTENTS", "<q1/>", "ITEM_SIZE", -1),
                    f.jdbc.queryForMap("SELECT OWNER, SHARING, CONTENTS, ITEM_SIZE FROM IJC_CUSTOM_ITEMS WHERE ITEM_ID = 'q'"));
            // bob sees the tree but not ann's query.
            assertTrue(f.model(false, "bob").getSchema().getDataTrees().get(0).getQueries().isEmpty());

            // The updates pass the items read before as old items; CONTENTS becomes <q2/> and
            // CHANGED_BY becomes the invocation's user.
            perform(f, change(ChangeType.UPDATE, f.schemaId(), dt, tree("Renamed")),
                    change(ChangeType.UPDATE, "dt", dt.getQueries().get(0), query(f, "Inactives", "<q2/>")));
            dt = f.model(false, "ann").getSchema().getDataTrees().get(0);
            assertEquals("Renamed", dt.getName());
            assertEquals("Inactives", dt.getQueries().get(0).getName());
            assertEquals(Map.of("CONTENTS", "<q2/>", "CHANGED_BY", "ann"),
                    f.jdbc.queryForMap("SELECT CONTENTS, CHANGED_BY FROM IJC_CUSTOM_ITEMS WHERE ITEM_ID = 'q'"));

            // The query is deleted before its tree; afterwards only the schema root row is left
            // and no custom item.
            perform(f, change(ChangeType.DELETE, "dt", dt.getQueries().get(0), null), change(ChangeType.DELETE, f.schemaId(), dt, null));
            assertTrue(f.model(false, "ann").getSchema().getDataTrees().isEmpty());
            assertEquals(0, count(f, "SELECT COUNT(*) FROM IJC_CUSTOM_ITEMS"));
            assertEquals(1, count(f, "SELECT COUNT(*) FROM IJC_SCHEMA"));
        }
    }

    @Test
    void aChangeOfPersisterMovesTheField() {
        try (ServiceFixture f = ServiceFixture.withSchema()) {
            // Builds a table, an entity and two fields, the second owned by ann; the final id
            // check shows the CD_ID field is the first one read.
            f.run(ModelJobTest.table("COMPOUNDS", "CD_ID", "NAME VARCHAR(200)"), ModelJobTest.entity(f, "compounds", "COMPOUNDS", "CD_ID"),
                    ModelJobTest.field(f, "compounds", "COMPOUNDS", "CD_ID", java.sql.Types.INTEGER),
                    ModelJobTest.field(f, "compounds", "COMPOUNDS", "NAME", java.sql.Types.VARCHAR, "ann"));
            List<AbstractFieldInfo> fields = f.model(false, "ann").getSchema().getEntities().get(0).getFields();

            // the schema field becomes ann's: it leaves the schema items for the custom items
            FieldInfo owned = new FieldInfo((FieldInfo) fields.get(0), ((FieldInfo) fields.get(0)).getDbcolumns());
            owned.setOwner("ann");
            // One perform moves the CD_ID field to ann and deletes the other field, which leaves
            // no FIELD schema row and only compounds-cd_id among the custom items.
            perform(f, change(ChangeType.UPDATE, "compounds", fields.get(0), owned), change(ChangeType.DELETE, "compounds", fields.get(1), null));
            assertEquals(0, count(f, "SELECT COUNT(*) FROM IJC_SCHEMA WHERE GENERIC_TYPE = 'FIELD'"));
            assertEquals(List.of("compounds-cd_id"), f.jdbc.queryForList("SELECT ITEM_ID FROM IJC_CUSTOM_ITEMS", String.class));
            assertEquals(List.of("compounds-cd_id"), ids(f.model(false, "ann").getSchema().getEntities().get(0).getFields()));
        }
    }

    @Test
    void missingIdsAndTypesFailWithTheOperationsOwnMessages() {
        try (ServiceFixture f = ServiceFixture.withSchema()) {
            // Expected messages shared by the cases below.
            String sid = f.schemaId(), schema = "The schema id must be specified.", item = "The item id must be specified.",
                    parent = "The parent id must be specified.", generic = "The generic type must be specified.",
                    impl = "The implementation type must be specified.";
            // Each case is an operation type, the expected message, then name and value props;
            // each leaves out the prop its message names. The list-query cases show the
            // implementation type checked before the generic type, the schema-item cases the
            // reverse. For the item order operation, the item id message is what a missing
            // newIndexes gives.
            Object[][] cases = {
                {"metadata-add-schema-item-operation", schema, "itemId", "x"},
                {"metadata-add-schema-item-operation", item, "schemaId", sid},
                {"metadata-add-schema-item-operation", parent, "schemaId", sid, "itemId", "x"},
                {"metadata-add-schema-item-operation", generic, "schemaId", sid, "itemId", "x", "parentId", sid},
                {"metadata-add-schema-item-operation", impl, "schemaId", sid, "itemId", "x", "parentId", sid, "genericType", "ENTITY"},
                {"metadata-update-schema-item-operation", schema, "itemId", "x"},
                {"metadata-update-schema-item-operation", item, "schemaId", sid},
                {"metadata-update-schema-item-operation", parent, "schemaId", sid, "itemId", "x"},
                {"metadata-update-schema-item-operation", generic, "schemaId", sid, "itemId", sid},
                {"metadata-update-schema-item-operation", impl, "schemaId", sid, "itemId", sid, "genericType", "SCHEMA"},
                {"metadata-delete-schema-item-operation", schema, "itemId", "x"},
                {"metadata-delete-schema-item-operation", item, "schemaId", sid},
                {"metadata-delete-schema-item-operation", parent, "schemaId", sid, "itemId", "x"},
                {"metadata-add-list-query-operation", schema, "itemId", "x"},
                {"metadata-add-list-query-operation", item, "schemaId", sid},
                {"metadata-add-list-query-operation", parent, "schemaId", sid, "itemId", "x"},
                {"metadata-add-list-query-operation", impl, "schemaId", sid, "itemId", "x", "parentId", "dt"},
                {"metadata-add-list-query-operation", generic, "schemaId", sid, "itemId", "x", "parentId", "dt", "implType", "q"},
                {"metadata-add-list-query-operation", "The owner must be specified.", "schemaId", sid, "itemId", "x", "parentId", "dt",
                    "implType", "q", "genericType", "QUERY"},
                {"metadata-add-list-query-operation", "The name must be specified.", "schemaId", sid, "itemId", "x", "parentId", "dt",
                    "implType", "q", "genericType", "QUERY", "owner", "ann"},
                {"metadata-update-list-query-operation", schema, "itemId", "x"},
                {"metadata-update-list-query-operation", item, "schemaId", sid},
                {"metadata-update-list-query-operation", parent, "schemaId", sid, "itemId", "x"},
                {"metadata-update-list-query-operation", "The name must be specified.", "schemaId", sid, "itemId", "x", "parentId", "dt"},
                {"metadata-delete-list-query-operation", schema, "itemId", "x"},
                {"metadata-delete-list-query-operation", item, "schemaId", sid},
                {"metadata-update-items-order-operation", schema, "parentId", sid},
                {"metadata-update-items-order-operation", parent, "schemaId", sid},
                {"metadata-update-items-order-operation", item, "schemaId", sid, "parentId", sid},
            };
            // Each case runs its operation alone under operation id op; the failure message names
            // the type and props, so a wrong message points at its case.
            for (Object[] c : cases) {
                // Everything after the type and the message is the prop list.
                Object[] props = java.util.Arrays.copyOfRange(c, 2, c.length);
                IllegalArgumentException e = assertThrows(IllegalArgumentException.class, () -> f.run(op((String) c[0], "op", props)));
                assertEquals(c[1], e.getMessage(), c[0] + " " + List.of(props));
            }
            // No rejected operation stored anything: only the schema root row is there and no
            // custom item.
            assertEquals(1, count(f, "SELECT COUNT(*) FROM IJC_SCHEMA"));
            assertEquals(0, count(f, "SELECT COUNT(*) FROM IJC_CUSTOM_ITEMS"));
        }
    }

    @Test
    void schemaItemRulesRootWithoutParentAndDeleteFallingBackToCustomItems() {
        try (ServiceFixture f = ServiceFixture.withSchema()) {
            String sid = f.schemaId();
            // the root item is updated without a parent
            f.run(op("metadata-update-schema-item-operation", "u", "schemaId", sid, "itemId", sid, "genericType", "SCHEMA",
                    "implType", "impl-2", "xml", "<schema><id>" + sid + "</id><name>Second</name></schema>"));
            assertEquals("Second", f.model(true, "ann").getSchema().getName());
            assertEquals("impl-2", f.jdbc.queryForObject("SELECT IMPL_TYPE FROM IJC_SCHEMA WHERE ITEM_ID = ?", String.class, sid));
            // an id that is no schema item is deleted from the custom items
            f.run(ModelJobTest.custom(f, "QUERY", "q", "dt", "ann"));
            // Item q exists only as ann's custom query under dt, so this delete removes the custom
            // item and leaves the schema root alone.
            f.run(op("metadata-delete-schema-item-operation", "d", "schemaId", sid, "parentId", "dt", "itemId", "q"));
            assertEquals(0, count(f, "SELECT COUNT(*) FROM IJC_CUSTOM_ITEMS"));
            assertEquals(1, count(f, "SELECT COUNT(*) FROM IJC_SCHEMA"));
        }
    }

    @Test
    void itemsOrderIsStoredAndTheModelFollowsIt() {
        try (ServiceFixture f = ServiceFixture.withSchema()) {
            // Among what buildModel makes are entities compounds and samples and fields
            // compounds-name and compounds-cd_id.
            ModelJobTest.buildModel(f);
            // newIndexes pairs an item id with its new position under parentId; the second
            // operation reorders the fields under compounds in the same run.
            f.run(op("metadata-update-items-order-operation", "o", "schemaId", f.schemaId(), "parentId", f.schemaId(),
                            "newIndexes", List.of(Pair.of("samples", 0), Pair.of("compounds", 1))),
                    op("metadata-update-items-order-operation", "o2", "schemaId", f.schemaId(), "parentId", "compounds",
                            "newIndexes", List.of(Pair.of("compounds-name", 0), Pair.of("compounds-cd_id", 1))));
            SchemaInfo s = f.model(true, "ann").getSchema();
            assertEquals(List.of("samples", "compounds"), ids(s.getEntities()));
            assertEquals(List.of("compounds-name", "compounds-cd_id"), ids(s.getEntities().get(1).getFields()));
            // The stored ITEM_ORDER of compounds is its new index, 1.
            assertEquals(1, count(f, "SELECT ITEM_ORDER FROM IJC_SCHEMA WHERE ITEM_ID = 'compounds'"));
        }
    }

    @Test
    void metadataTablesAreDroppedOnlyWhenNoSchemaIsLeft() {
        try (ServiceFixture f = ServiceFixture.withSchema()) {
            List<Object> messages = new ArrayList<>();
            DFServerFeedbackImpl feedback = new DFServerFeedbackImpl();
            // The listener keeps the second parameter of each feedback event, which here carries
            // the refusal text.
            feedback.addListener(e -> messages.add(e.getParams()[1]));
            // Counts Derby system tables whose names start with IJC_; the backslash escape makes
            // the underscore literal in LIKE.
            String tables = "SELECT COUNT(*) FROM SYS.SYSTABLES WHERE TABLENAME LIKE 'IJC\\_%' ESCAPE '\\'";
            int all = count(f, tables);
            // Called on the service with a feedback object instead of the fixture's run; the
            // refusal does not throw, it shows up only as a feedback message, and the table count
            // stays the same.
            f.ddl.performOperations(List.of(op("metadata-drop-tables-operation", "drop")), feedback);
            assertEquals(List.of("The metadata tables cannot be dropped while schemas are still defined."), messages);
            assertEquals(all, count(f, tables));

            // Deleting the schema root item first leaves no schema, so the drop later in the same
            // run removes every IJC_ table.
            f.run(op("metadata-delete-schema-item-operation", "d", "schemaId", f.schemaId(), "itemId", f.schemaId()),
                    op("metadata-drop-tables-operation", "drop"));
            assertEquals(0, count(f, tables));
            // all > 0 rules out a count that was already 0, which would let the drop check pass
            // without anything being dropped.
            assertTrue(all > 0);
        }
    }

    private static OperationDefinition updateSchema(SchemaInfo old, String name, String... xattrs) {
        // Builds schema XML with the old id, the new name, a fixed implementation type and one
        // xattribute per name and value pair, then unmarshals it into the new SchemaInfo. xattrs
        // is read two at a time, so an odd length throws ArrayIndexOutOfBoundsException.
        StringBuilder xml = new StringBuilder("<schema><id>").append(old.getId()).append("</id><name>").append(name)
                .append("</name><implType>IJC_Default_Implementation_v1_DBSchema</implType>");
        for (int i = 0; i < xattrs.length; i += 2) {
            xml.append("<xattribute><name>").append(xattrs[i]).append("</name><value>").append(xattrs[i + 1]).append("</value></xattribute>");
        }
        return op("update-schema-operation", "us", "schemaId", old.getId(), "oldItem", old,
                "newItem", InfoUtils.unmarshall(xml.append("</schema>").toString(), SchemaInfo.class));
    }

    @Test
    void updateSchemaChangesTheStoredSchema() {
        try (ServiceFixture f = ServiceFixture.withSchema("XATTR_SCHEMA_INIT_MODE", "EAGER")) {
            SchemaInfo old = f.model(true, "ann").getSchema();
            InvocationDescription d = f.run(updateSchema(old, "Renamed", "XATTR_A", "1"));
            assertEquals(ChangeType.UPDATE, d.getResults().get("us").get(0).getChangeType());
            SchemaInfo s = f.model(true, "ann").getSchema();
            assertEquals("Renamed", s.getName());
            // The schema now has exactly one xattribute, XATTR_A.
            assertEquals("XATTR_A", s.getXAttributes().get(0).getName());
            assertEquals(1, s.getXAttributes().size());
            // The row keeps generic type SCHEMA after the update.
            assertEquals("SCHEMA", f.jdbc.queryForObject("SELECT GENERIC_TYPE FROM IJC_SCHEMA WHERE ITEM_ID = ?", String.class, f.schemaId()));

            // Each run leaves out one of oldItem and newItem.
            assertEquals("The old item must be specified.", assertThrows(IllegalArgumentException.class,
                    () -> f.run(op("update-schema-operation", "x", "newItem", s))).getMessage());
            assertEquals("The new item must be specified.", assertThrows(IllegalArgumentException.class,
                    () -> f.run(op("update-schema-operation", "x", "oldItem", s))).getMessage());
        }
    }

    @Test
    void invocationsAreLoggedWhileTheSchemaSaysSo() {
        // The schema is made with XATTR_SCHEMA_LOG true, and isLoggingEnabled reports logging as
        // on.
        try (ServiceFixture f = ServiceFixture.withSchema("XATTR_SCHEMA_LOG", "true")) {
            SchemaInfo schema = f.model(true, "ann").getSchema();
            assertTrue(f.ddl.isLoggingEnabled());
            f.run(ModelJobTest.table("COMPOUNDS", "CD_ID", "NAME VARCHAR(200)"), ModelJobTest.entity(f, "compounds", "COMPOUNDS", "CD_ID"));
            // The run of two operations logs one invocation row for admin in this schema.
            assertEquals(1, count(f, "SELECT COUNT(*) FROM IJC_INVOCATION_LOG WHERE USERNAME = 'admin' AND SCHEMA_ID = ?", f.schemaId()));
            // one change record per change, each pointing at the invocation
            assertEquals(List.of("t-COMPOUNDS", "e-compounds"), f.jdbc.queryForList("SELECT c.OPERATION_ID FROM IJC_CHANGE_LOG c"
                    + " JOIN IJC_INVOCATION_LOG i ON c.INVOCATION_PK = i.INVOCATION_PK ORDER BY c.SEQ", String.class));

            // switching the log off is itself logged; afterwards nothing is
            f.run(updateSchema(schema, "Test schema"));
            // The update passed no xattributes, so the schema no longer has XATTR_SCHEMA_LOG; the
            // model is read again before checking that logging is off.
            f.model(true, "ann");
            assertFalse(f.ddl.isLoggingEnabled());
            f.run(ModelJobTest.table("SAMPLES", "ID", "CD_ID INT"));
            // Two invocations are logged: the first run and the update that switched logging off.
            // Three changes are logged: the two from the first run and the schema update. The
            // SAMPLES run adds nothing.
            assertEquals(2, count(f, "SELECT COUNT(*) FROM IJC_INVOCATION_LOG"));
            assertEquals(3, count(f, "SELECT COUNT(*) FROM IJC_CHANGE_LOG"));
        }
    }
}
