/*
 * Starts the Team program on its own in-memory H2 database, registers a super user once, and
 * drives the connection-info JSON-RPC service with bearer tokens from real logins. The admin token
 * comes from the super user's login, and other users are registered under the super user's id and
 * then log in themselves. One test reads the seat limit directly from LicenseLimitManager. The
 * others create, test, list and remove a connection template, or check that the consumer role is
 * refused.
 */
package com.quabevel.team;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quabevel.amppersonal.rest.TeamApp;
import com.quabevel.amppersonal.rest.config.TeamAppConfiguration;
import com.quabevel.pro.license.api.LicenseLimitManager;
import com.quabevel.pro.license.api.LimitUsageSnapshot;
import com.quabevel.pro.rpc.exceptions.ForbiddenException;
import com.quabevel.pro.user.api.UserApplicationService;
import com.quabevel.pro.user.api.UserClientService;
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
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Supplier;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

/**
 * The Team edition's licence limits and template connections, from the Team start on its own H2 database; the
 * templates are tested against the MySQL-protocol server named by the MYSQL_TEST_* environment variables.
 */
@ExtendWith(DropwizardExtensionsSupport.class)
class TeamEditionJobsTest {
    static final DropwizardAppExtension<TeamAppConfiguration> APP = new DropwizardAppExtension<>(TeamApp.class,
            ResourceHelpers.resourceFilePath("team-test-config.yml"), ConfigOverride.config("database.url",
            "jdbc:h2:mem:s24-team-edition;DB_CLOSE_DELAY=-1;MODE=PostgreSQL;DEFAULT_NULL_ORDERING=HIGH"));
    /**
     * Kept in a field so the connection-string check can search for exactly the password that was
     * sent.
     */
    private static final String PASSWORD = env("MYSQL_TEST_PASSWORD", "quabevel");
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private static Injector injector;
    /**
     * The first 8 characters of a UUID, appended to usernames and template names so that repeated
     * tests on the shared database don't collide.
     */
    private final String unique = UUID.randomUUID().toString().substring(0, 8);

    @BeforeAll
    static void registerSuperUser() {
        injector = ((TeamApp) APP.getApplication()).getInjector();
        // Has to run before the admin login and before any asAdmin call.
        injector.getInstance(SuperUserApplicationService.class).registerSuperUser("admin", "admin-password");
    }

    @Test
    void withoutALicenceTheSeatLimitGrantsEverySeat() {
        // The snapshot is taken before registering, so the count can be compared with a fresh one
        // afterward.
        var seats = seatLimit();

        var user = newUser("seat-" + unique, UserRoleRepresentation.USER);

        // A null limit together with reached false and an enabled new user is what the test takes
        // as every seat being granted.
        assertNull(seats.limit(), seats.toString());
        assertFalse(seats.reached());
        assertTrue(user.isEnabled());
        // A snapshot taken after registering must count exactly one more seat than the one taken
        // before.
        assertEquals(seats.current() + 1, seatLimit().current());
    }

