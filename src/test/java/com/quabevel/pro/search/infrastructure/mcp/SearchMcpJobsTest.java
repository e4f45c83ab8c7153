/*
 * Drives the started program through an MCP client and its JSON-RPC endpoints, then polls the MCP
 * search tool until the expected hits show up. A class-wide setup recreates one database with two
 * tables over plain JDBC. Each test makes its own connection entries with a random suffix, so hits
 * from other tests or earlier runs can be told apart. SQL runs go through the execute_sql tool,
 * object indexing goes through the db-tree RPC service, and hits are read from the entries of each
 * search result's structured content. A fresh MCP session is opened before each test and closed
 * after it.
 */
package com.quabevel.pro.search.infrastructure.mcp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quabevel.amppersonal.rest.ProApp;
import com.quabevel.amppersonal.rest.config.ProAppConfiguration;
import com.quabevel.mcp.core.EnglishJsonSchemaValidator;
import com.quabevel.mcp.core.McpServlet;
import com.quabevel.pro.search.api.SearchParams;
import com.quabevel.pro.search.api.SearchService;
import com.quabevel.team.user.core.domain.model.AuthContext;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.inject.Injector;

import io.dropwizard.testing.ResourceHelpers;
import io.dropwizard.testing.junit5.DropwizardAppExtension;
import io.dropwizard.testing.junit5.DropwizardExtensionsSupport;
import io.modelcontextprotocol.client.McpClient;
import io.modelcontextprotocol.client.McpSyncClient;
import io.modelcontextprotocol.client.transport.HttpClientStreamableHttpTransport;
import io.modelcontextprotocol.spec.McpSchema;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.sql.DriverManager;
import java.time.Duration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

/**
 * The MCP search tool of the started program over run SQL and indexed database objects, against the
 * MySQL-protocol server named by the MYSQL_TEST_* environment variables.
 */
@ExtendWith(DropwizardExtensionsSupport.class)
class SearchMcpJobsTest {
    /**
     * Starts the program once for the whole class; getLocalPort is the port that both the MCP
     * client and the rpc helper connect to.
     */
    static final DropwizardAppExtension<ProAppConfiguration> APP =
            new DropwizardAppExtension<>(ProApp.class, ResourceHelpers.resourceFilePath("test-config.yml"));
    private static final ObjectMapper MAPPER = new ObjectMapper();
    /**
     * The database shared by the JDBC setup, every connection entry and the asserted descriptions
     * and paths. The DDL in createDatabase spells the name out itself, so the two must change
     * together.
     */
    private static final String DATABASE = "s26_search";

    /**
     * A per-instance suffix: 32 hex characters with the dashes removed. JUnit builds a new test
     * instance per method by default, so each test gets its own value. That lets the suffix sit
     * inside SQL aliases, table names and search words without matching anything else.
     */
    private final String unique = UUID.randomUUID().toString().replace("-", "");
    private McpSyncClient client;

    @BeforeAll
    static void createDatabase() throws Exception {
        // Dropping first keeps a database left by an earlier run from making CREATE fail. The
        // invoices table and its amount_due column are what the object-search test looks up by
        // name and by column.
        jdbc("DROP DATABASE IF EXISTS " + DATABASE, "CREATE DATABASE " + DATABASE,
                "CREATE TABLE s26_search.invoices (id INT PRIMARY KEY, amount_due DECIMAL(10, 2))",
                "CREATE TABLE s26_search.customers (id INT PRIMARY KEY, email VARCHAR(100))");
    }

    @BeforeEach
    void connect() {
        // Builds a synchronous client over streamable HTTP to McpServlet.PATH on the running port.
        // The 30-second timeout bounds every tool call, including each poll in awaitHits.
        client = McpClient.sync(HttpClientStreamableHttpTransport.builder("http://localhost:" + APP.getLocalPort())
                        .endpoint(McpServlet.PATH).build())
                .requestTimeout(Duration.ofSeconds(30))
                .jsonSchemaValidator(new EnglishJsonSchemaValidator(MAPPER))
                .build();
        // The MCP handshake has to finish here, because every callTool in the tests relies on an
        // initialized session.
        client.initialize();
    }

    @AfterEach
    void close() {
        // Paired with connect, so no session outlives its test.
        client.closeGracefully();
    }

