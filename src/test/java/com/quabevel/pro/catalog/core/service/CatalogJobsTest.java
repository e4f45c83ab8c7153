/*
 * Drives the started program end to end, mostly by JSON-RPC posts that the call and result helpers
 * build, and checks the replies against in-process path lookups through
 * CatalogFqnApplicationService. Before each test, a fresh folder with a random name is made in the
 * local user's personal workspace, and every asset and folder a test creates goes below it. The
 * program and its store outlive single tests, so nothing is cleaned up and the tests do not depend
 * on each other's data. The call helper returns the whole reply so a test can inspect an error,
 * while the result helper fails on any error and returns only the result member.
 */
package com.quabevel.pro.catalog.core.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quabevel.amppersonal.rest.ProApp;
import com.quabevel.amppersonal.rest.config.ProAppConfiguration;
import com.quabevel.pro.catalog.api.CatalogAuditApplicationService;
import com.quabevel.pro.catalog.api.CatalogFqnApplicationService;
import com.quabevel.pro.catalog.api.CatalogFqnRequest;
import com.quabevel.pro.catalog.api.exception.PathNotFoundException;
import com.quabevel.pro.catalog.api.representations.AssetType;
import com.quabevel.pro.catalog.api.representations.CatalogFlatNodeRepresentation;
import com.quabevel.pro.catalog.api.representations.SqlEntityRepresentation;
import com.quabevel.pro.lsp.core.CatalogService;
import com.quabevel.pro.user.core.application.ProUserClientService;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.dropwizard.testing.ResourceHelpers;
import io.dropwizard.testing.junit5.DropwizardAppExtension;
import io.dropwizard.testing.junit5.DropwizardExtensionsSupport;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.WebSocket;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

/**
 * The catalog jobs of the started program over POST /api/rpc/catalog, as the local user, in a folder of that
 * user's personal workspace; path lookups go through the service the MCP catalog tools call.
 */
