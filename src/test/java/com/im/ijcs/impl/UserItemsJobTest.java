/*
 * Checks how the service stores, reads, updates, deletes and shares user-owned custom items:
 * views, lists, queries, scripts, python scripts and export templates. Each test builds its own
 * fixture over a schema with one table, one entity and one data tree, and runs operation
 * definitions through it. It then checks the results three ways: the ddl reader methods for a
 * given user and privilege, direct SQL on IJC_CUSTOM_ITEMS and IJC_ITEM_SHARING_ROLES, and the
 * model built for a user. The helpers build the parents, the add operations and the edited items
 * used by updates, and reduce results to ids or a row count.
 */
package com.im.ijcs.impl;

import static com.im.ijcs.impl.ServiceFixture.op;
import static com.im.ijcs.impl.ServiceFixture.user;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.im.commons.sharing.DFSharing;
import com.im.commons.sharing.SharingPrivilege;
import com.im.ijcs.api.OperationDefinition;
import com.im.ijcs.api.ddl.dto.AbstractItemConfigInfo;
import com.im.ijcs.api.ddl.dto.AbstractItemInfo;
import com.im.ijcs.api.ddl.dto.ExportTemplateInfo;
import com.im.ijcs.api.ddl.dto.ListInfo;
import com.im.ijcs.api.ddl.dto.ModelChangeDescription;
import com.im.ijcs.api.ddl.dto.PythonScriptInfo;
import com.im.ijcs.api.ddl.dto.QueryInfo;
import com.im.ijcs.api.ddl.dto.ScriptInfo;
import com.im.ijcs.api.ddl.dto.ViewConfigInfo;
import com.im.ijcs.api.ddl.dto.ViewInfo;
import com.im.ijcs.api.util.DFUser;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

/** A user's views, lists, queries, scripts, python scripts and export templates, and their sharing. */
class UserItemsJobTest {

    /**
     * The one privilege passed to every reader call in these tests.
     */
    private static final SharingPrivilege READ = SharingPrivilege.READ;
    /**
     * Matches the owner "alice" that add writes into every item; the role CHEMIST is the one bob
     * shares and carol lacks in the sharing test.
     */
    private static final DFUser ALICE = user("alice", "CHEMIST");

    /** The schema with a table, its entity "compounds" and the data tree "dt" on it. */
    private static ServiceFixture schemaWithDataTree() {
        ServiceFixture f = ServiceFixture.withSchema();
        // The three operations go in one run, and each later one names an earlier one. The entity
        // names the table operation by its id "table", and the data tree names the entity by its
        // item id "compounds".
        f.run(op("add-table-std-operation", "table", "tableName", "COMPOUNDS", "primaryKeyColumnName", "CD_ID"),
                op("add-entity-operation", "entity", "schemaId", f.schemaId(), "parentId", f.schemaId(),
                        "itemId", "compounds", "itemName", "Compounds",
                        "implType", "IJC_Default_Implementation_v1_DBEntityStandard",
                        "tableCreationOperationId", "table", "primaryKeyColumnName", "CD_ID", "idFieldId", "compounds-id"),
                op("add-data-tree-operation", "tree", "schemaId", f.schemaId(), "parentId", f.schemaId(),
                        "itemId", "dt", "itemName", "Compounds", "implType", "IJC_Default_Implementation_v1_DataTree",
                        "entityId", "compounds"));
        return f;
    }

    /** An add operation of a user item owned by alice; payload is the name/value pair of its contents. */
    private static OperationDefinition add(String kind, String id, String parent, Object... payload) {
        // Only payload[0] and payload[1] are read, so each call carries exactly one name/value
        // pair of contents. For example add("view", "v1", "dt", "configuration", "<view/>") gives
        // itemName "v1 name", itemDescription "about v1" and implType "IJC_view".
        Object[] pvs = {"parentId", parent, "itemId", id, "itemName", id + " name", "itemDescription", "about " + id,
                "implType", "IJC_" + kind, "owner", "alice", payload[0], payload[1]};
        // The operation type and id both come from the arguments, e.g. "add-view-operation" with
        // id "add-v1".
        return op("add-" + kind + "-operation", "add-" + id, pvs);
    }

    /** A copy of item with another name and contents, built the way a caller edits an item it read. */
    private static <T extends AbstractItemConfigInfo> T edited(AbstractItemConfigInfo.AbstractBuilder<T> b,
            AbstractItemConfigInfo item, String config) {
        // Only the contents and the name change. The name gets " 2", so "v1 name" becomes "v1 name
        // 2", which the update test checks. Schema, id, impl type, owner and sharing are copied,
        // so the update hits the same item and keeps its owner.
        b.setConfig(config);
        return b.setSchemaId(item.getSchemaId()).setId(item.getId()).setName(item.getName() + " 2")
                .setImplType(item.getImplType()).setOwner(item.getOwner()).setSharing(item.getSharing()).build();
    }

