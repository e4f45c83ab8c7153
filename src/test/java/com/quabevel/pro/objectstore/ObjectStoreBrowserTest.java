package com.quabevel.pro.objectstore;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quabevel.pro.objectstore.browser.api.ObjectStoreObjectDownloadRequestRepresentation;
import com.quabevel.pro.objectstore.browser.infrastructure.resource.ObjectStoreDownloadResource;
import com.quabevel.pro.objectstore.browser.infrastructure.servlet.LocalObjectStoreFolderUploadServlet;
import com.quabevel.pro.objectstore.browser.infrastructure.servlet.LocalObjectStoreUploadServlet;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.jetty.ee10.servlet.ServletContextHandler;
import org.eclipse.jetty.ee10.servlet.ServletHolder;
import org.eclipse.jetty.server.Server;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Browsing a MinIO connection: JSON-RPC calls, the upload servlets over HTTP, the download resource. */
class ObjectStoreBrowserTest {

    private static final String SERVICE = "objectstore-browser";
    private static final String BOUNDARY = "----objectstore-test";
    private static ObjectStoreTestSupport support;
    private static Server server;
    private static String connectionId;

    @BeforeAll
    static void start() throws Exception {
        support = new ObjectStoreTestSupport();
        connectionId = support.createConnection("minio browser", "S3RVER").get("id").asText();
        server = new Server(0);
        var context = new ServletContextHandler();
        context.addServlet(new ServletHolder(support.injector.getInstance(LocalObjectStoreUploadServlet.class)),
                "/api/objectstore/browser/upload");
        context.addServlet(new ServletHolder(support.injector.getInstance(LocalObjectStoreFolderUploadServlet.class)),
                "/api/objectstore/browser/upload-folder");
        server.setHandler(context);
        server.start();
    }

    @AfterAll
    static void stop() throws Exception {
        server.stop();
        support.close();
    }

    @Test
    void createdFolderIsListed() throws Exception {
        support.rpc(SERVICE, "create_folder", params("path", "", "folder_name", "reports"));

        var listed = support.rpc(SERVICE, "list_objects", params("path", "", "pagination_settings", Map.of("pageSize", 100)));

        assertTrue(listed.get("objects").findValuesAsText("path").contains("reports/"), listed.toString());
        assertEquals("s3://" + ObjectStoreTestSupport.BUCKET + "/", listed.get("uri").asText());
    }

    @Test
    void uploadedFileHasItsInfoAndDownloadsWithTheSameBytes() throws Exception {
        var content = "id,name\n1,one\n".getBytes(StandardCharsets.UTF_8);
        var response = post("upload", part("connectionId", connectionId) + part("rootDirectory", ObjectStoreTestSupport.BUCKET)
                + part("path", "in") + part("name", "data.csv"), List.of(Map.entry("data.csv", content)));
        assertEquals(200, response.statusCode(), response.body());

        assertTrue(support.rpc(SERVICE, "exists", params("path", "in", "filename", "data.csv")).asBoolean());
        assertEquals(content.length, support.rpc(SERVICE, "info", params("path", "in/data.csv")).get("size").asInt());
        var download = support.injector.getInstance(ObjectStoreDownloadResource.class).download(
                new ObjectStoreObjectDownloadRequestRepresentation(connectionId, ObjectStoreTestSupport.BUCKET, "in/data.csv", "data.csv"));
        assertEquals("attachment; filename=data.csv", download.getHeaderString("Content-Disposition"));
        try (var body = (InputStream) download.getEntity()) {
            assertArrayEquals(content, body.readAllBytes());
        }
        var named = support.injector.getInstance(ObjectStoreDownloadResource.class).download(
                new ObjectStoreObjectDownloadRequestRepresentation(connectionId, ObjectStoreTestSupport.BUCKET, "in/data.csv", "q1, 2024 ü.csv"));
        assertEquals("attachment; filename=\"q1, 2024 _.csv\"; filename*=UTF-8''q1%2C%202024%20%C3%BC.csv",
                named.getHeaderString("Content-Disposition"));
        ((InputStream) named.getEntity()).close();
    }

    @Test
    void uploadedFolderKeepsItsFilesRelativePaths() throws Exception {
        var response = post("upload-folder", part("connectionId", connectionId) + part("rootDirectory", ObjectStoreTestSupport.BUCKET)
                + part("path", "tree") + part("name", "top/a.txt"),
                List.of(Map.entry("top/a.txt", "a".getBytes(StandardCharsets.UTF_8)),
                        Map.entry("top/sub/b.txt", "bb".getBytes(StandardCharsets.UTF_8))));
        assertEquals(200, response.statusCode(), response.body());

        var listed = support.rpc(SERVICE, "list_objects", params("path", "tree/top/", "pagination_settings", Map.of()));

        assertEquals(List.of("tree/top/sub/", "tree/top/a.txt"), listed.get("objects").findValuesAsText("path"));
        assertEquals("FOLDER", support.rpc(SERVICE, "info", params("path", "tree/top/")).get("objectType").asText());
    }