@ExtendWith(DropwizardExtensionsSupport.class)
class CatalogJobsTest {
    /**
     * Started once for the class from test-config.yml. Its local port is used for both the HTTP
     * and the WebSocket URLs.
     */
    static final DropwizardAppExtension<ProAppConfiguration> APP =
            new DropwizardAppExtension<>(ProApp.class, ResourceHelpers.resourceFilePath("test-config.yml"));
    /**
     * Serialises request bodies, parses replies and converts result nodes to plain Java lists.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private CatalogFqnApplicationService fqns;
    private String folderName;
    private String folder;

    @BeforeEach
    void createFolderInPersonalWorkspace() throws Exception {
        // Taken from the program's Guice injector, so path lookups run in-process against the same
        // store that the RPC calls write.
        fqns = ((ProApp) APP.getApplication()).getInjector().getInstance(CatalogFqnApplicationService.class);
        // the personal workspace is made on first use
        String home = result("list_workspace_tree", Map.of("workspace", "PERSONAL")).path("id").asText();
        // A random suffix keeps each test's folder apart in the shared store.
        folderName = "reports-" + UUID.randomUUID();
        folder = createFolder(home, folderName, "REGULAR").path("id").asText();
    }

    @Test
    void createsProjectFolderAndSqlAssetsAndGetsTheirIds() throws Exception {
        // Builds sales as a project holding a.sql, with a regular staging folder inside it that
        // holds b.sql.
        String project = createFolder(folder, "sales", "PROJECT").path("id").asText();
        String inner = createFolder(project, "staging", "REGULAR").path("id").asText();
        String first = createAsset(project, "a.sql", "select 1").path("id").asText();
        String second = createAsset(inner, "b.sql", "select 2").path("id").asText();

        // A path is "@Personal" followed by folder names, and each resolves to the id that the
        // create call returned.
        assertEquals(project, node("@Personal/" + folderName + "/sales").getId());
        assertEquals(inner, node("@Personal/" + folderName + "/sales/staging").getId());
        assertEquals(first, node("@Personal/" + folderName + "/sales/a.sql").getId());
        assertEquals(second, node("@Personal/" + folderName + "/sales/staging/b.sql").getId());
        assertEquals("PROJECT", result("get_entity", Map.of("entity_id", project)).path("folderType").asText());
        // The reverse lookup, from id to path, gives the same "@Personal/..." form.
        assertEquals("@Personal/" + folderName + "/sales/a.sql", fqns.getPersonalizedFqnById(first).orElseThrow());
        // Uses call rather than result because the reply is expected to be an error. The whole
        // reply is the assertion message, so a failure shows it.
        var duplicate = call("create_asset", Map.of("command", assetCommand(project, "a.sql", "select 3")));
        assertEquals("'a.sql' already exists in this folder", duplicate.path("error").path("message").asText(), duplicate.toString());
    }

    @Test
    void readsAssetByFqn() throws Exception {
        createAsset(folder, "q.sql", "select 1");

        // The lookup returns the full asset, including its content and type.
        SqlEntityRepresentation read = fqns.getAssetByFqn(CatalogFqnRequest.fqn("@Personal/" + folderName + "/q.sql"));

        assertEquals("select 1", read.getContent());
        assertEquals(AssetType.SQL, read.getAssetType());
        // A missing path throws PathNotFoundException rather than returning null.
        assertThrows(PathNotFoundException.class, () -> node("@Personal/" + folderName + "/missing.sql"));
    }

    @Test
    void listsFolder() throws Exception {
        createAsset(folder, "b.sql", "select 1");
        createFolder(folder, "a", "REGULAR");

        List<String> names = fqns.getDirectChildNodesByFqn(CatalogFqnRequest.fqn("@Personal/" + folderName)).stream()
                .map(CatalogFlatNodeRepresentation::getName)
                .toList();

        // Children come back ordered by name, not by creation: folder "a" was made after "b.sql"
        // but is listed first.
        assertEquals(List.of("a", "b.sql"), names);
    }

    @Test
    void updatesContentTwiceReadsHistoryAndRevertsToFirstRevision() throws Exception {
        JsonNode asset = createAsset(folder, "q.sql", "select 1");
        String id = asset.path("id").asText();
        long first = asset.path("revisionId").asLong();
        // Each update must send the revisionId of the revision it replaces, so the returned
        // revisionId is chained into the next update.
        long second = updateContent(id, first, "select 2", List.of()).path("revisionId").asLong();
        updateContent(id, second, "select 3", List.of());

        JsonNode history = result("get_entity_history", Map.of("entity_id", id));
        // History lists versions newest first, counting from 1 at creation: one create and two
        // updates give 3, 2, 1.
        assertEquals(List.of(3L, 2L, 1L), List.of(history.get(0).path("version").asLong(),
                history.get(1).path("version").asLong(), history.get(2).path("version").asLong()), history.toString());
        // Content for an older revision is read back under "data".
        assertEquals("select 2", result("get_sql_asset_content", Map.of("asset_id", id, "revision", second)).path("data").asText());

        // Revert takes a revisionId and returns the asset with the old content restored.
        JsonNode reverted = result("revert_asset_to_revision", Map.of("asset_id", id, "revision", first));

        assertEquals("select 1", reverted.path("content").asText(), reverted.toString());
        // The revert adds a new newest history entry whose message names the revision it went back
        // to.
        assertEquals("Reverted to revision " + first,
                result("get_entity_history", Map.of("entity_id", id)).get(0).path("message").asText());
    }

    @Test
    void staleRevisionIsRefusedWithItsMessage() throws Exception {
        JsonNode asset = createAsset(folder, "q.sql", "select 1");
        String id = asset.path("id").asText();
        long first = asset.path("revisionId").asLong();
        // update_asset takes a full command with parent, name and content, not only the new
        // content.
        long second = result("update_asset", Map.of("asset_id", id, "revision", first,
                "command", assetCommand(folder, "q.sql", "select 2"))).path("revisionId").asLong();

        // Sends first again, which the successful update has already made stale.
        JsonNode error = call("update_asset", Map.of("asset_id", id, "revision", first,
                "command", assetCommand(folder, "q.sql", "select 3"))).path("error");

        // The stale revision gets the same -32001 code as an unknown entity id, so only the
        // message tells the two apart.
        assertEquals(-32001, error.path("code").asInt(), error.toString());
        // The message names the current revision first, then the one that was sent.
        assertEquals("'q.sql' is at revision %d, not %d".formatted(second, first), error.path("message").asText());
        // The refused update left the content of the second revision in place.
        assertEquals("select 2", result("get_sql_asset_content", Map.of("asset_id", id, "revision", second)).path("data").asText());
    }

    @Test
    void unknownEntityIsNotFoundWithItsId() throws Exception {
        // A random id that was never created.
        String unknown = UUID.randomUUID().toString();

        JsonNode error = call("get_entity", Map.of("entity_id", unknown)).path("error");

        assertEquals(-32001, error.path("code").asInt(), error.toString());
        assertEquals("Cannot find catalog item with id '%s'".formatted(unknown), error.path("message").asText());

        // The content lookup's message names both the id and the revision that were asked for.
        JsonNode content = call("get_sql_asset_content", Map.of("asset_id", unknown, "revision", 1)).path("error");
        assertEquals(-32001, content.path("code").asInt(), content.toString());
        assertEquals("Cannot find entity with id '%s' and revision '1'".formatted(unknown), content.path("message").asText());
    }

    @Test
    void movesAssetIntoFolderAndCopiesItBack() throws Exception {
        String asset = createAsset(folder, "q.sql", "select 1").path("id").asText();
        String archive = createFolder(folder, "archive", "REGULAR").path("id").asText();

        // Move keeps the asset's id and only changes its parent.
        result("move_entity", Map.of("entity_id", asset, "new_parent_id", archive));
        // The copy goes back into the original folder, whose "q.sql" path the move has freed, so
        // overwrite can stay false.
        JsonNode copy = result("copy_entity", Map.of("request",
                Map.of("entityId", asset, "targetFolderId", folder, "overwrite", false))).path("entity");

        assertEquals(asset, node("@Personal/" + folderName + "/archive/q.sql").getId());
        assertEquals(copy.path("id").asText(), node("@Personal/" + folderName + "/q.sql").getId());
        // The copy is a new entity with its own id and the same content.
        assertNotEquals(asset, copy.path("id").asText());
        assertEquals("select 1", copy.path("content").asText());
        // a folder can't go below itself
        assertEquals(-32001, call("move_entity", Map.of("entity_id", folder, "new_parent_id", archive))
                .path("error").path("code").asInt());
    }

    @Test
    void convertsFolderToProject() throws Exception {
        JsonNode sales = createFolder(folder, "sales", "REGULAR");
        String id = sales.path("id").asText();

        // Conversion must be given the folder's current revisionId, here the one returned on
        // creation.
        JsonNode project = result("convert_to_project", Map.of("folder_id", id, "revision", sales.path("revisionId").asLong()));

        assertEquals("PROJECT", project.path("folderType").asText(), project.toString());
        // The manifest of a newly converted project holds only an empty [dependencies] header.
        assertEquals("[dependencies]\n", result("get_project_manifest", Map.of("project_id", id)).path("content").asText());
        // findValuesAsText gathers every "id" at any depth of the result, so the check holds
        // however the visible projects are nested.
        assertTrue(result("get_visible_projects", Map.of()).findValuesAsText("id").contains(id));
    }

    @Test
    void manifestDependencyOnAnotherProjectIsResolvedByCsl() throws Exception {
        String lib = createFolder(folder, "lib", "PROJECT").path("id").asText();
        String shop = createFolder(folder, "shop", "PROJECT").path("id").asText();
        // The same parameters are sent before and after the manifest change.
        Map<String, String> resolve = Map.of("project_id", shop, "dependency_name", "lib");
        // With no manifest entry named "lib", resolve_dependency on the csl service answers with a
        // JSON null result, not an error.
        assertTrue(result("csl", "resolve_dependency", resolve).isNull());
        // The manifest is itself an asset with its own id and revisionId, and it is updated under
        // the same revision rule as other assets.
        JsonNode manifest = result("get_project_manifest", Map.of("project_id", shop));

        // The key "lib" matches the dependency_name being resolved, and the path is the other
        // project's "@Personal/..." path.
        result("update_project_manifest_content", Map.of("asset_id", manifest.path("id").asText(),
                "revision", manifest.path("revisionId").asLong(),
                "content", "[dependencies]\nlib = {path = \"@Personal/%s/lib\"}\n".formatted(folderName)));

        JsonNode dependency = result("csl", "resolve_dependency", resolve);
        // The dependency resolves to the workspace project. The published side stays null because
        // lib was never published.
        assertEquals(lib, dependency.path("projectResource").path("id").asText(), dependency.toString());
        assertTrue(dependency.path("publishedProjectResource").isNull());
    }

    @Test
    void savingContentWithCommentAnchorsMovesTheComment() throws Exception {
        JsonNode asset = createAsset(folder, "q.sql", "select 1\nfrom t");
        String id = asset.path("id").asText();
        String comment = comment(id).path("id").asText();

        updateContent(id, asset.path("revisionId").asLong(), "-- moved\nselect 1\nfrom t",
                List.of(Map.of("id", comment, "status", "OPEN", "details", Map.of("line", 3))));

        JsonNode details = result("comment", "get_comment_details", Map.of("entity_id", id));
        assertEquals(3, details.get(0).path("details").path("line").asInt(), details.toString());
    }

    @Test
    void liveEditorsAreTheUsersOnTheAsset() throws Exception {
        String asset = createAsset(folder, "q.sql", "select 1").path("id").asText();
        String other = createAsset(folder, "other.sql", "select 2").path("id").asText();
        // Two sockets of the same user join the same asset.
        var first = liveEdit(asset);
        var second = liveEdit(asset);

        // Joins are handled asynchronously, so this polls up to 50 times at 100 ms, about 5
        // seconds, until an editor shows.
        for (int i = 0; i < 50 && result("get_current_live_editors", Map.of("asset_id", asset)).isEmpty(); i++) {
            Thread.sleep(100);
        }

        // Two connections of one user give a single entry for that user, not one entry per socket.
        assertEquals(List.of(ProUserClientService.LOCAL_USER_ID),
                MAPPER.convertValue(result("get_current_live_editors", Map.of("asset_id", asset)), List.class));
        // Joining one asset does not list the user on another.
        assertTrue(result("get_current_live_editors", Map.of("asset_id", other)).isEmpty());
        // Each socket is closed and awaited for up to 10 seconds, so no session outlives the test.
        first.sendClose(WebSocket.NORMAL_CLOSURE, "done").get(10, TimeUnit.SECONDS);
        second.sendClose(WebSocket.NORMAL_CLOSURE, "done").get(10, TimeUnit.SECONDS);
    }

    @Test
    void sharingFolderWithEveryoneShowsOnFolderAndItsAssetsUntilUnshared() throws Exception {
        String shared = createFolder(folder, "shared", "REGULAR").path("id").asText();
        String asset = createAsset(shared, "q.sql", "select 1").path("id").asText();

        // Sharing sets the access level of the collaborator whose key type is ALL.
        share(shared, "VIEWER");
        assertEquals("VIEWER", everyone(shared));
        // A level set on the folder also shows on the asset inside it.
        assertEquals("VIEWER", everyone(asset));
        // The owner appears as a USER collaborator at CO_OWNER level, unchanged by sharing.
        assertEquals("CO_OWNER", collaborator(shared, "USER").path("accessLevel").asText());

        // Setting NONE unshares the folder, and the asset below follows.
        share(shared, "NONE");
        assertEquals("NONE", everyone(shared));
        assertEquals("NONE", everyone(asset));
    }

    @Test
    void deletingAssetDeletesItsComments() throws Exception {
        JsonNode asset = createAsset(folder, "q.sql", "select 1");
        String id = asset.path("id").asText();
        String comment = comment(id).path("id").asText();

        // Removal must be given the asset's current revision.
        result("remove_entity", Map.of("entity_id", id, "revision", asset.path("revisionId").asLong()));

        // The comment lookup goes to the comment service, which answers with its own -32018 code
        // rather than -32001.
        assertEquals(-32018, call("comment", "get_comment", Map.of("id", comment)).path("error").path("code").asInt());
        assertEquals(-32001, call("get_entity", Map.of("entity_id", id)).path("error").path("code").asInt());
        assertThrows(PathNotFoundException.class, () -> node("@Personal/" + folderName + "/q.sql"));
        // Audit info for the removed id is empty.
        assertTrue(((ProApp) APP.getApplication()).getInjector().getInstance(CatalogAuditApplicationService.class)
                .actualEntityAuditInfo(id).isEmpty());
        // the linter's catalog events ask who may edit the removed asset: nobody, and no error
        assertEquals(Map.of(), ((ProApp) APP.getApplication()).getInjector().getInstance(CatalogService.class)
                .getUserAccessLevels(id));
    }

    /**
     * Sets one collaborator entry with key type ALL to the given level, so VIEWER shares with
     * everyone and NONE unshares.
     */
    private void share(String entity, String level) throws Exception {
        result("update_collaborators_access_levels", Map.of("entity_id", entity,
                "collaborators", List.of(Map.of("key", Map.of("type", "ALL"), "accessLevel", level))));
    }