    private static List<String> ids(List<? extends AbstractItemInfo> items) {
        // Keeps the reader's order, so comparing with List.of checks both the count and the order
        // of items.
        return items.stream().map(AbstractItemInfo::getId).collect(Collectors.toList());
    }

    private static int rows(ServiceFixture f) {
        // Counts every custom item row, with no filter by schema or type; each test asserts the
        // counts its own fixture leads to.
        return f.jdbc.queryForObject("SELECT COUNT(*) FROM IJC_CUSTOM_ITEMS", Integer.class);
    }

    @Test
    void itemsAddedByAUserComeBackToTheirOwnerWithSharingAndContents() {
        try (ServiceFixture f = schemaWithDataTree()) {
            // Parents differ by kind: the list hangs on the entity "compounds", the script on the
            // schema, and the rest on the data tree "dt".
            f.run(add("view", "v1", "dt", "configuration", "<view/>"),
                    add("list", "l1", "compounds", "values", List.of("1", "5", "7")),
                    add("query", "q1", "dt", "queryExpression", "<query>CD_ID &gt; 3</query>"),
                    add("script", "s1", f.schemaId(), "scriptXml", "<script/>"),
                    add("python-script", "p1", "dt", "pythonScriptData", "print(1)"),
                    add("export-template", "e1", "dt", "exportTemplateData", "<template/>"));

            List<ViewInfo> views = f.ddl.getViewsForUser("dt", ALICE, READ);
            assertEquals(List.of("v1"), ids(views));
            assertEquals("alice", views.get(0).getOwner());
            assertEquals("v1 name", views.get(0).getName());
            assertEquals("about v1", views.get(0).getDescription());
            // add passes no sharing, so a new item reads back as private.
            assertEquals(DFSharing.PRIVATE.getCode(), views.get(0).getSharing());
            // This overload takes no parent and returns the items grouped by parent id.
            assertEquals(List.of("v1"), ids(f.ddl.getViewsForUser(ALICE, READ).get("dt")));
            assertEquals("<view/>", f.ddl.getFullViewsForUser("dt", ALICE, READ).get(0).getConfig());
            assertEquals("<view/>", f.ddl.getFullView(views.get(0)).getConfig());

            // Lists are read by entity and id field ("compounds-id"); the empty list is passed as
            // is.
            ListInfo list = f.ddl.getListsForUser("compounds", "compounds-id", List.of(), ALICE, READ).get(0);
            // Three values stored give a size of 3.
            assertEquals(3, list.getSize());
            String values = f.ddl.getFullList(list).getConfig();
            // The values come back as <value> elements in the order given. contains is used
            // because the markup around them is not fixed here.
            assertTrue(values.contains("<value>1</value><value>5</value><value>7</value>"), values);

            // The escaped "&gt;" comes back unchanged, so the expression is stored as text, not
            // decoded.
            assertEquals("<query>CD_ID &gt; 3</query>", f.ddl.getQueriesForUser("dt", ALICE, READ).get(0).getConfig());
            assertEquals("<script/>", f.ddl.getScriptsForUser(f.schemaId(), ALICE, READ).get(0).getConfig());
            assertEquals("print(1)", f.ddl.getPythonScriptsForUser("dt", ALICE, READ).get(0).getConfig());
            assertEquals("<template/>", f.ddl.getExportTemplatesForUser("dt", ALICE, READ).get(0).getConfig());

            // Each item stored in the schema has alice as its owner.
            assertEquals(List.of("alice"), f.jdbc.queryForList(
                    "SELECT DISTINCT OWNER FROM IJC_CUSTOM_ITEMS WHERE SCHEMA_ID = ?", String.class, f.schemaId()));
            // One row per item added: six kinds, one item each.
            assertEquals(6, rows(f));
            // the model carries them too: views and queries on the data tree, the list on the entity, scripts on the schema
            var schema = f.model(false, "alice", "CHEMIST").getSchema();
            assertEquals(List.of("v1"), ids(schema.getDataTrees().get(0).getViews()));
            assertEquals(List.of("q1"), ids(schema.getDataTrees().get(0).getQueries()));
            assertEquals(List.of("l1"), ids(schema.getEntities().get(0).getLists()));
        }
    }

