/*
 * Tests the data-tree operations on a schema made by ServiceFixture. Each test first builds two
 * linked tables, an entity on each and a one-to-many relationship between them. It then runs
 * operations and checks both the raw DATATREE row in IJC_SCHEMA and the model read back through
 * the fixture. The first test takes a tree through add, read with its views, queries, scripts and
 * per-user sort, update and delete. The second checks that edge operations only report changes.
 * The third checks the validation messages and that the failed runs store no tree.
 */
package com.im.ijcs.impl;

import static com.im.ijcs.impl.ServiceFixture.op;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.im.ijcs.api.OperationDefinition;
import com.im.ijcs.api.ddl.dto.DataTreeInfo;
import com.im.ijcs.api.ddl.dto.DataTreeInfo.ChildVertexDTO;
import com.im.ijcs.api.ddl.dto.EdgeDto;
import com.im.ijcs.api.ddl.dto.InvocationDescription;
import com.im.ijcs.api.ddl.dto.ModelChangeDescription;
import com.im.ijcs.api.ddl.dto.ModelChangeDescription.ChangeType;

import jakarta.xml.bind.JAXB;

import java.io.StringWriter;
import java.util.List;

import org.junit.jupiter.api.Test;

/** Job of issue 18: data trees rooted at an entity, with child vertices along relationships, and their edges. */
class DataTreesJobTest {

    /**
     * Stored below as admin's DATATREE_PERSISTED_SORT inventory entry. The read check marshals the
     * loaded sort info again and looks for this inner sort element, so its fieldId and ascending
     * attributes must match the text expected there.
     */
    private static final String SORT = "<data-tree-sort><sort fieldId=\"compounds-name\" ascending=\"false\"/></data-tree-sort>";

    /** Tables COMPOUNDS and SAMPLES (SAMPLES.CD_ID -> COMPOUNDS), their entities and the relationship "rel". */
    private static void entitiesAndRelationship(ServiceFixture f) {
        // The schema id is used both as schemaId and as parentId, so the entities and the
        // relationship hang directly under the schema root.
        String s = f.schemaId();
        // All six operations go in one run so later ones can point back at earlier ones by
        // operation id: the entities name table operations t1 and t2, and the relationship names
        // foreign key operation fk and entities compounds and samples.
        f.run(op("add-table-std-operation", "t1", "tableName", "COMPOUNDS", "primaryKeyColumnName", "CD_ID",
                        "extraColumns", "NAME VARCHAR(200)"),
                op("add-table-std-operation", "t2", "tableName", "SAMPLES", "primaryKeyColumnName", "ID",
                        "extraColumns", "CD_ID INTEGER"),
                op("add-foreign-key-operation", "fk", "name", "FK_SAMPLES", "parentTable", "SAMPLES",
                        "dependentTable", "COMPOUNDS", "parentColumns", new String[]{"CD_ID"},
                        "dependentColumns", new String[]{"CD_ID"}),
                entity(s, "t1", "compounds", "Compounds", "CD_ID"),
                entity(s, "t2", "samples", "Samples", "ID"),
                op("add-relationship-operation", "rel", "schemaId", s, "parentId", s, "itemId", "rel",
                        "itemName", "Compound samples", "implType", "IJC_Default_Implementation_v1_DBRelationship",
                        "relationshipType", "ONE_TO_MANY", "srcEntityId", "compounds", "destEntityId", "samples",
                        "foreignKeyName", "FK_SAMPLES", "foreignKeyCreationOperationIds", List.of("fk")));
    }

    private static OperationDefinition entity(String schema, String table, String id, String name, String pk) {
        // The operation id and the item id are the same value, so a later reference such as
        // srcEntityId compounds or a tree's entityId matches either one.
        return op("add-entity-operation", id, "schemaId", schema, "parentId", schema, "itemId", id, "itemName", name,
                "implType", "IJC_Default_Implementation_v1_DBEntityStandard", "tableCreationOperationId", table,
                "primaryKeyColumnName", pk);
    }

    private static OperationDefinition addTree(ServiceFixture f, String id, String name, String type) {
        // Every tree built here is rooted at compounds, with one child vertex reaching samples
        // over relationship rel; the third ChildVertexDTO argument is null. The name and type are
        // passed through as given, so the validation test can hand in null for either.
        return op("add-data-tree-operation", id, "schemaId", f.schemaId(), "parentId", f.schemaId(), "itemId", id,
                "itemName", name, "implType", type, "itemDescription", "Compounds with samples",
                "entityId", "compounds", "childVertices", List.of(new ChildVertexDTO("samples", "rel", null)));
    }

