/*
 * Tests the comment RPCs of the started ProApp over POST /api/rpc/comment. Before each test, a new
 * SQL asset with a random name is created in the local user's @Personal catalog folder through the
 * program's own injector. The program is shared across the class, so each test's comment counts
 * include only its own comments. call() sends one JSON-RPC request and requires HTTP 200 even for
 * errors, and result() then requires a result member.
 */
package com.quabevel.comment;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quabevel.amppersonal.rest.ProApp;
import com.quabevel.amppersonal.rest.config.ProAppConfiguration;
import com.quabevel.comment.core.domain.model.CommentStatus;
import com.quabevel.pro.catalog.api.CatalogApplicationService;
import com.quabevel.pro.catalog.api.CatalogFolderApplicationService;
import com.quabevel.pro.catalog.api.CatalogFqnApplicationService;
import com.quabevel.pro.catalog.api.CatalogFqnRequest;
import com.quabevel.pro.catalog.api.commands.SqlEntityCommand;
import com.quabevel.pro.catalog.api.representations.AssetType;
import com.quabevel.pro.catalog.api.representations.SqlEntityRepresentation;
import com.quabevel.pro.user.core.application.ProUserClientService;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import io.dropwizard.testing.ResourceHelpers;
import io.dropwizard.testing.junit5.DropwizardAppExtension;
import io.dropwizard.testing.junit5.DropwizardExtensionsSupport;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

/** The comment jobs of the started program over POST /api/rpc/comment, on a SQL asset of the local user's catalog. */
@ExtendWith(DropwizardExtensionsSupport.class)
class CommentJobsTest {
    /**
     * Being static, the program starts once and keeps its database across tests; that is why each
     * test works on a fresh asset.
     */
    static final DropwizardAppExtension<ProAppConfiguration> APP =
            new DropwizardAppExtension<>(ProApp.class, ResourceHelpers.resourceFilePath("test-config.yml"));
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private CatalogApplicationService catalog;
    private SqlEntityRepresentation asset;

    @BeforeEach
    void createAsset() {
        // The started program's own injector is used, so the asset exists in the same store that
        // the comment RPCs read.
        final var injector = ((ProApp) APP.getApplication()).getInjector();
        catalog = injector.getInstance(CatalogApplicationService.class);
        // The local user's home folder is created if it is missing, so the @Personal lookup below
        // always finds a node.
        injector.getInstance(CatalogFolderApplicationService.class)
                .initializeUserHomeFolderIfMissing(ProUserClientService.LOCAL_USER_ID, ProUserClientService.LOCAL_USERNAME);
        final var personal = injector.getInstance(CatalogFqnApplicationService.class)
                .getCatalogNodeByFqn(CatalogFqnRequest.fqn("@Personal")).getId();
        asset = catalog.createAsset(new SqlEntityCommand(personal, "q-" + UUID.randomUUID() + ".sql",
                "select 1\nfrom t", AssetType.SQL, null));
    }

    @Test
    void createsCommentOnCatalogAsset() throws Exception {
        // The title is expected to be the local user's display name, and a new comment starts
        // OPEN.
        final var comment = create(null, "Why t?", Map.of("line", 2));

        assertEquals("Local User", comment.path("title").asText(), comment.toString());
        assertEquals("OPEN", comment.path("status").asText());
        // The node returned by create must equal the one get_comment returns, field for field.
        assertEquals(comment, result(call("get_comment", Map.of("id", comment.path("id").asText()))));
    }

    @Test
    void repliesAreListedUnderTheirComment() throws Exception {
        final var comment = create(null, "Why t?", null);
        final var reply = create(comment.path("id").asText(), "Because", null);

        // Replies are paged; page 0 with a count of 10 holds the single reply.
        final var replies = result(call("get_replies", Map.of("id", comment.path("id").asText(), "page", 0, "count", 10)));
        assertEquals(1, replies.path("totalCount").asInt(), replies.toString());
        assertEquals(reply.path("id"), replies.path("items").get(0).path("id"));
        // a reply is not a top-level comment of the asset
        assertEquals(1, comments(List.of()).path("totalCount").asInt());
    }

    @Test
    void updatesOwnComment() throws Exception {
        final var id = create(null, "Why t?", null).path("id").asText();

        // The update takes a whole comment input, not only the new content.
        final var updated = result(call("update_comment", Map.of("id", id, "comment", commentInput(null, "Why table t?", null))));

        assertEquals("Why table t?", updated.path("content").asText(), updated.toString());
        assertEquals("Why table t?", result(call("get_comment", Map.of("id", id))).path("content").asText());
    }

