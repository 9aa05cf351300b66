/*
 * Exercises the service's storage of structure-id mappings, per-owner custom items and API keys,
 * using a fixture built from an empty property map and reading back through the service each time.
 * Structures are looked up by hash and by id, and custom items by owner and type. API keys are
 * listed, updated and deleted by id, with absent optional fields read back as empty Optionals or
 * an empty role set.
 */
package com.im.ijcs.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.im.ijcs.api.ddl.dto.ApiKeyInfo;
import com.im.ijcs.api.ddl.dto.ConnectCustomItemInfo;
import com.im.ijcs.api.ddl.dto.StructureIdMappingInfo;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

/** Job of issue 21: structure-id mappings, connect custom items and API keys. */
class ConnectJobTest {

    /**
     * Fixed instants, so that stored and read-back dates can be compared for equality.
     */
    private static final Date CREATED = new Date(1_600_000_000_000L);
    private static final Date USED = new Date(1_600_000_500_000L);
    private static final Date EXPIRES = new Date(1_700_000_000_000L);

    /** The current schema's API keys by their ids. */
    private static Map<String, ApiKeyInfo> apiKeys(ServiceFixture f) {
        // Collectors.toMap throws on a duplicate key, so two listed keys sharing an id would fail
        // the test here.
        return f.ddl.getApiKeys().stream().collect(Collectors.toMap(ApiKeyInfo::getId, Function.identity()));
    }

    @Test
    void structuresAreFoundByHashAndByTheirOwnId() {
        try (ServiceFixture f = new ServiceFixture(Map.of())) {
            f.ddl.addStructure(new StructureIdMappingInfo("s1", "CCO", "h1"));
            f.ddl.addStructure(new StructureIdMappingInfo("s2", "C", "h2"));
            f.ddl.addStructure(new StructureIdMappingInfo("s3", "OCC", "h1"));
            // Two mappings share hash h1, so both come back, each checked by id, structure and
            // hash; collecting into a set ignores their order.
            assertEquals(Set.of("s1:CCO:h1", "s3:OCC:h1"), f.ddl.getMatchingStructures("h1").stream()
                    .map(s -> s.getId() + ":" + s.getStructure() + ":" + s.getStructureHash()).collect(Collectors.toSet()));
            // A hash with no mapping gives an empty result, not null.
            assertTrue(f.ddl.getMatchingStructures("h3").isEmpty());
            assertEquals("C", f.ddl.getStructureById("s2").getStructure());
        }
    }

    @Test
    void connectCustomItemIsKeptPerOwnerAndTypeAndUpdatedByItsId() {
        try (ServiceFixture f = new ServiceFixture(Map.of())) {
            // Before anything is stored, and later for an owner who has no item, the lookup
            // returns null.
            assertNull(f.ddl.getConnectCustomItem("alice", "SETTINGS"));
            f.ddl.addConnectCustomItem(new ConnectCustomItemInfo("c1", "alice", "SETTINGS", "<a/>"));
            f.ddl.addConnectCustomItem(new ConnectCustomItemInfo("c2", "alice", "LAYOUT", "<l/>"));
            f.ddl.addConnectCustomItem(new ConnectCustomItemInfo("c3", "bob", "SETTINGS", "<b/>"));
            assertNull(f.ddl.getConnectCustomItem("carol", "SETTINGS"));
            ConnectCustomItemInfo item = f.ddl.getConnectCustomItem("alice", "SETTINGS");
            assertEquals(List.of("c1", "alice", "SETTINGS", "<a/>"),
                    List.of(item.getId(), item.getUsername(), item.getType(), item.getData()));
            assertEquals("<l/>", f.ddl.getConnectCustomItem("alice", "LAYOUT").getData());

            // The update locates the item by its id c3 and replaces its data, while other owners'
            // items keep theirs.
            f.ddl.updateConnectCustomItem(new ConnectCustomItemInfo("c3", "bob", "SETTINGS", "<b2/>"));
            assertEquals("<b2/>", f.ddl.getConnectCustomItem("bob", "SETTINGS").getData());
            assertEquals("<a/>", f.ddl.getConnectCustomItem("alice", "SETTINGS").getData());
        }
    }

    @Test
    void apiKeysKeepOptionalValuesAndRolesAndAreUpdatedAndDeletedById() {
        try (ServiceFixture f = new ServiceFixture(Map.of())) {
            assertTrue(f.ddl.getApiKeys().isEmpty());
            // The first key leaves last-used date, comment and roles null, which read back as two
            // empty Optionals and an empty role set.
            f.ddl.createApiKey(new ApiKeyInfo("k1", "alice", "v1", CREATED, null, EXPIRES, null, null));
            f.ddl.createApiKey(new ApiKeyInfo("k2", "bob", "v2", CREATED, USED, EXPIRES, "bob's", Set.of("R1", "R2")));

            Map<String, ApiKeyInfo> keys = apiKeys(f);
            assertEquals(Set.of("k1", "k2"), keys.keySet());
            ApiKeyInfo k1 = keys.get("k1");
            assertEquals(List.of(Optional.empty(), Optional.empty(), Set.of()), List.of(k1.getLastUsedOn(), k1.getComment(), k1.getRoles()));
            ApiKeyInfo k2 = keys.get("k2");
            assertEquals(List.of("bob", "v2", CREATED, EXPIRES, Optional.of(USED), Optional.of("bob's"), Set.of("R1", "R2")),
                    List.of(k2.getUserName(), k2.getValue(), k2.getCreatedOn(), k2.getExpiresOn(), k2.getLastUsedOn(),
                            k2.getComment(), k2.getRoles()));

            // The update sets a last-used date, clears the comment and replaces both roles with
            // one, all matched by id k2.
            f.ddl.updateApiKey(new ApiKeyInfo("k2", "bob", "v3", CREATED, EXPIRES, EXPIRES, null, Set.of("R3")));
            ApiKeyInfo updated = apiKeys(f).get("k2");
            assertEquals(List.of("v3", Optional.of(EXPIRES), Optional.empty(), Set.of("R3")),
                    List.of(updated.getValue(), updated.getLastUsedOn(), updated.getComment(), updated.getRoles()));

            // Deleting k2 leaves k1 in place.
            f.ddl.deleteApiKey("k2");
            assertEquals(Set.of("k1"), apiKeys(f).keySet());
        }
    }
}