    @Test
    void itemsAreUpdatedAndDeletedAndAViewReadWithoutContentsServesAsTheOldItem() {
        try (ServiceFixture f = schemaWithDataTree()) {
            f.run(add("view", "v1", "dt", "configuration", "<view/>"),
                    add("query", "q1", "dt", "queryExpression", "<q/>"),
                    add("script", "s1", "dt", "scriptXml", "<script/>"),
                    add("python-script", "p1", "dt", "pythonScriptData", "print(1)"),
                    add("export-template", "e1", "dt", "exportTemplateData", "<t/>"),
                    add("list", "l1", "compounds", "values", List.of("1")));

            // The items read here serve as the oldItem of the updates below.
            ViewInfo view = f.ddl.getViewsForUser("dt", ALICE, READ).get(0);
            QueryInfo query = f.ddl.getQueriesForUser("dt", ALICE, READ).get(0);
            ScriptInfo script = f.ddl.getScriptsForUser("dt", ALICE, READ).get(0);
            PythonScriptInfo python = f.ddl.getPythonScriptsForUser("dt", ALICE, READ).get(0);
            ExportTemplateInfo template = f.ddl.getExportTemplatesForUser("dt", ALICE, READ).get(0);
            // The view's oldItem is the summary from the reader, while its newItem is built from
            // the full view. So the old item needs no contents.
            f.run(op("update-view-operation", "uv", "parentId", "dt", "oldItem", view,
                            "newItem", edited(ViewConfigInfo.builder(), f.ddl.getFullView(view), "<view2/>")),
                    op("update-query-operation", "uq", "parentId", "dt", "oldItem", query,
                            "newItem", edited(QueryInfo.builder(), query, "<q2/>")),
                    op("update-script-operation", "us", "parentId", "dt", "oldItem", script,
                            "newItem", edited(ScriptInfo.builder(), script, "<script2/>")),
                    op("update-python-script-operation", "up", "parentId", "dt", "oldItem", python,
                            "newItem", edited(PythonScriptInfo.builder(), python, "print(2)")),
                    op("update-export-template-operation", "ue", "parentId", "dt", "oldItem", template,
                            "newItem", edited(ExportTemplateInfo.builder(), template, "<t2/>")));

            ViewConfigInfo view2 = f.ddl.getFullViewsForUser("dt", ALICE, READ).get(0);
            assertEquals("v1 name 2", view2.getName());
            assertEquals("<view2/>", view2.getConfig());
            assertEquals("<q2/>", f.ddl.getQueriesForUser("dt", ALICE, READ).get(0).getConfig());
            assertEquals("<script2/>", f.ddl.getScriptsForUser("dt", ALICE, READ).get(0).getConfig());
            assertEquals("print(2)", f.ddl.getPythonScriptsForUser("dt", ALICE, READ).get(0).getConfig());
            ExportTemplateInfo template2 = f.ddl.getExportTemplatesForUser("dt", ALICE, READ).get(0);
            assertEquals("<t2/>", template2.getConfig());
            assertEquals("alice", template2.getOwner());
            // Each changed row records "admin" as CHANGED_BY rather than the owner. The list row,
            // which no update touched, is left out of the query.
            assertEquals(List.of("admin"), f.jdbc.queryForList("SELECT DISTINCT CHANGED_BY FROM IJC_CUSTOM_ITEMS"
                    + " WHERE GENERIC_TYPE <> 'LIST'", String.class));

            // The view is read again after its update. The other deletes pass items read before
            // the update, and the zero row count below shows all six rows still go.
            f.run(op("delete-view-operation", "dv", "parentId", "dt",
                            "oldItem", f.ddl.getViewsForUser("dt", ALICE, READ).get(0)),
                    op("delete-query-operation", "dq", "parentId", "dt", "oldItem", query),
                    op("delete-script-operation", "ds", "parentId", "dt", "oldItem", script),
                    op("delete-python-script-operation", "dp", "parentId", "dt", "oldItem", python),
                    op("delete-export-template-operation", "de", "parentId", "dt", "oldItem", template),
                    op("delete-list-operation", "dl", "parentId", "compounds",
                            "oldItem", f.ddl.getListsForUser("compounds", "compounds-id", List.of(), ALICE, READ).get(0)));
            assertTrue(f.ddl.getViewsForUser("dt", ALICE, READ).isEmpty());
            assertTrue(f.ddl.getQueriesForUser("dt", ALICE, READ).isEmpty());
            assertTrue(f.ddl.getExportTemplatesForUser("dt", ALICE, READ).isEmpty());
            // This also covers the script, python script and list, which no reader checks here.
            assertEquals(0, rows(f));
        }
    }