    private static DataTreeInfo tree(ServiceFixture f, String id) {
        // Reads the model as admin and returns the tree with the given id, or null when there is
        // none, which lets the delete check use assertNull.
        return f.model(true, "admin").getSchema().getDataTrees().stream()
                .filter(dt -> dt.getId().equals(id)).findFirst().orElse(null);
    }

    private static String storedXml(ServiceFixture f, String id) {
        // Reads the raw DATA text of the tree's row, matched on schema, item id, DATATREE generic
        // type and the schema as parent. An empty result becomes null so callers can assert that
        // no row exists after a failed add or a delete.
        List<String> xml = f.jdbc.queryForList("SELECT DATA FROM IJC_SCHEMA WHERE SCHEMA_ID = ? AND ITEM_ID = ?"
                + " AND GENERIC_TYPE = 'DATATREE' AND PARENT_ID = ?", String.class, f.schemaId(), id, f.schemaId());
        return xml.isEmpty() ? null : xml.get(0);
    }

    @Test
    void dataTreeIsAddedReadWithItsItemsAndSortUpdatedAndDeleted() {
        // try-with-resources closes the fixture when the test ends, also when an assertion fails.
        try (ServiceFixture f = ServiceFixture.withSchema()) {
            entitiesAndRelationship(f);
            // The view, query and script take the tree id dt as parentId, which is how they show
            // up in the tree's views, queries and scripts read below.
            f.run(addTree(f, "dt", "Compounds tree", "IJC_Default_Implementation_v1_DBDataTree"),
                    op("add-view-operation", "view", "parentId", "dt", "itemId", "dt-view", "itemName", "Grid",
                            "implType", "GRID", "owner", "admin", "configuration", "<view/>"),
                    op("add-query-operation", "query", "parentId", "dt", "itemId", "dt-query", "itemName", "Heavy",
                            "implType", "QUERY", "owner", "admin", "queryExpression", "<query/>"),
                    op("add-script-operation", "script", "parentId", "dt", "itemId", "dt-script", "itemName", "Run",
                            "implType", "SCRIPT", "owner", "admin", "scriptXml", "<script/>"));
            // the client stores the user's sort of the tree in the item inventory
            f.jdbc.update("INSERT INTO IJC_ITEM_INVENTORY (SCHEMA_ID, ITEM_ID, USERNAME, INVENTORY_TYPE, DATA)"
                    + " VALUES (?, 'dt', 'admin', 'DATATREE_PERSISTED_SORT', ?)", f.schemaId(), SORT);
            // an entry of another kind is not read as a sort (its data is no sort XML)
            f.jdbc.update("INSERT INTO IJC_ITEM_INVENTORY (SCHEMA_ID, ITEM_ID, USERNAME, INVENTORY_TYPE, DATA)"
                    + " VALUES (?, 'dt', 'guest', 'DATATREE_COLUMN_WIDTHS', 'not xml')", f.schemaId());

            // The stored XML must carry the root entity and the child vertex's relationship and
            // entity; the XML is also the assertion message, so a failure shows what was stored.
            String xml = storedXml(f, "dt");
            assertTrue(xml.contains("<entityId>compounds</entityId>") && xml.contains("<relationshipId>rel</relationshipId>")
                    && xml.contains("<entityId>samples</entityId>"), xml);
            DataTreeInfo dt = tree(f, "dt");
            assertEquals("Compounds tree", dt.getName());
            // The read tree's XML equals the stored DATA text exactly.
            assertEquals(xml, dt.getAsXml());
            assertEquals("Grid", dt.getViews().get(0).getName());
            assertEquals("Heavy", dt.getQueries().get(0).getName());
            assertEquals("Run", dt.getScripts().get(0).getName());
            StringWriter sort = new StringWriter();
            // The sort info is marshalled back to text with JAXB only so it can be compared with
            // the inner element of SORT.
            JAXB.marshal(dt.getSortInfo(), sort);
            assertTrue(sort.toString().contains("<sort fieldId=\"compounds-name\" ascending=\"false\"/>"), sort.toString());
            // the sort is the user's own: another user reads the tree without it
            assertNull(f.ddl.getModel(ServiceFixture.user("guest"), false, new com.im.ijcs.impl.feedback.DFServerFeedbackImpl()).getSchema().getDataTrees().get(0).getSortInfo());

            // The replacement has a new name, an empty child list and a description; the stored
            // XML is checked against its XML below.
            DataTreeInfo renamed = new DataTreeInfo("dt", "Renamed tree", "IJC_Default_Implementation_v1_DBDataTree",
                    "compounds", List.of(), "no children");
            InvocationDescription upd = f.run(op("update-data-tree-operation", "upd", "schemaId", f.schemaId(), "parentId", f.schemaId(),
                    "oldItem", dt, "newItem", renamed));
            // the updated tree keeps the existing tree's views, queries, scripts and sort
            DataTreeInfo updated = (DataTreeInfo) upd.getResults().get("upd").get(0).getNewItem();
            // Two four-element lists compare all carried-over parts in one assertion, so the
            // updated sort must equal the sort read before the update.
            assertEquals(List.of(dt.getViews(), dt.getQueries(), dt.getScripts(), dt.getSortInfo()),
                    List.of(updated.getViews(), updated.getQueries(), updated.getScripts(), updated.getSortInfo()));
            // The stored row now holds exactly the replacement's XML. The view count staying at 1
            // shows the tree's view was neither lost nor doubled.
            assertEquals(renamed.getAsXml(), storedXml(f, "dt"));
            assertEquals("Renamed tree", tree(f, "dt").getName());
            assertEquals(1, tree(f, "dt").getViews().size());

            // The delete takes a freshly read tree as oldItem; afterwards both the row and the
            // model entry must be gone.
            f.run(op("delete-data-tree-operation", "del", "schemaId", f.schemaId(), "parentId", f.schemaId(),
                    "oldItem", tree(f, "dt")));
            assertNull(storedXml(f, "dt"));
            assertNull(tree(f, "dt"));
        }
    }