    @Test
    void eachRunSelectIsFoundByAWordOfItsTextWithoutItsServer() throws Exception {
        // execute_sql refers to the connection by this name, while the search hit reports the id
        // returned by createConnection.
        final String connection = "history-" + unique;
        final String connectionId = createConnection(connection);
        // The suffix in the column alias gives each statement's text a word that no other
        // statement contains.
        ok("execute_sql", Map.of("connection", connection, "sql", "SELECT 1 AS first" + unique));
        ok("execute_sql", Map.of("connection", connection, "sql", "SELECT 2 AS second" + unique));

        // The wait only needs a non-empty result. The size check after it then shows that the
        // second statement did not match the first word.
        final JsonNode first = awaitHits("first" + unique, "query_history", hits -> !hits.isEmpty());
        assertEquals(1, first.size(), first.toString());
        assertEquals("SELECT 1 AS first" + unique, first.get(0).path("content").asText());
        // the MCP surface drops the Server line and the database key
        assertEquals("Database: " + DATABASE, first.get(0).path("description").asText());
        // The whole additional_properties map is compared, so any extra or missing key fails the
        // test.
        assertEquals(Map.of("connection_id", connectionId, "database", DATABASE, "status", "SUCCESS"),
                MAPPER.convertValue(first.get(0).path("additional_properties"), Map.class));

        // findValuesAsText gathers every content field, so the list equality also shows there is
        // exactly one hit.
        final JsonNode second = awaitHits("second" + unique, "query_history", hits -> !hits.isEmpty());
        assertEquals(List.of("SELECT 2 AS second" + unique), second.findValuesAsText("content"));

        // another user's search doesn't see these runs
        final Injector injector = ((ProApp) APP.getApplication()).getInjector();
        // Switches the AuthContext that the injector hands out to another user and calls
        // SearchService directly rather than through MCP. The finally block resets the context
        // even when the assertion fails.
        final AuthContext authContext = injector.getInstance(AuthContext.class);
        authContext.init("s26-other-user", "s26-other-token");
        try {
            // The same query and type as the first search, with the remaining three
            // discoverySearch arguments left null, must return no entries for this user.
            assertEquals(List.of(), injector.getInstance(SearchService.class)
                    .search(SearchParams.discoverySearch("first" + unique, "query_history", null, null, null)).getEntries());
        } finally {
            authContext.reset();
        }
    }

    @Test
    void anIndexedTableIsFoundByItsNameAndByAColumnName() throws Exception {
        final String connectionId = createConnection("objects-" + unique);
        // index_connection must answer true; the index itself is filled in the background, hence
        // the polling that follows.
        assertTrue(rpc("db-tree", "index_connection", Map.of("connection_id", connectionId)).asBoolean());

        // Every test connects to the same database, so several invoices tables may be indexed. The
        // predicate waits for the one whose connection_id is this test's.
        final JsonNode byName = awaitHits("invoices", "platform_db_object", hits -> table(hits, connectionId) != null);
        final JsonNode table = table(byName, connectionId);
        assertEquals("Table", table.path("additional_properties").path("kind").asText());
        // The path runs from the database name down to the table name.
        assertEquals(List.of(DATABASE, "invoices"), MAPPER.convertValue(table.path("additional_properties").path("path"), List.class));

        final JsonNode byColumn = awaitHits("amount_due", "platform_db_object", hits -> table(hits, connectionId) != null);
        // The column search must return the same entity_id as the name search, showing that the
        // column is indexed under its table's entry.
        assertEquals(table.path("entity_id").asText(), table(byColumn, connectionId).path("entity_id").asText());
    }

    @Test
    void withoutATypeHitsOfAllThreeKindsComeBackAndAWordInNothingFindsNone() throws Exception {
        // The word appears in a table name, in a catalog asset's content and in a run SQL text, so
        // a single untyped search can match all three kinds.
        final String word = "s26w" + unique;
        jdbc("CREATE TABLE s26_search." + word + " (id INT)");
        final String connection = "all-" + unique;
        final String connectionId = createConnection(connection);
        // The folder is created under @Personal first, because the asset's parent_path names it.
        ok("create_catalog_folder", Map.of("parent_path", "@Personal", "name", "s26-" + unique));
        ok("create_catalog_asset", Map.of("parent_path", "@Personal/s26-" + unique, "name", "q.sql",
                "content", "select * from " + word));
        ok("execute_sql", Map.of("connection", connection, "sql", "SELECT * FROM " + word));
        // Indexing runs after the table was created, so the new table is among the indexed
        // objects.
        assertTrue(rpc("db-tree", "index_connection", Map.of("connection_id", connectionId)).asBoolean());

        final Set<String> all = Set.of("catalog", "query_history", "platform_db_object");
        // Passing a null type makes awaitHits send no type argument. The wait ends only when the
        // set of document_type values equals exactly the three kinds.
        final JsonNode hits = awaitHits(word, null, found -> new HashSet<>(found.findValuesAsText("document_type")).equals(all));
        assertEquals(all, new HashSet<>(hits.findValuesAsText("document_type")), hits.toString());

        // Checked once without polling: a word found nowhere gives zero entries.
        assertEquals(0, ok("search", Map.of("query", "nothing" + unique)).path("entries").size());
    }