    private String everyone(String entity) throws Exception {
        return collaborator(entity, "ALL").path("accessLevel").asText();
    }

    /**
     * Returns the first collaborator whose key type matches. If none matches, it throws
     * AssertionError so the failing test names the missing type.
     */
    private JsonNode collaborator(String entity, String type) throws Exception {
        for (JsonNode collaborator : result("get_collaborators", Map.of("entity_id", entity))) {
            if (type.equals(collaborator.path("key").path("type").asText())) {
                return collaborator;
            }
        }
        throw new AssertionError("no collaborator of type " + type);
    }

    private JsonNode comment(String assetId) throws Exception {
        return result("comment", "create_comment", Map.of("comment", Map.of("type", "CATALOG", "entityId", assetId,
                "content", "Why t?", "details", Map.of("line", 2))));
    }

    /**
     * Opens a WebSocket to /liveedit with a listener that ignores incoming messages, then sends a
     * join message for the asset. Each step waits at most 10 seconds, and the caller must close
     * the socket.
     */
    private WebSocket liveEdit(String assetId) throws Exception {
        WebSocket socket = HttpClient.newHttpClient().newWebSocketBuilder()
                .buildAsync(URI.create("ws://localhost:" + APP.getLocalPort() + "/liveedit"), new WebSocket.Listener() {
                }).get(10, TimeUnit.SECONDS);
        socket.sendText(MAPPER.writeValueAsString(Map.of("type", "join", "assetId", assetId)), true).get(10, TimeUnit.SECONDS);
        return socket;
    }