    @Test
    void edgesTravelAsChangesUnderTheirDataTreeAndLeaveTheStoredTreeAsItIs() {
        try (ServiceFixture f = ServiceFixture.withSchema()) {
            entitiesAndRelationship(f);
            // The implementation type here is just DT, which the add accepts, since only a missing
            // type is rejected.
            f.run(addTree(f, "dt", "Compounds tree", "DT"));
            // The XML is captured before the edge operations so the last assertion can show they
            // left the tree row unchanged.
            String before = storedXml(f, "dt");
            InvocationDescription inv = f.run(
                    op("add-edge-operation", "add", "dataTreeId", "dt", "entityId", "samples", "relationshipId", "rel"),
                    op("remove-edge-operation", "remove", "dataTreeId", "dt", "entityId", "samples", "relationshipId", "rel"));
            // Results map each operation id to its list of changes; the first entry is the change
            // each edge operation reports.
            ModelChangeDescription added = inv.getResults().get("add").get(0);
            ModelChangeDescription removed = inv.getResults().get("remove").get(0);
            assertEquals(ChangeType.CREATE, added.getChangeType());
            assertEquals(ChangeType.DELETE, removed.getChangeType());
            // Both changes name the tree as parent; the create carries only a new item and the
            // delete only an old item.
            assertEquals("dt", added.getParentID());
            assertEquals("dt", removed.getParentID());
            assertNull(added.getOldItem());
            assertNull(removed.getNewItem());
            // Comparing toString text checks both fields of the edge at once, and the removed edge
            // must equal the added one.
            assertEquals("EdgeDto[entityId=samples, relationshipId=rel]", added.getNewItem().toString());
            assertEquals(added.getNewItem().toString(), ((EdgeDto) removed.getOldItem()).toString());
            assertEquals(before, storedXml(f, "dt"));
        }
    }

    @Test
    void missingNameTypeOrDataTreeFailsWithTheCodesMessageAndStoresNothing() {
        try (ServiceFixture f = ServiceFixture.withSchema()) {
            entitiesAndRelationship(f);
            // addTree is run first with a null name and then with a null type; each run must throw
            // IllegalArgumentException with this exact message.
            assertEquals("The data tree name must be specified.", assertThrows(IllegalArgumentException.class,
                    () -> f.run(addTree(f, "dt", null, "DT"))).getMessage());
            assertEquals("The data tree type must be specified.", assertThrows(IllegalArgumentException.class,
                    () -> f.run(addTree(f, "dt", "Tree", null))).getMessage());
            // Neither failed add left a row.
            assertNull(storedXml(f, "dt"));

            // This tree is built in memory and never stored; each update run leaves out one of
            // oldItem and newItem, and the delete run leaves out oldItem.
            DataTreeInfo tree = new DataTreeInfo("dt", "Tree", "DT", "compounds", null, null);
            assertEquals("The old item must be specified.", assertThrows(IllegalArgumentException.class,
                    () -> f.run(op("update-data-tree-operation", "u", "parentId", f.schemaId(), "newItem", tree))).getMessage());
            assertEquals("The new item must be specified.", assertThrows(IllegalArgumentException.class,
                    () -> f.run(op("update-data-tree-operation", "u", "parentId", f.schemaId(), "oldItem", tree))).getMessage());
            assertEquals("The old item must be specified.", assertThrows(IllegalArgumentException.class,
                    () -> f.run(op("delete-data-tree-operation", "d", "parentId", f.schemaId()))).getMessage());
            // After all the failed operations, the admin model still has no data tree.
            assertTrue(f.model(true, "admin").getSchema().getDataTrees().isEmpty());
        }
    }
}
