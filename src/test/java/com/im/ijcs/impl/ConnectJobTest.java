package com.im.ijcs.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.im.ijcs.api.ddl.DDLService;
import com.im.ijcs.api.ddl.dto.ApiKeyInfo;
import com.im.ijcs.api.ddl.dto.ConnectCustomItemInfo;
import com.im.ijcs.api.ddl.dto.StructureIdMappingInfo;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

/** Job of issue 21: structure-id mappings, connect custom items and API keys. */
class ConnectJobTest {

    private static final Date CREATED = new Date(1_600_000_000_000L);
    private static final Date USED = new Date(1_600_000_500_000L);
    private static final Date EXPIRES = new Date(1_700_000_000_000L);

    @Test
    void structuresCustomItemsAndApiKeysAreStoredReadUpdatedAndDeleted() {
        try (ServiceFixture f = new ServiceFixture(Map.of())) {
            DDLService ddl = f.ddl;
            ddl.addStructure(new StructureIdMappingInfo("s1", "CCO", "h1"));
            StructureIdMappingInfo byId = ddl.getStructureById("s1");
            assertEquals(List.of("s1", "CCO", "h1"), List.of(byId.getId(), byId.getStructure(), byId.getStructureHash()));

            ddl.addConnectCustomItem(new ConnectCustomItemInfo("c1", "alice", "SETTINGS", "<a/>"));
            ddl.updateConnectCustomItem(new ConnectCustomItemInfo("c1", "alice", "SETTINGS", "<b/>"));
            assertEquals("<b/>", ddl.getConnectCustomItem("alice", "SETTINGS").getData());

            ddl.createApiKey(new ApiKeyInfo("k1", "alice", "secret", CREATED, null, EXPIRES, "ci", Set.of("ROLE_USER")));
            ApiKeyInfo key = ddl.getApiKeys().get(0);
            assertEquals(List.of("k1", "alice", "secret", CREATED, EXPIRES, Optional.of("ci"), Set.of("ROLE_USER")),
                    List.of(key.getId(), key.getUserName(), key.getValue(), key.getCreatedOn(), key.getExpiresOn(),
                            key.getComment(), key.getRoles()));
            ddl.deleteApiKey("k1");
            assertTrue(ddl.getApiKeys().isEmpty());
        }
    }

    @Test
    void structuresAreFoundByHashAllThatMatchInOrderAndByTheirOwnId() {
        try (ServiceFixture f = new ServiceFixture(Map.of())) {
            f.ddl.addStructure(new StructureIdMappingInfo("s1", "CCO", "h1"));
            f.ddl.addStructure(new StructureIdMappingInfo("s2", "C", "h2"));
            f.ddl.addStructure(new StructureIdMappingInfo("s3", "OCC", "h1"));
            List<StructureIdMappingInfo> matching = f.ddl.getMatchingStructures("h1");
            assertEquals(List.of("s1:CCO:h1", "s3:OCC:h1"), matching.stream()
                    .map(s -> s.getId() + ":" + s.getStructure() + ":" + s.getStructureHash()).collect(Collectors.toList()));
            assertTrue(f.ddl.getMatchingStructures("h3").isEmpty());
            assertEquals("C", f.ddl.getStructureById("s2").getStructure());
            assertEquals(3, f.jdbc.queryForObject("SELECT COUNT(*) FROM IJC_CONNECT_STRUCTURE_IDS", Integer.class));
        }
    }