    @Test
    void moveRenamesAFileAndRemoveDeletesIt() throws Exception {
        post("upload", part("connectionId", connectionId) + part("rootDirectory", ObjectStoreTestSupport.BUCKET)
                + part("path", "mv") + part("name", "old.txt"), List.of(Map.entry("old.txt", "x".getBytes(StandardCharsets.UTF_8))));

        support.rpc(SERVICE, "move", params("path", "mv", "source_name", "old.txt", "target_name", "new.txt"));
        assertFalse(support.rpc(SERVICE, "exists", params("path", "mv", "filename", "old.txt")).asBoolean());
        assertTrue(support.rpc(SERVICE, "exists", params("path", "mv", "filename", "new.txt")).asBoolean());

        assertTrue(support.rpc(SERVICE, "remove_object", params("path", "mv/new.txt", "object_type", "FILE", "size", 1,
                "name", "new.txt")).asBoolean());
        assertFalse(support.rpc(SERVICE, "exists", params("path", "mv", "filename", "new.txt")).asBoolean());
    }

    @Test
    void moveOntoAnExistingFileIsRefused() throws Exception {
        for (var name : List.of("a.txt", "b.txt")) {
            post("upload", part("connectionId", connectionId) + part("rootDirectory", ObjectStoreTestSupport.BUCKET)
                    + part("path", "clash") + part("name", name), List.of(Map.entry(name, name.getBytes(StandardCharsets.UTF_8))));
        }

        var refused = support.rpcCall(SERVICE, "move", params("path", "clash", "source_name", "a.txt", "target_name", "b.txt"));

        assertTrue(refused.has("error"), refused.toString());
        assertTrue(support.rpc(SERVICE, "exists", params("path", "clash", "filename", "a.txt")).asBoolean());
    }

    @Test
    void missingObjectIsNotFound() throws Exception {
        var download = support.injector.getInstance(ObjectStoreDownloadResource.class).download(
                new ObjectStoreObjectDownloadRequestRepresentation(connectionId, ObjectStoreTestSupport.BUCKET, "none.txt", "none.txt"));
        var info = support.rpcCall(SERVICE, "info", params("path", "none.txt"));

        assertEquals(404, download.getStatus());
        assertEquals(-32022, info.at("/error/code").asInt(), info.toString());
    }

    private static Map<String, Object> params(Object... pairs) {
        var params = new LinkedHashMap<String, Object>();
        params.put("connection_id", connectionId);
        params.put("root_directory", ObjectStoreTestSupport.BUCKET);
        for (int i = 0; i < pairs.length; i += 2) {
            params.put((String) pairs[i], pairs[i + 1]);
        }
        return params;
    }

    private static String part(String name, String value) {
        return "--%s\r\nContent-Disposition: form-data; name=\"%s\"\r\n\r\n%s\r\n".formatted(BOUNDARY, name, value);
    }

    private static HttpResponse<String> post(String servlet, String fields, List<Map.Entry<String, byte[]>> files) throws Exception {
        var body = new ByteArrayOutputStream();
        body.write(fields.getBytes(StandardCharsets.UTF_8));
        for (int i = 0; i < files.size(); i++) {
            if (i > 0) {
                body.write(part("name", files.get(i).getKey()).getBytes(StandardCharsets.UTF_8));
            }
            body.write(("--%s\r\nContent-Disposition: form-data; name=\"file\"; filename=\"%s\"\r\n"
                    + "Content-Type: application/octet-stream\r\n\r\n").formatted(BOUNDARY, files.get(i).getKey())
                    .getBytes(StandardCharsets.UTF_8));
            body.write(files.get(i).getValue());
            body.write("\r\n".getBytes(StandardCharsets.UTF_8));
        }
        body.write(("--" + BOUNDARY + "--\r\n").getBytes(StandardCharsets.UTF_8));
        var uri = URI.create("http://localhost:" + server.getURI().getPort() + "/api/objectstore/browser/" + servlet);
        return HttpClient.newHttpClient().send(HttpRequest.newBuilder(uri)
                .header("Content-Type", "multipart/form-data; boundary=" + BOUNDARY)
                .POST(HttpRequest.BodyPublishers.ofByteArray(body.toByteArray())).build(), HttpResponse.BodyHandlers.ofString());
    }
}
