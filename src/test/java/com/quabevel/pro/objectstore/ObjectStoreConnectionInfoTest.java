package com.quabevel.pro.objectstore;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quabevel.pro.importexport.api.representation.ExportRequestRepresentation;
import com.quabevel.pro.objectstore.connectioninfo.infrastructure.resource.ObjectStoreConnectionInfoExportImportResource;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.glassfish.jersey.media.multipart.FormDataContentDisposition;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Object-store connections through their JSON-RPC service and export/import resource. */
class ObjectStoreConnectionInfoTest {

    private static final String SERVICE = "objectstore-connection-info";
    private static ObjectStoreTestSupport support;

    @BeforeAll
    static void start() throws Exception {
        support = new ObjectStoreTestSupport();
    }

    @AfterAll
    static void stop() {
        support.close();
    }

    @Test
    void createdConnectionIsListedAndItsTestSucceeds() throws Exception {
        var created = support.createConnection("minio created", "S3RVER");
        var id = created.get("id").asText();

        var result = support.rpc(SERVICE, "test_connect_by_id", Map.of("connection_id", id));

        assertTrue(result.get("success").asBoolean(), result.toString());
        var listed = support.rpc(SERVICE, "list_connection_info", Map.of());
        assertTrue(names(listed).contains("minio created"));
        // the secret never goes back; an update and a test of the form without it keep the stored one
        assertTrue(created.findValues("secret_access_key").isEmpty() && listed.findValues("secret_access_key").isEmpty(),
                listed.toString());
        ((ObjectNode) created).put("name", "minio updated");
        support.rpc(SERVICE, "update_connection_info", Map.of("connection_info", created));
        assertTrue(support.rpc(SERVICE, "test_connect_by_form", Map.of("connection_form", created)).get("success").asBoolean());
        assertTrue(support.rpc(SERVICE, "test_connect_by_id", Map.of("connection_id", id)).get("success").asBoolean());
    }

    @Test
    void wrongCredentialsFailTheTestWithTheMappedMessage() throws Exception {
        var id = support.createConnection("minio wrong key", "NOT-A-KEY", "not-the-secret").get("id").asText();

        var result = support.rpc(SERVICE, "test_connect_by_id", Map.of("connection_id", id));

        assertFalse(result.get("success").asBoolean());
        assertTrue(result.get("reason").asText().startsWith("The object store rejected the credentials"), result.toString());
    }

    @Test
    void storageInfoListsTheBuckets() throws Exception {
        var id = support.createConnection("minio buckets", "S3RVER").get("id").asText();

        var storages = support.rpc(SERVICE, "list_storage_info", Map.of("connection_id", id)).at("/info/storages");

        assertEquals(ObjectStoreTestSupport.BUCKET, storages.get(0).get("name").asText());
        assertFalse(storages.get(0).get("inaccessible").asBoolean());
    }

    @Test
    void exportedConnectionLeavesItsSecretOutAndImportsBackAsAnUpdateThatKeepsIt() throws Exception {
        var id = support.createConnection("minio exported", "S3RVER").get("id").asText();
        var resource = support.injector.getInstance(ObjectStoreConnectionInfoExportImportResource.class);
        byte[] exported;
        try (var content = (InputStream) resource.export(new ExportRequestRepresentation(Set.of(id))).getEntity()) {
            exported = content.readAllBytes();
        }
        assertTrue(ObjectStoreTestSupport.MAPPER.readTree(exported).findValues("secret_access_key").isEmpty());

        var uploaded = resource.uploadConnectionPackage(FormDataContentDisposition.name("file").fileName("export.json").build(),
                new ByteArrayInputStream(exported));
        var preview = support.rpc(SERVICE, "preview_import", Map.of("package_file_id", uploaded.getPackageFileId()));
        var imported = support.rpc(SERVICE, "import_connection_info",
                Map.of("package_file_id", uploaded.getPackageFileId(), "connections_to_import", List.of(id)));

        assertEquals("UPDATE", preview.at("/changes/0/changeType").asText());
        assertEquals(1, imported.get("updated").asInt());
        var test = support.rpc(SERVICE, "test_connect_by_id", Map.of("connection_id", id));
        assertTrue(test.get("success").asBoolean(), "the imported connection keeps its secret: " + test);
    }

    private static List<String> names(JsonNode connections) {
        return java.util.stream.StreamSupport.stream(connections.spliterator(), false).map(c -> c.get("name").asText()).toList();
    }
}
