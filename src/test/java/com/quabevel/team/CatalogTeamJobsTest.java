/*
 * Starts the Team program on its own in-memory H2 database, registers a super user once, and
 * checks catalog behaviour that involves several users. It works over JSON-RPC and the /liveedit
 * WebSocket. Users are created by acting as the super user through UserClientService.doAs and then
 * logged in for bearer tokens, which every rpc call and socket sends. Each test uses its own
 * usernames against the shared database, builds assets or folders in one user's personal
 * workspace, and reads them back as another user.
 */
package com.quabevel.team;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quabevel.amppersonal.rest.TeamApp;
import com.quabevel.amppersonal.rest.config.TeamAppConfiguration;
import com.quabevel.pro.user.api.UserApplicationService;
import com.quabevel.pro.user.api.UserClientService;
import com.quabevel.pro.user.api.group.CreateGroup;
import com.quabevel.pro.user.api.group.GroupMemberRepresentation;
import com.quabevel.pro.user.api.group.GroupService;
import com.quabevel.pro.user.api.group.MemberType;
import com.quabevel.pro.user.api.representations.UserPersonalDataRepresentation;
import com.quabevel.pro.user.api.representations.UserRepresentation;
import com.quabevel.pro.user.api.representations.UserRoleRepresentation;
import com.quabevel.team.user.api.SuperUserApplicationService;
import com.quabevel.team.user.core.application.TeamSuperUserApplicationService;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.inject.Injector;

import io.dropwizard.testing.ConfigOverride;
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
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

/** The catalog jobs of the Team program that need several users, over POST /api/rpc/catalog and ws /liveedit. */
@ExtendWith(DropwizardExtensionsSupport.class)
class CatalogTeamJobsTest {
    // its own database, so the super user is registered here whatever other Team tests did
    static final DropwizardAppExtension<TeamAppConfiguration> APP = new DropwizardAppExtension<>(TeamApp.class,
            ResourceHelpers.resourceFilePath("team-test-config.yml"), ConfigOverride.config("database.url",
                    "jdbc:h2:mem:team-catalog-test;DB_CLOSE_DELAY=-1;MODE=PostgreSQL;DEFAULT_NULL_ORDERING=HIGH"));
    private static final ObjectMapper MAPPER = new ObjectMapper();

    /**
     * Set in registerSuperUser. The static helpers group and register rely on it, so they work
     * only once that setup has run.
     */
    private static Injector injector;

    @BeforeAll
    static void registerSuperUser() {
        injector = ((TeamApp) APP.getApplication()).getInjector();
        // Has to run before any register or group call, because those act under the super user's
        // id.
        injector.getInstance(SuperUserApplicationService.class).registerSuperUser("admin", "admin-password");
    }

    @Test
    void liveEditorsOfAnAssetAreTheUsersOnIt() throws Exception {
        User ann = register("ann");
        User ben = register("ben");
        User cid = register("cid");
        // The id of the PERSONAL workspace tree's root serves as the parent for new assets.
        String home = result(ann.token(), "list_workspace_tree", Map.of("workspace", "PERSONAL")).path("id").asText();
        String asset = createAsset(ann.token(), home, "q.sql");
        String other = createAsset(ann.token(), home, "other.sql");

        // Two users join the same asset and a third joins a different one. liveEdit sends the join
        // message right after the socket opens.
        var sockets = new WebSocket[] {liveEdit(ann, asset), liveEdit(ben, asset), liveEdit(cid, other)};
        // A join may not be processed yet when its send completes. This polls up to 50 times at
        // 100 ms until three editors are counted across both assets; the assertions then report
        // the actual sets.
        for (int i = 0; i < 50 && editors(ann, asset).size() + editors(ann, other).size() < 3; i++) {
            Thread.sleep(100);
        }

        // One caller reads the editors of both assets, and each set holds exactly the users who
        // joined that asset.
        assertEquals(Set.of(ann.id(), ben.id()), editors(ann, asset));
        assertEquals(Set.of(cid.id()), editors(ann, other));
        // Waits up to 10 s for each close frame to be sent before the test ends.
        for (WebSocket socket : sockets) {
            socket.sendClose(WebSocket.NORMAL_CLOSURE, "done").get(10, TimeUnit.SECONDS);
        }
    }

    @Test
    void memberOfTwoGroupsSharingAProjectGetsTheHigherLevel() throws Exception {
        User dan = register("dan");
        User eve = register("eve");
        String home = result(dan.token(), "list_workspace_tree", Map.of("workspace", "PERSONAL")).path("id").asText();
        // The project folder sits in the owner's personal workspace and is shared next through
        // collaborator access levels.
        String project = result(dan.token(), "create_folder", Map.of("command",
                Map.of("parentId", home, "name", "sales", "folderType", "PROJECT"))).path("id").asText();
        // The same user belongs to both groups, one granted EDITOR and the other VIEWER on the
        // project.
        result(dan.token(), "update_collaborators_access_levels", Map.of("entity_id", project, "collaborators", List.of(
                Map.of("key", Map.of("type", "GROUP", "id", group("editors", eve)), "accessLevel", "EDITOR"),
                Map.of("key", Map.of("type", "GROUP", "id", group("viewers", eve)), "accessLevel", "VIEWER"))));

        JsonNode shared = result(eve.token(), "list_workspace_tree", Map.of("workspace", "SHARED"));

        // findParents("id") returns every node of the tree that has an id field, at any depth. The
        // filter keeps the project node, and a miss fails with the whole tree.
        JsonNode node = shared.findParents("id").stream().filter(n -> n.path("id").asText().equals(project))
                .findFirst().orElseThrow(() -> new AssertionError(shared.toString()));
        // EDITOR is expected, as the higher of the two grants.
        assertEquals("EDITOR", node.path("accessLevel").asText(), shared.toString());
    }