    /**
     * The empty list sent by most callers moves no comments. The callers pass a current revision,
     * or the update is refused.
     */
    private JsonNode updateContent(String id, long revision, String content, List<?> commentDetails) throws Exception {
        return result("update_sql_asset_content", Map.of("asset_id", id, "revision", revision, "content", content,
                "comment_details", commentDetails));
    }

    private JsonNode createFolder(String parent, String name, String type) throws Exception {
        return result("create_folder", Map.of("command", Map.of("parentId", parent, "name", name, "folderType", type)));
    }

    private JsonNode createAsset(String parent, String name, String content) throws Exception {
        return result("create_asset", Map.of("command", assetCommand(parent, name, content)));
    }

    /**
     * Static so it can be nested inside other parameter maps. The asset type is always SQL.
     */
    private static Map<String, String> assetCommand(String parent, String name, String content) {
        return Map.of("parentId", parent, "name", name, "content", content, "assetType", "SQL");
    }

    /**
     * In-process lookup. It throws PathNotFoundException for a path that does not exist.
     */
    private CatalogFlatNodeRepresentation node(String fqn) {
        return fqns.getCatalogNodeByFqn(CatalogFqnRequest.fqn(fqn));
    }

    private static JsonNode result(String method, Map<String, ?> params) throws Exception {
        return result("catalog", method, params);
    }

