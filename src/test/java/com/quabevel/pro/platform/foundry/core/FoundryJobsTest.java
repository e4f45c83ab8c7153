package com.quabevel.pro.platform.foundry.core;

import static com.quabevel.pro.platform.StartedProgram.labels;
import static com.quabevel.pro.platform.StartedProgram.node;
import static com.quabevel.pro.platform.StartedProgram.result;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quabevel.amppersonal.rest.ProApp;
import com.quabevel.amppersonal.rest.config.ProAppConfiguration;
import com.quabevel.pro.platform.StartedProgram;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.dropwizard.testing.ResourceHelpers;
import io.dropwizard.testing.junit5.DropwizardAppExtension;
import io.dropwizard.testing.junit5.DropwizardExtensionsSupport;
import io.modelcontextprotocol.spec.McpSchema;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

import stubs.flightsql.FlightSqlStandIn;

/**
 * The Foundry plug-in's jobs through the started program (JSON-RPC and MCP over HTTP) against the Flight SQL
 * stand-in. The plug-in's Flight SQL URLs always name port 443, so the stand-in listens there on localhost.
 */
@ExtendWith(DropwizardExtensionsSupport.class)
class FoundryJobsTest {
    /**
     * DropwizardExtensionsSupport starts this app before the tests and stops it after them, so
     * PROGRAM's calls only work while a test runs.
     */
    static final DropwizardAppExtension<ProAppConfiguration> APP =
            new DropwizardAppExtension<>(ProApp.class, ResourceHelpers.resourceFilePath("test-config.yml"));
    private static final ObjectMapper MAPPER = StartedProgram.MAPPER;
    /**
     * Built when the class loads, from the same APP, so its calls reach whatever port the started
     * app listens on.
     */
    private static final StartedProgram PROGRAM = new StartedProgram(APP);
    private static final String TOKEN = "foundry-test-token";

    /**
     * Shared by every test; it is set in startStandIn and closed in stopStandIn.
     */
    private static FlightSqlStandIn standIn;

    @BeforeAll
    static void startStandIn() throws Exception {
        // Started once, before any test sends a query through the plug-in.
        standIn = FlightSqlStandIn.start(FlightSqlStandIn.DEFAULT_PORT, TOKEN);
    }

    @AfterAll
    static void stopStandIn() throws Exception {
        standIn.close();
    }

    @Test
    void testConnectionPassesWithTheTokenAndFailsWithAnother() throws Exception {
        // With the accepted token, test_connect_by_form answers with a result of true.
        assertTrue(result(PROGRAM.rpc("connection-info", "test_connect_by_form",
                Map.of("connection_form", form(TOKEN, Map.of())))).asBoolean());

        // A refused connection returns no result, only an error whose message holds the Flight
        // status; the whole reply is printed if the check fails.
        var refused = PROGRAM.rpc("connection-info", "test_connect_by_form", Map.of("connection_form", form("other", Map.of())));
        assertTrue(refused.path("error").path("message").asText().contains("UNAUTHENTICATED"), refused.toString());
    }

    @Test
    void selectReturnsTheRowsOfADataset() throws Exception {
        // A random name keeps this stored connection from clashing with the ones other tests or
        // earlier runs store.
        var name = "sql-" + UUID.randomUUID();
        createConnection(name);
        var client = PROGRAM.mcpClient();
        try {
            // The tool finds the connection by its name, and the dataset is named by its
            // backtick-quoted /Space/Project/Dataset path.
            var rows = client.callTool(new McpSchema.CallToolRequest("execute_sql", Map.of("connection", name,
                    "sql", "SELECT customer, amount FROM `/Analytics/Sales/orders` WHERE amount > 50 ORDER BY order_id")));

            assertFalse(rows.isError(), rows.toString());
            // Rows come back as arrays in the selected column order and sorted by order_id; only
            // these two rows pass the amount filter.
            assertEquals("[[\"Acme\",120.5],[\"Globex\",75.0]]",
                    MAPPER.valueToTree(rows.structuredContent()).path("result").path("data").toString());
        } finally {
            // In finally, so the MCP session is closed even when an assertion fails.
            client.closeGracefully();
        }
    }

    @Test
    void browsingGoesFromSpacesThroughProjectsAndFoldersToColumns() throws Exception {
        var id = createConnection("tree-" + UUID.randomUUID());
        // The connection's tree has a Spaces group, and the two spaces are its children.
        var spaces = node(result(PROGRAM.rpc("db-tree", "get_db_tree", Map.of("connection_id", id))).path("tree"), "Spaces");
        assertEquals(List.of("Analytics", "Operations"), labels(spaces));

        // The inner refresh loads the Analytics space so its project Sales can be found; the outer
        // refresh loads Sales' own children.
        var sales = PROGRAM.refresh(id, node(PROGRAM.refresh(id, node(spaces, "Analytics")), "Sales"));
        assertEquals(List.of("orders"), labels(node(sales, "Datasets")));
        // The columns keep the dataset's order, not alphabetical order.
        var columns = node(PROGRAM.refresh(id, node(sales, "orders")), "Columns");
        assertEquals(List.of("order_id", "customer", "amount", "ordered_on"), labels(columns));
        // extraText carries the column type together with its nullability.
        assertEquals("INTEGER NOT NULL", node(columns, "order_id").path("extraText").asText());
        // Folders is a separate group under the project, and each folder has its own Datasets
        // group.
        var raw = node(PROGRAM.refresh(id, node(sales, "Folders")), "raw");
        assertEquals(List.of("customers"), labels(node(raw, "Datasets")));
    }