    @Test
    void resolvedCommentIsListedUnderItsStatus() throws Exception {
        final var resolved = create(null, "Fixed?", null).path("id").asText();
        final var open = create(null, "Still open", null).path("id").asText();

        // Only the first comment changes status; the second stays OPEN.
        result(call("update_comment_status", Map.of("id", resolved, "status", "RESOLVED")));

        assertEquals(resolved, comments(List.of(CommentStatus.RESOLVED)).path("items").get(0).path("id").asText());
        final var stillOpen = comments(List.of(CommentStatus.OPEN));
        assertEquals(1, stillOpen.path("totalCount").asInt(), stillOpen.toString());
        assertEquals(open, stillOpen.path("items").get(0).path("id").asText());
        // An empty status list applies no filter, so both comments are counted.
        assertEquals(2, comments(List.of()).path("totalCount").asInt());
    }

    @Test
    void commentDetailsGiveTheAnchors() throws Exception {
        final var id = create(null, "Why t?", Map.of("line", 2)).path("id").asText();

        // Details are fetched by asset id and return one entry per comment, each carrying its
        // anchor map.
        final var details = result(call("get_comment_details", Map.of("entity_id", asset.getId())));

        assertEquals(1, details.size(), details.toString());
        assertEquals(id, details.get(0).path("id").asText());
        assertEquals(2, details.get(0).path("details").path("line").asInt());
    }

    @Test
    void deletingCommentDeletesItsReplies() throws Exception {
        final var id = create(null, "Why t?", null).path("id").asText();
        final var reply = create(id, "Because", null).path("id").asText();

        // A single delete of the parent is expected to remove the reply as well.
        result(call("delete_comment", Map.of("id", id)));

        // The code is the same one unknownCommentIsNotFound expects for an id that never existed.
        assertEquals(-32018, call("get_comment", Map.of("id", id)).path("error").path("code").asInt());
        assertEquals(-32018, call("get_comment", Map.of("id", reply)).path("error").path("code").asInt());
    }

    @Test
    void unknownCommentIsNotFound() throws Exception {
        final var error = call("get_comment", Map.of("id", "no-such-comment")).path("error");

        assertEquals(-32018, error.path("code").asInt(), error.toString());
        assertEquals("Comment no-such-comment not found", error.path("message").asText());
    }

    @Test
    void commentOnUnsupportedTypeOrInvisibleAssetIsForbidden() throws Exception {
        // put replaces the CATALOG type and the real asset id in the otherwise valid input.
        final var unsupported = commentInput(null, "Hello", null).put("type", "NO_SUCH_TYPE");
        final var invisible = commentInput(null, "Hello", null).put("entityId", UUID.randomUUID().toString());

        // An unknown type and an id with no asset behind it are both expected to give the same
        // error code.
        assertEquals(-32003, call("create_comment", Map.of("comment", unsupported)).path("error").path("code").asInt());
        assertEquals(-32003, call("create_comment", Map.of("comment", invisible)).path("error").path("code").asInt());
    }

    private JsonNode create(final String parentId, final String content, final Map<String, Object> details) throws Exception {
        // result() fails the test unless the call returns a result, so a refused create shows its
        // error.
        return result(call("create_comment", Map.of("comment", commentInput(parentId, content, details))));
    }

    private JsonNode comments(final List<CommentStatus> statuses) throws Exception {
        // Comments are listed for this test's asset only, first page, up to ten.
        return result(call("get_comments", Map.of("type", "CATALOG", "entity_id", asset.getId(), "statuses", statuses,
                "page", 0, "count", 10)));
    }

    private ObjectNode commentInput(final String parentId, final String content, final Map<String, Object> details) {
        // A null parentId is written as a JSON null, which makes a top-level comment; a set id
        // makes a reply.
        final var input = MAPPER.createObjectNode().put("type", "CATALOG").put("entityId", asset.getId())
                .put("parentId", parentId).put("content", content);
        // The details map is converted to a JSON tree as it is, for example {"line":2}.
        input.set("details", MAPPER.valueToTree(details));
        return input;
    }

    private static JsonNode result(final JsonNode answer) {
        // The whole answer is included in the failure message, so an error shows its code and
        // message.
        assertTrue(answer.has("result"), answer.toString());
        return answer.path("result");
    }

    private static JsonNode call(final String method, final Map<String, Object> params) throws Exception {
        final var body = MAPPER.writeValueAsString(Map.of("jsonrpc", "2.0", "id", 1, "method", method, "params", params));
        final var response = HttpClient.newHttpClient().send(
                HttpRequest.newBuilder(URI.create("http://localhost:" + APP.getLocalPort() + "/api/rpc/comment"))
                        .header("Content-Type", "application/json")
                        .POST(HttpRequest.BodyPublishers.ofString(body)).build(),
                HttpResponse.BodyHandlers.ofString());
        // JSON-RPC errors still arrive with HTTP 200, so this only catches transport-level
        // failures.
        assertEquals(200, response.statusCode(), response.body());
        return MAPPER.readTree(response.body());
    }
}