    /**
     * Returns the first hit titled invoices for the given connection, or null. The predicates in
     * anIndexedTableIsFoundByItsNameAndByAColumnName treat null as "not indexed yet".
     */
    private static JsonNode table(final JsonNode hits, final String connectionId) {
        for (final JsonNode hit : hits) {
            final JsonNode properties = hit.path("additional_properties");
            if (hit.path("title").asText().equals("invoices") && properties.path("connection_id").asText().equals(connectionId)) {
                return hit;
            }
        }
        return null;
    }

    // Runs and indexing reach the index through events delivered after them, indexing in the background.
    private JsonNode awaitHits(final String query, final String type, final Predicate<JsonNode> done) throws Exception {
        // The map is copied into a HashMap because the Map.of result can't be modified, and type
        // is added only when given.
        final Map<String, Object> arguments = new HashMap<>(Map.of("query", query));
        if (type != null) {
            arguments.put("type", type);
        }
        JsonNode hits = ok("search", arguments).path("entries");
        // Polls every 100 ms, up to 300 times. If done never holds, the last hits are returned
        // anyway, so the caller's assertions show what was actually found.
        for (int i = 0; i < 300 && !done.test(hits); i++) {
            Thread.sleep(100);
            hits = ok("search", arguments).path("entries");
        }
        return hits;
    }

    private JsonNode ok(final String tool, final Map<String, Object> arguments) {
        final var result = client.callTool(new McpSchema.CallToolRequest(tool, arguments));
        // isError may be null, and Boolean.TRUE.equals counts that as success. The message
        // supplier runs only when the check fails.
        assertFalse(Boolean.TRUE.equals(result.isError()), () -> tool + ": " + result.content());
        // Turns structuredContent into a tree; callers read entries and other fields from it.
        return MAPPER.valueToTree(result.structuredContent());
    }

    private static String createConnection(final String name) throws Exception {
        // Registers a MySQL connection entry through the connection-info RPC service. It uses the
        // same environment-driven host, port and credentials as jdbc and points at DATABASE.
        final String id = rpc("connection-info", "create_connection_info", Map.of("connection_info", Map.of("name", name,
                "platform", "MySQL", "connectionProperties", Map.of(
                        "host", env("MYSQL_TEST_HOST", "127.0.0.1"), "port", env("MYSQL_TEST_PORT", "3306"),
                        "user", env("MYSQL_TEST_USER", "quabevel"), "password", env("MYSQL_TEST_PASSWORD", "quabevel"),
                        "database", DATABASE, "ssl_mode", "DISABLED")))).path("id").asText();
        // When the answer holds no id, path gives a missing node whose text is empty, so this
        // catches it.
        assertFalse(id.isEmpty());
        return id;
    }

    private static JsonNode rpc(final String service, final String method, final Map<String, Object> params) throws Exception {
        // A fixed request id is enough, since each request travels in its own HTTP exchange and is
        // read back alone.
        final String body = MAPPER.writeValueAsString(Map.of("jsonrpc", "2.0", "id", 1, "method", method, "params", params));
        final var response = HttpClient.newHttpClient().send(HttpRequest.newBuilder(
                        URI.create("http://localhost:" + APP.getLocalPort() + "/api/rpc/" + service))
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(body)).build(), HttpResponse.BodyHandlers.ofString());
        final JsonNode answer = MAPPER.readTree(response.body());
        // Fails with the raw body whenever the answer has no result member.
        assertTrue(answer.has("result"), response.body());
        return answer.path("result");
    }

    private static void jdbc(final String... statements) throws Exception {
        // The URL names no default database, so DROP DATABASE and CREATE DATABASE can run, and the
        // DDL uses qualified table names. The statements run in the order given, on one statement
        // object.
        try (var connection = DriverManager.getConnection("jdbc:mysql://%s:%s/?allowPublicKeyRetrieval=true&sslMode=DISABLED"
                        .formatted(env("MYSQL_TEST_HOST", "127.0.0.1"), env("MYSQL_TEST_PORT", "3306")),
                env("MYSQL_TEST_USER", "quabevel"), env("MYSQL_TEST_PASSWORD", "quabevel"));
             var statement = connection.createStatement()) {
            for (final String sql : statements) {
                statement.execute(sql);
            }
        }
    }

    private static String env(final String name, final String fallback) {
        final String value = System.getenv(name);
        // A blank variable counts the same as an unset one.
        return value == null || value.isBlank() ? fallback : value;
    }
}