    @Test
    void aPrivateItemIsSeenByOthersOnlyOnceSharedWithEveryoneOrWithOneOfTheirRoles() {
        try (ServiceFixture f = schemaWithDataTree()) {
            f.run(add("query", "q1", "dt", "queryExpression", "<q/>"));
            DFUser bob = user("bob", "CHEMIST");
            DFUser carol = user("carol", "BIOLOGIST");
            // bob has alice's role but still sees nothing while the query is private.
            assertTrue(f.ddl.getQueriesForUser("dt", bob, READ).isEmpty());
            assertEquals(DFSharing.PRIVATE, f.ddl.getCustomItemSharing("q1"));

            // run returns the changes keyed by operation id, here "share".
            var result = f.run(op("set-sharing-operation", "share", "schemaId", f.schemaId(), "itemId", "q1",
                    "newSharing", DFSharing.SHARED));
            ModelChangeDescription change = result.getResults().get("share").get(0);
            // For a sharing change, the new item is the sharing value and the parent id is the
            // item's id.
            assertEquals(DFSharing.SHARED, change.getNewItem());
            assertEquals("q1", change.getParentID());
            assertEquals(DFSharing.SHARED, f.ddl.getCustomItemSharing("q1"));
            assertEquals(List.of("q1"), ids(f.ddl.getQueriesForUser("dt", bob, READ)));
            // Sharing with everyone reaches a user of another role too.
            assertEquals(List.of("q1"), ids(f.ddl.getQueriesForUser("dt", carol, READ)));
            assertEquals(DFSharing.SHARED.getCode(), f.ddl.getQueriesForUser("dt", carol, READ).get(0).getSharing());

            // Sharing limited to users who hold the CHEMIST role.
            DFSharing chemists = DFSharing.withRoles(List.of("CHEMIST"));
            f.run(op("set-sharing-operation", "roles", "schemaId", f.schemaId(), "itemId", "q1", "newSharing", chemists));
            assertEquals(chemists, f.ddl.getCustomItemSharing("q1"));
            assertEquals(List.of("q1"), ids(f.ddl.getQueriesForUser("dt", bob, READ)));
            // carol, a BIOLOGIST, loses sight of the query once sharing is limited to CHEMIST.
            assertTrue(f.ddl.getQueriesForUser("dt", carol, READ).isEmpty());
            assertEquals(List.of("q1"), ids(f.model(false, "bob", "CHEMIST").getSchema().getDataTrees().get(0).getQueries()));
            // Role sharing is stored as one row per item and role.
            assertEquals(List.of(Map.of("ITEM_ID", "q1", "ROLE_NAME", "CHEMIST")),
                    f.jdbc.queryForList("SELECT ITEM_ID, ROLE_NAME FROM IJC_ITEM_SHARING_ROLES"));

            // Setting private again removes the role rows; the owner still sees the item.
            f.run(op("set-sharing-operation", "private", "schemaId", f.schemaId(), "itemId", "q1",
                    "newSharing", DFSharing.PRIVATE));
            assertEquals(DFSharing.PRIVATE, f.ddl.getCustomItemSharing("q1"));
            assertTrue(f.ddl.getQueriesForUser("dt", bob, READ).isEmpty());
            assertEquals(List.of("q1"), ids(f.ddl.getQueriesForUser("dt", ALICE, READ)));
            assertEquals(0, f.jdbc.queryForObject("SELECT COUNT(*) FROM IJC_ITEM_SHARING_ROLES", Integer.class));
        }
    }

    @Test
    void aMissingNameOwnerParentOrItemFailsWithTheCodesMessageAndStoresNothing() {
        try (ServiceFixture f = schemaWithDataTree()) {
            // A missing name or parent id fails with NullPointerException, but a missing owner
            // fails with IllegalArgumentException. The messages are checked too.
            assertEquals("The name must be specified.", assertThrows(NullPointerException.class, () -> f.run(
                    op("add-view-operation", "v", "parentId", "dt", "itemId", "v1", "implType", "IJC_view"))).getMessage());
            assertEquals("The parent id must be specified.", assertThrows(NullPointerException.class, () -> f.run(
                    op("add-list-operation", "l", "itemId", "l1", "itemName", "L", "implType", "IJC_list"))).getMessage());
            assertEquals("The owner must be specified.", assertThrows(IllegalArgumentException.class, () -> f.run(
                    op("add-query-operation", "q", "parentId", "dt", "itemId", "q1", "itemName", "Q",
                            "implType", "IJC_query"))).getMessage());
            // None of the failing adds left a row behind.
            assertEquals(0, rows(f));

            f.run(add("script", "s1", "dt", "scriptXml", "<s/>"));
            ScriptInfo script = f.ddl.getScriptsForUser("dt", ALICE, READ).get(0);
            // An update without a new item, and a delete without an old item, fail with
            // IllegalArgumentException.
            assertEquals("The new item must be specified.", assertThrows(IllegalArgumentException.class, () -> f.run(
                    op("update-script-operation", "u", "parentId", "dt", "oldItem", script))).getMessage());
            assertEquals("The old item must be specified.", assertThrows(IllegalArgumentException.class, () -> f.run(
                    op("delete-python-script-operation", "d", "parentId", "dt"))).getMessage());
            // The failed update left the script's contents as they were.
            assertEquals("<s/>", f.ddl.getScriptsForUser("dt", ALICE, READ).get(0).getConfig());
        }
    }
}