    /**
     * Fails the test, showing the whole reply, unless the reply has a result member, so error
     * replies must go through call instead.
     */
    private static JsonNode result(String service, String method, Map<String, ?> params) throws Exception {
        JsonNode answer = call(service, method, params);
        assertTrue(answer.has("result"), answer.toString());
        return answer.path("result");
    }

    private static JsonNode call(String method, Map<String, ?> params) throws Exception {
        // Calls without a service name go to the catalog service.
        return call("catalog", method, params);
    }

    private static JsonNode call(String service, String method, Map<String, ?> params) throws Exception {
        // A JSON-RPC 2.0 envelope with a fixed id of 1, since each request is sent and answered on
        // its own.
        String body = MAPPER.writeValueAsString(Map.of("jsonrpc", "2.0", "id", 1, "method", method, "params", params));
        HttpResponse<String> response = HttpClient.newHttpClient().send(
                HttpRequest.newBuilder(URI.create("http://localhost:" + APP.getLocalPort() + "/api/rpc/" + service))
                        .header("Content-Type", "application/json")
                        .POST(HttpRequest.BodyPublishers.ofString(body)).build(),
                HttpResponse.BodyHandlers.ofString());
        // RPC errors also come back with status 200, in the reply's error member, so any other
        // status fails at this point.
        assertEquals(200, response.statusCode(), response.body());
        return MAPPER.readTree(response.body());
    }
}