    @Test
    void adminSharesADatabaseTemplateThatIsTestedAgainstTheServer() throws Exception {
        var admin = login("admin", "admin-password");
        var user = newUser("analyst-" + unique, UserRoleRepresentation.USER);
        var name = "maria-" + unique;

        // The template shares sensitive data and names the new user as its only consumer. The test
        // keeps only the result member of the answer.
        var created = rpc(admin, "create_template_info", Map.of("template_info", Map.of("name", name, "platform", "MySQL",
                "shareSensitiveData", true, "consumers", List.of(Map.of("id", user.getUniqueId(), "type", "USER")),
                "connectionProperties", Map.of("host", env("MYSQL_TEST_HOST", "127.0.0.1"),
                        "port", env("MYSQL_TEST_PORT", "3306"), "user", env("MYSQL_TEST_USER", "quabevel"),
                        "password", PASSWORD, "database", env("MYSQL_TEST_DATABASE", "quabevel_test"),
                        "ssl_mode", "DISABLED")))).path("result");

        // The form returned to the client carries no password.
        assertTrue(created.at("/connectionProperties/password").isMissingNode(), created.toString());
        assertTrue(rpc(admin, "list_template_info", Map.of()).path("result").findValuesAsText("name").contains(name));
        // the form as the client got it, without the password: the stored one is used
        var tested = rpc(admin, "test_template_by_form", Map.of("connection_form", created));
        // The returned form is sent back unchanged, so a successful test shows the stored password
        // was used.
        assertTrue(tested.path("result").asBoolean(), tested.toString());
        // With include_sensitive_data false, the strings must contain a JDBC URL but not the
        // password sent at creation.
        var strings = rpc(admin, "get_template_connection_strings",
                Map.of("connection_form", created, "include_sensitive_data", false)).path("result").toString();
        assertTrue(strings.contains("jdbc:") && !strings.contains("password=" + PASSWORD), strings);
        // the user it is shared with finds it among their connections
        var shared = rpc(login(user.getUsername(), user.getUsername() + "-password"), "list_connection_info", Map.of());
        assertTrue(shared.path("result").findValuesAsText("name").contains(name), shared.toString());

        // Removal needs both the id and the version from the created form.
        var removed = rpc(admin, "remove_template_info", Map.of("id", created.path("id").asText(),
                "version", created.path("version").asInt()));
        assertTrue(removed.path("result").asBoolean(), removed.toString());
        // After removal, the template's name no longer appears in the admin's list.
        assertFalse(rpc(admin, "list_template_info", Map.of()).path("result").findValuesAsText("name").contains(name));
    }

    @Test
    void consumerMayNotManageTemplates() throws Exception {
        // Registered with the CONSUMER role, which both calls below must refuse.
        var consumer = newUser("consumer-" + unique, UserRoleRepresentation.CONSUMER);
        var token = login(consumer.getUsername(), consumer.getUsername() + "-password");

        var refused = rpc(token, "list_template_info", Map.of());
        var refusedCreate = rpc(token, "create_template_info", Map.of("template_info",
                Map.of("name", "mine-" + unique, "platform", "MySQL")));

        // Both the list and the create answers carry ForbiddenException.CODE in their error
        // member.
        assertEquals(ForbiddenException.CODE, refused.path("error").path("code").asInt(), refused.toString());
        assertEquals(ForbiddenException.CODE, refusedCreate.path("error").path("code").asInt(), refusedCreate.toString());
    }

    private static LimitUsageSnapshot seatLimit() {
        // Picks the snapshot whose limitId is seat_limit; orElseThrow fails the test if no such
        // limit exists.
        return injector.getInstance(LicenseLimitManager.class).allLimits(null).stream()
                .filter(limit -> limit.limitId().equals("seat_limit")).findFirst().orElseThrow();
    }

    /**
     * Registers an enabled user under the super user's id, with the password username +
     * "-password" that login calls rebuild.
     */
    private static UserRepresentation newUser(String username, UserRoleRepresentation role) {
        return asAdmin(() -> injector.getInstance(UserApplicationService.class).registerUser(new UserRepresentation(null,
                new UserPersonalDataRepresentation(username, "User", username + "@example.com", null, null, null),
                username, username + "-password", role, true, false, null)));
    }

    private static String login(String username, String password) {
        return injector.getInstance(UserApplicationService.class).login(username, password).getAuthToken();
    }

    private static <T> T asAdmin(Supplier<T> call) {
        // Runs the call under TeamSuperUserApplicationService.SUPER_USER_ID and returns its
        // result.
        return injector.getInstance(UserClientService.class).doAs(TeamSuperUserApplicationService.SUPER_USER_ID, call);
    }

    /**
     * Every call goes to the connection-info service and returns the whole answer, so callers
     * check either its result or its error.
     */
    private static JsonNode rpc(String token, String method, Map<String, ?> params) throws Exception {
        var body = MAPPER.writeValueAsString(Map.of("jsonrpc", "2.0", "id", 1, "method", method, "params", params));
        var request = HttpRequest.newBuilder(URI.create("http://localhost:" + APP.getLocalPort() + "/api/rpc/connection-info"))
                .header("Authorization", "Bearer " + token).header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(body)).build();
        return MAPPER.readTree(HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString()).body());
    }

    private static String env(String name, String fallback) {
        // A blank variable falls back the same as an unset one.
        return Optional.ofNullable(System.getenv(name)).filter(value -> !value.isBlank()).orElse(fallback);
    }
}