    @Test
    void connectCustomItemIsKeptPerOwnerAndTypeAndUpdatedByItsId() {
        try (ServiceFixture f = new ServiceFixture(Map.of())) {
            assertNull(f.ddl.getConnectCustomItem("alice", "SETTINGS"));
            f.ddl.addConnectCustomItem(new ConnectCustomItemInfo("c1", "alice", "SETTINGS", "<a/>"));
            f.ddl.addConnectCustomItem(new ConnectCustomItemInfo("c2", "alice", "LAYOUT", "<l/>"));
            f.ddl.addConnectCustomItem(new ConnectCustomItemInfo("c3", "bob", "SETTINGS", "<b/>"));
            assertNull(f.ddl.getConnectCustomItem("carol", "SETTINGS"));
            ConnectCustomItemInfo item = f.ddl.getConnectCustomItem("alice", "SETTINGS");
            assertEquals(List.of("c1", "alice", "SETTINGS", "<a/>"),
                    List.of(item.getId(), item.getUsername(), item.getType(), item.getData()));
            assertEquals("<l/>", f.ddl.getConnectCustomItem("alice", "LAYOUT").getData());

            f.ddl.updateConnectCustomItem(new ConnectCustomItemInfo("c3", "bob", "SETTINGS", "<b2/>"));
            assertEquals("<b2/>", f.ddl.getConnectCustomItem("bob", "SETTINGS").getData());
            assertEquals("<a/>", f.ddl.getConnectCustomItem("alice", "SETTINGS").getData());
            assertEquals(List.of("<a/>", "<l/>", "<b2/>"),
                    f.jdbc.queryForList("SELECT DATA FROM IJC_CONNECT_CUSTOM_ITEMS ORDER BY ID", String.class));
        }
    }

    @Test
    void apiKeysBelongToTheCurrentSchemaKeepOptionalValuesAndRolesAndAreUpdatedAndDeletedById() {
        try (ServiceFixture f = new ServiceFixture(Map.of())) {
            assertTrue(f.ddl.getApiKeys().isEmpty());
            // a key of another schema in the same database is not listed
            f.jdbc.update("INSERT INTO IJC_API_KEYS (ID, SCHEMA_ID, USERNAME, KEY_VALUE) VALUES ('other', 'OTHER', 'x', 'y')");
            f.ddl.createApiKey(new ApiKeyInfo("k1", "alice", "v1", CREATED, null, EXPIRES, null, null));
            f.ddl.createApiKey(new ApiKeyInfo("k2", "bob", "v2", CREATED, USED, EXPIRES, "bob's", Set.of("R1", "R2")));
            assertEquals(List.of(f.schemaId(), f.schemaId()), f.jdbc.queryForList(
                    "SELECT SCHEMA_ID FROM IJC_API_KEYS WHERE ID IN ('k1', 'k2')", String.class));

            List<ApiKeyInfo> keys = f.ddl.getApiKeys();
            assertEquals(List.of("k1", "k2"), keys.stream().map(ApiKeyInfo::getId).collect(Collectors.toList()));
            assertEquals(Optional.empty(), keys.get(0).getLastUsedOn());
            assertEquals(Optional.empty(), keys.get(0).getComment());
            assertEquals(Set.of(), keys.get(0).getRoles());
            assertEquals(Optional.of(USED), keys.get(1).getLastUsedOn());
            assertEquals(Set.of("R1", "R2"), keys.get(1).getRoles());

            f.ddl.updateApiKey(new ApiKeyInfo("k2", "bob", "v3", CREATED, EXPIRES, EXPIRES, null, Set.of("R3")));
            ApiKeyInfo updated = f.ddl.getApiKeys().get(1);
            assertEquals(List.of("v3", Optional.of(EXPIRES), Optional.empty(), Set.of("R3")),
                    List.of(updated.getValue(), updated.getLastUsedOn(), updated.getComment(), updated.getRoles()));
            assertEquals(List.of("R3"), f.jdbc.queryForList("SELECT ROLE_NAME FROM IJC_API_KEY_ROLES WHERE KEY_ID = 'k2'", String.class));

            f.ddl.deleteApiKey("k2");
            assertEquals(List.of("k1"), f.ddl.getApiKeys().stream().map(ApiKeyInfo::getId).collect(Collectors.toList()));
            assertEquals(0, f.jdbc.queryForObject("SELECT COUNT(*) FROM IJC_API_KEY_ROLES", Integer.class));
            assertEquals(2, f.jdbc.queryForObject("SELECT COUNT(*) FROM IJC_API_KEYS", Integer.class));
        }
    }
}