    @Test
    void dropDownsListTheSpacesAndTheProjectsOfTheChosenSpace() throws Exception {
        // The drop-down commands work from an unsaved form; no stored connection is needed.
        assertEquals(List.of("Analytics", "Operations"), MAPPER.convertValue(result(PROGRAM.rpc("db-tree", "execute_command",
                Map.of("connection_form", form(TOKEN, Map.of()), "command_key", "get_spaces"))), List.class));
        // The space chosen in the form picks which space's projects are listed.
        assertEquals(List.of("Marketing", "Sales"), MAPPER.convertValue(result(PROGRAM.rpc("db-tree", "execute_command",
                Map.of("connection_form", form(TOKEN, Map.of("space", "Analytics")), "command_key", "get_projects"))), List.class));

        // two spaces and none chosen: a project name alone would not tell which space it is in
        var unchosen = PROGRAM.rpc("db-tree", "execute_command", Map.of("connection_form", form(TOKEN, Map.of()),
                "command_key", "get_projects"));
        // The reply carries an error instead of a list.
        assertTrue(unchosen.path("error").path("message").asText().startsWith("Select a Space"), unchosen.toString());
    }

    @Test
    void aDatasetGetsItsSelectScriptButNoChangingScript() throws Exception {
        var id = createConnection("scripts-" + UUID.randomUUID());
        var spaces = node(result(PROGRAM.rpc("db-tree", "get_db_tree", Map.of("connection_id", id))).path("tree"), "Spaces");
        // The chain loads Analytics, then Sales, then takes the numeric id of the orders node,
        // which generate_scripts expects in node_ids.
        var orders = node(PROGRAM.refresh(id, node(PROGRAM.refresh(id, node(spaces, "Analytics")), "Sales")), "orders").path("id").asLong();

        // One node is sent, so the first entry of the result is its script.
        var select = result(PROGRAM.rpc("db-tree", "generate_scripts", Map.of("connection_id", id, "node_ids", List.of(orders),
                "command", "db-browser.tree.select"))).path(0);
        assertTrue(select.path("sql").asText().contains("`/Analytics/Sales/orders`"), select.toString());
        // The overrides carry the dataset's space and project, so the script is run in that
        // context.
        assertEquals(Map.of("space", "Analytics", "project", "Sales"), MAPPER.convertValue(select.path("overrides"), Map.class));

        // A changing script for a dataset is refused, and the error names the dataset.
        var drop = PROGRAM.rpc("db-tree", "generate_scripts", Map.of("connection_id", id, "node_ids", List.of(orders),
                "command", "db-browser.tree.drop"));
        assertTrue(drop.path("error").path("message").asText().contains("orders"), drop.toString());
    }

    @Test
    void theCopiedUrlCarriesTheDriverPropertiesAsItsQuery() throws Exception {
        // include_sensitive_data is true, so the token is written into the URL rather than left
        // out.
        var strings = result(PROGRAM.rpc("connection-info", "get_connection_strings",
                Map.of("connection_form", form(TOKEN, Map.of()), "include_sensitive_data", true))).path("strings");
        // The host comes from the form, and the token and the advanced property are added as query
        // parameters; useEncryption=true appears even though the form never sets it.
        assertEquals("jdbc:arrow-flight-sql://localhost:443/?token=" + TOKEN
                + "&useEncryption=true&disableCertificateVerification=true", strings.path(0).asText(), strings.toString());
    }

    /**
     * Builds the form the RPC calls expect; the chosen entries, such as space, are added after
     * host and token and so can replace them.
     */
    private static Map<String, Object> form(String token, Map<String, Object> chosen) {
        var properties = new HashMap<String, Object>(Map.of("host", "localhost", "token", token));
        properties.putAll(chosen);
        // the stand-in's certificate is made at its start, so no trust store knows it
        return Map.of("name", "foundry", "platform", "Foundry", "connectionProperties", properties,
                "advancedConnectionProperties", Map.of("disableCertificateVerification", "true"));
    }

    private static String createConnection(String name) throws Exception {
        // form returns an immutable Map.of, so it is copied before its name is replaced with the
        // unique one.
        var connection = new HashMap<>(form(TOKEN, Map.of()));
        connection.put("name", name);
        // Returns the stored connection's id as text, ready for the connection_id arguments.
        return result(PROGRAM.rpc("connection-info", "create_connection_info", Map.of("connection_info", connection)))
                .path("id").asText();
    }

}