    @Test
    void commentDetailsOfAnAssetAreForbiddenToWhoCannotReadIt() throws Exception {
        User fay = register("fay");
        User gus = register("gus");
        String home = result(fay.token(), "list_workspace_tree", Map.of("workspace", "PERSONAL")).path("id").asText();
        String asset = createAsset(fay.token(), home, "q.sql");
        rpc(fay.token(), "comment", "create_comment", Map.of("comment",
                Map.of("type", "CATALOG", "entityId", asset, "content", "Why select 1?")));

        // The owner's details list holds exactly the one comment just created.
        assertEquals(1, rpc(fay.token(), "comment", "get_comment_details", Map.of("entity_id", asset)).path("result").size());
        // A user with no access to the asset gets an answer carrying error code -32003 instead of
        // a result.
        assertEquals(-32003, rpc(gus.token(), "comment", "get_comment_details", Map.of("entity_id", asset))
                .path("error").path("code").asInt());
    }

    /**
     * Converting to a Set makes the editor comparison independent of order and duplicates.
     */
    private Set<String> editors(User caller, String assetId) throws Exception {
        return MAPPER.convertValue(result(caller.token(), "get_current_live_editors", Map.of("asset_id", assetId)), Set.class);
    }

    /**
     * Every asset is created with content "select 1" and type SQL; the new asset's id is returned.
     */
    private String createAsset(String token, String parent, String name) throws Exception {
        return result(token, "create_asset", Map.of("command",
                Map.of("parentId", parent, "name", name, "content", "select 1", "assetType", "SQL"))).path("id").asText();
    }

    /**
     * Creates the group as the super user with a single USER member and returns the group id.
     */
    private static String group(String name, User member) {
        var create = new CreateGroup();
        create.setName(name);
        create.setMembers(Set.of(new GroupMemberRepresentation(MemberType.USER, member.id())));
        return injector.getInstance(UserClientService.class).doAs(TeamSuperUserApplicationService.SUPER_USER_ID,
                () -> injector.getInstance(GroupService.class).createGroup(create).getId());
    }

    /**
     * id is the user id reported by login, and token is the bearer token used in rpc headers and
     * socket headers.
     */
    private record User(String id, String token) {
    }

    /** Registers the user as the super user and logs them in. */
    private static User register(String username) {
        var users = injector.getInstance(UserApplicationService.class);
        // Registration runs under the super user's id. The user is enabled with the USER role, and
        // the password is derived from the username so that login can rebuild it.
        injector.getInstance(UserClientService.class).doAs(TeamSuperUserApplicationService.SUPER_USER_ID,
                () -> users.registerUser(new UserRepresentation(null, new UserPersonalDataRepresentation(username, "User",
                        username + "@example.com", null, null, null), username, username + "-password",
                        UserRoleRepresentation.USER, true, false, null)));
        var login = users.login(username, username + "-password");
        return new User(login.getUserId(), login.getAuthToken());
    }

    /**
     * The empty listener ignores anything the server sends. The handshake and the join send each
     * wait up to 10 s.
     */
    private static WebSocket liveEdit(User user, String assetId) throws Exception {
        WebSocket socket = HttpClient.newHttpClient().newWebSocketBuilder().header("Authorization", "Bearer " + user.token())
                .buildAsync(URI.create("ws://localhost:" + APP.getLocalPort() + "/liveedit"), new WebSocket.Listener() {
                }).get(10, TimeUnit.SECONDS);
        socket.sendText(MAPPER.writeValueAsString(Map.of("type", "join", "assetId", assetId)), true).get(10, TimeUnit.SECONDS);
        return socket;
    }

    private static JsonNode result(String token, String method, Map<String, ?> params) throws Exception {
        JsonNode answer = rpc(token, "catalog", method, params);
        // Fails with the whole answer when it has no result member, such as an error answer.
        assertTrue(answer.has("result"), answer.toString());
        return answer.path("result");
    }

    /**
     * Returns the whole answer, so callers can assert on either its result or its error.
     */
    private static JsonNode rpc(String token, String service, String method, Map<String, ?> params) throws Exception {
        String body = MAPPER.writeValueAsString(Map.of("jsonrpc", "2.0", "id", 1, "method", method, "params", params));
        HttpResponse<String> response = HttpClient.newHttpClient().send(
                HttpRequest.newBuilder(URI.create("http://localhost:" + APP.getLocalPort() + "/api/rpc/" + service))
                        .header("Authorization", "Bearer " + token).header("Content-Type", "application/json")
                        .POST(HttpRequest.BodyPublishers.ofString(body)).build(),
                HttpResponse.BodyHandlers.ofString());
        return MAPPER.readTree(response.body());
    }
}
