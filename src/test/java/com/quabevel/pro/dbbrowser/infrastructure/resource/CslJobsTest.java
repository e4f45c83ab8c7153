/*
 * Starts the whole program and exercises its CSL features three ways: lineage and CSL JSON-RPC
 * calls over HTTP, services taken straight from the program's injector, and the MCP endpoint
 * through an MCP client. createProjects builds the catalog content once for the class, and the
 * tests only read it, except for manifest edits and a few projects of their own. Every project and
 * folder name carries the same random suffix, so repeated runs against one catalog do not clash.
 * The helpers project, folder and asset return catalog node ids, which the tests pass on as
 * resource ids. rpc posts a JSON-RPC 2.0 envelope and requires HTTP 200, leaving the result or
 * error member for the caller to inspect.
 */
package com.quabevel.pro.dbbrowser.infrastructure.resource;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quabevel.amppersonal.rest.ProApp;
import com.quabevel.amppersonal.rest.config.ProAppConfiguration;
import com.quabevel.mcp.core.EnglishJsonSchemaValidator;
import com.quabevel.mcp.core.McpServlet;
import com.quabevel.pro.catalog.api.CatalogApplicationService;
import com.quabevel.pro.catalog.api.CatalogFolderApplicationService;
import com.quabevel.pro.catalog.api.CatalogFqnApplicationService;
import com.quabevel.pro.catalog.api.CatalogFqnRequest;
import com.quabevel.pro.catalog.api.commands.FolderCommand;
import com.quabevel.pro.catalog.api.commands.SqlEntityCommand;
import com.quabevel.pro.catalog.api.representations.AssetType;
import com.quabevel.pro.catalog.api.representations.CatalogOperationType;
import com.quabevel.pro.catalog.api.representations.FolderType;
import com.quabevel.pro.catalog.core.model.ProjectManifestService;
import com.quabevel.pro.dbbrowser.core.domain.model.SessionService;
import com.quabevel.pro.dbbrowser.core.service.Messages;
import com.quabevel.pro.dbbrowser.core.service.aginityscript.CatalogDependencyResolver;
import com.quabevel.pro.dbbrowser.core.service.aginityscript.CatalogPackageSystem;
import com.quabevel.pro.dbbrowser.core.service.aginityscript.QuabevelScriptFacade;
import com.quabevel.pro.dbbrowser.core.service.aginityscript.ResourceDescriptor;
import com.quabevel.pro.dbbrowser.core.service.preprocess.ScriptPreprocessResult;
import com.quabevel.pro.user.core.application.ProUserClientService;
import com.quabevel.script.api.QuabevelScriptBlockInspectionService;
import com.quabevel.script.api.QuabevelScriptBlockInspectionService.DbObjectType;
import com.quabevel.script.api.QuabevelScriptBlockInspectionService.DbPublicationTarget;
import com.quabevel.script.api.execution.sql.PlatformPluginPlatformServiceAdapter;
import com.quabevel.script.api.project.ManifestEditor;
import com.quabevel.script.core.lang.runtime.std.StdLibrary;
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
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

/**
 * The CSL runtime jobs of the started program: the "csl" lineage domain over POST /api/rpc/lineage and the CSL
 * service over POST /api/rpc/csl, on projects of the local user's catalog. Project "shop" has a package staging
 * (Orders, published as a table, and its test) and a package marts whose Revenue calls staging's Orders; project
 * "lib" is a path dependency of shop and has a script with a :run_condition.
 */
@ExtendWith(DropwizardExtensionsSupport.class)
class CslJobsTest {
    /**
     * The Dropwizard extension has started the program before the class's BeforeAll method runs,
     * so createProjects can use its injector and port.
     */
    static final DropwizardAppExtension<ProAppConfiguration> APP =
            new DropwizardAppExtension<>(ProApp.class, ResourceHelpers.resourceFilePath("test-config.yml"));
    private static final ObjectMapper MAPPER = new ObjectMapper();
    /**
     * The first eight characters of a random UUID, appended to every project and folder this class
     * creates.
     */
    private static final String UNIQUE = UUID.randomUUID().toString().substring(0, 8);

    private static Injector injector;
    private static CatalogApplicationService catalog;
    private static CatalogFqnApplicationService fqns;
    private static String personal;
    private static String shop;
    private static String lib;
    private static String ordersScript;
    private static String revenueScript;

    @BeforeAll
    static void createProjects() {
        // The services come from the running program's own injector, so anything written here is
        // what the RPC and MCP endpoints then read.
        injector = ((ProApp) APP.getApplication()).getInjector();
        catalog = injector.getInstance(CatalogApplicationService.class);
        fqns = injector.getInstance(CatalogFqnApplicationService.class);
        // The local user's home folder must exist before @Personal can be looked up by FQN on the
        // next line.
        injector.getInstance(CatalogFolderApplicationService.class)
                .initializeUserHomeFolderIfMissing(ProUserClientService.LOCAL_USER_ID, ProUserClientService.LOCAL_USERNAME);
        personal = fqns.getCatalogNodeByFqn(CatalogFqnRequest.fqn("@Personal")).getId();

        // lib's manifest declares the name lib, which differs from its folder name, lib plus the
        // suffix.
        lib = project("lib-" + UNIQUE, "[general]\nname = \"lib\"\n");
        // The run_condition in this meta line is what makes lib need a runtime config, as
        // runtimeConfigIsMandatoryOnlyWhereARunConditionIs checks.
        asset(lib, "conditional.sql", """
                #+meta {:run_condition runtime.platform == "MySQL"}
                #+const
                LIMIT = 1;
                #+src sql Only()
                #+begin
                select 1
                #+end
                """);
        // The path dependency names this run's lib folder, so shop depends on the project just
        // created.
        shop = project("shop-" + UNIQUE, """
                [general]
                name = "shop"
                version = "1.0"

                [dependencies]
                lib = {path = "@Personal/lib-%s"}
                """.formatted(UNIQUE));
        String staging = folder(shop, "staging");
        // Orders is published as the table staging.orders_clean. TestOrders calls Orders inside
        // its own block.
        ordersScript = asset(staging, "orders.sql", """
                #+meta {:publication {:type "table" :name "orders_clean" :schema "staging"}}
                #+src sql Orders()
                #+begin
                select id, amount from raw_orders
                #+end
                #+test TestOrders()
                #+begin
                select count(*) from {{ Orders() }} o where amount < 0
                #+end
                """);
        // Revenue's text is kept in REVENUE because get_code_position has to be sent the same
        // script again.
        revenueScript = asset(folder(shop, "marts"), "revenue.sql", REVENUE);
    }

    /**
     * The import path shop/staging uses the manifest name shop, not the folder name. stg.Orders is
     * the cross-package call that gives the lineage its one calls edge.
     */
    private static final String REVENUE = """
            #+import "shop/staging" as stg
            #+src sql Revenue()
            #+begin
            select sum(amount) from {{ stg.Orders() }} o
            #+end
            """;

    @Test
    void lineageOfAProjectGivesItsBlocksAndTheCallsEdge() throws Exception {
        // result fails the test unless the reply carries a result member.
        JsonNode lineage = result(lineage(shop));

        JsonNode orders = node(lineage, "Orders");
        JsonNode revenue = node(lineage, "Revenue");
        assertEquals("table", orders.path("attributes").path("type").asText(), orders.toString());
        // The publication is reported as schema.name.
        assertEquals("staging.orders_clean", orders.path("attributes").path("publication").asText());
        JsonNode edge = lineage.path("edges").get(0);
        // There is exactly one edge, so TestOrders' use of Orders adds none.
        assertEquals(1, lineage.path("edges").size(), lineage.path("edges").toString());
        assertEquals("calls", edge.path("kind").asText());
        // The edge runs from the called block to its caller, from Orders to Revenue.
        assertEquals(orders.path("id"), edge.path("from"));
        assertEquals(revenue.path("id"), edge.path("to"));
    }

    @Test
    void aCallCycleIsRefused() throws Exception {
        String cycle = project("cycle-" + UNIQUE, "[general]\nname = \"cycle\"\n");
        asset(cycle, "loop.sql", """
                #+src sql A()
                #+begin
                select * from {{ B() }} b
                #+end
                #+src sql B()
                #+begin
                select * from {{ A() }} a
                #+end
                """);

        // A failing seed comes back as a JSON-RPC error in a reply that still has HTTP status 200,
        // which rpc requires.
        JsonNode error = lineage(cycle).path("error");

        assertEquals("SEED_FAILED", error.path("data").path("code").asText(), error.toString());
        // Only the start of the cycle path is fixed, with A first and then B.
        assertTrue(error.path("message").asText().startsWith("Recursion is not allowed: (A -> B"), error.toString());
    }

    @Test
    void anUndefinedReferenceIsReportedWithItsPosition() throws Exception {
        String broken = project("broken-" + UNIQUE, "[general]\nname = \"broken\"\n");
        asset(broken, "q.sql", """
                #+src sql Q()
                #+begin
                select * from {{ Missing() }} m
                #+end
                """);

        JsonNode error = lineage(broken).path("error");

        assertEquals("Undefined reference 'Missing' at @Personal/broken-%s/q.sql:3:18".formatted(UNIQUE),
                error.path("message").asText(), error.toString());
    }

    @Test
    void runtimeConfigIsMandatoryOnlyWhereARunConditionIs() throws Exception {
        // lib holds the script with the run_condition. shop has none of its own, so its answer is
        // false even though it depends on lib.
        assertTrue(result(csl("is_lineage_runtime_config_mandatory", Map.of("resources", List.of(resource(lib))))).asBoolean());
        assertFalse(result(csl("is_lineage_runtime_config_mandatory", Map.of("resources", List.of(resource(shop))))).asBoolean());
    }

    @Test
    void codePositionOfAnImportedBlockIsItsDeclaration() throws Exception {
        // A session needs a stored connection, so a new MySQL connection with a unique name is
        // made first.
        String session = injector.getInstance(SessionService.class).create(connection("csl-" + UUID.randomUUID()), Map.of()).getId();

        // Orders is looked up from inside Revenue's script and resolves through the stg import to
        // the script that declares it.
        JsonNode position = result(csl("get_code_position", Map.of("session_id", session,
                "script", Map.of("type", "script", "scheme", "catalog", "id", revenueScript, "script", REVENUE),
                "fqn", Map.of("full", "Orders", "name", "Orders"))));

        assertEquals(ordersScript, position.path("resourceId").asText(), position.toString());
        assertEquals(1, position.path("position").path("line").asInt());
    }

    @Test
    void testRunOfAScriptRunsItsTestBlocks() throws Exception {
        // The method takes script entity ids and a connection id, and returns the text of a script
        // that runs their test blocks.
        String script = result(csl("generate_test_run", Map.of("entity_ids", List.of(ordersScript),
                "connection_id", connection("csl-" + UUID.randomUUID())))).asText();

        // The generated import uses the project folder name with its suffix, not the manifest name
        // shop that REVENUE's import uses.
        assertEquals("""
                #+import "std/test" as test
                #+import "shop-%s/staging" as p1
                {{ test.Run(tests=[p1.TestOrders]) }}
                """.formatted(UNIQUE), script);
        // the Pro edition's import path, as the language server reads it, resolves in the runtime too
        String session = injector.getInstance(SessionService.class).create(connection("csl-" + UUID.randomUUID()), Map.of()).getId();
        // The generated text is sent as an in-memory script. Finding TestOrders in orders.sql
        // shows that the runtime resolves the folder-name import path.
        JsonNode position = result(csl("get_code_position", Map.of("session_id", session,
                "script", Map.of("type", "script", "scheme", "inmemory", "id", UUID.randomUUID().toString(), "script", script),
                "fqn", Map.of("full", "TestOrders", "name", "TestOrders"))));
        assertEquals(ordersScript, position.path("resourceId").asText(), position.toString());
    }

    @Test
    void publicationOfABlockIsATableTarget() {
        // The package system is assembled by hand on the shop project, using the program's facade,
        // catalog services and dependency resolver, so the inspection reads the stored scripts.
        var packageSystem = new CatalogPackageSystem(new ResourceDescriptor.Project("catalog", shop),
                StdLibrary.create(PlatformPluginPlatformServiceAdapter.create(null, null)),
                injector.getInstance(QuabevelScriptFacade.class), ScriptPreprocessResult::new, ScriptPreprocessResult::new,
                catalog, fqns, injector.getInstance(CatalogDependencyResolver.class));

        var inspection = injector.getInstance(QuabevelScriptBlockInspectionService.class)
                .inspectDbPublicationTarget(packageSystem, "shop-%s/staging".formatted(UNIQUE), "Orders");

        // If the inspection result is not a publication target, this cast fails the test.
        var target = (DbPublicationTarget) inspection;
        assertEquals(DbObjectType.TABLE, target.objectType());
        assertEquals("orders_clean", target.name());
        assertEquals("staging", target.schema());
        assertEquals(ordersScript, target.location().position().resourceId());
    }

    @Test
    void manifestEditorAddsALayerAndItsEnvironment() {
        var manifest = catalog.getProjectManifest(lib);

        var edit = ManifestEditor.configure(manifest.getContent(), new ManifestEditor.LayerSpec("sales", "Sales", "models/sales", "dev"),
                new ManifestEditor.EnvironmentSpec("dev", "Development", "maria"), true, true);
        // The revision id read above is passed back with the edited content.
        catalog.updateProjectManifestContent(manifest.getId(), manifest.getRevisionId(), edit.content(), CatalogOperationType.USER);

        // The manifest is read back through getProject, so the check sees what was stored rather
        // than the editor's own output.
        String stored = catalog.getProject(lib).orElseThrow().manifest();
        assertTrue(edit.changed());
        assertTrue(ManifestEditor.hasLayer(stored, "sales"), stored);
        // readAndValidateManifestContent also confirms that the edited manifest still validates.
        var environments = new ProjectManifestService().readAndValidateManifestContent(stored).environments();
        assertEquals("dev", environments.defaultEnvironment(), stored);
        assertEquals("maria", environments.environments().get("dev").connectionName());
    }

    @Test
    void mcpRunsANamedBlockAndRefusesABlocksOnlyScriptWithoutOne() throws Exception {
        // This is a plain folder under @Personal, not a project.
        String folder = folder(personal, "blocks-" + UNIQUE);
        asset(folder, "answer.sql", """
                #+src sql Answer(n)
                #+begin
                select {{ n }} + 1 as answer
                #+end
                """);
        // The client talks streamable HTTP to the running program's MCP path. initialize must
        // complete before any tool call.
        McpSyncClient client = McpClient.sync(HttpClientStreamableHttpTransport.builder("http://localhost:" + APP.getLocalPort())
                        .endpoint(McpServlet.PATH).build())
                .requestTimeout(Duration.ofSeconds(30)).jsonSchemaValidator(new EnglishJsonSchemaValidator(MAPPER)).build();
        client.initialize();
        try {
            String connection = "blocks-" + UNIQUE;
            // The connection is created under the same name that both tool calls pass.
            connection(connection);
            String path = "@Personal/blocks-%s/answer.sql".formatted(UNIQUE);

            // Only the block Answer runs, with n set to 41, so the query computes 41 + 1.
            var answer = client.callTool(new McpSchema.CallToolRequest("execute_script",
                    Map.of("connection", connection, "path", path, "block", "Answer", "block_args", Map.of("n", 41))));
            // Without block, a script made only of named blocks is refused.
            var whole = client.callTool(new McpSchema.CallToolRequest("execute_script",
                    Map.of("connection", connection, "path", path)));

            // The single row holds 42, the result of 41 + 1.
            assertEquals("[[42]]", MAPPER.valueToTree(answer.structuredContent()).path("result").path("data").toString(),
                    answer.content().toString());
            assertTrue(whole.isError());
            // The refusal comes back as a tool result flagged as an error, and its first content
            // is the Messages text.
            assertEquals(Messages.namedBlocksNeedBlockArgument(), ((McpSchema.TextContent) whole.content().get(0)).text());
        } finally {
            // The client is closed even when an assertion above fails.
            client.closeGracefully();
        }
    }

    private static JsonNode node(JsonNode lineage, String label) {
        // Only nodes of kind block can match, and the first one with the label is returned.
        for (JsonNode node : lineage.path("nodes")) {
            if ("block".equals(node.path("kind").asText()) && label.equals(node.path("label").asText())) {
                return node;
            }
        }
        throw new AssertionError(label + " not in " + lineage);
    }

    private static Map<String, Object> resource(String id) {
        // This describes a catalog script resource for a node id. These tests pass project ids in
        // it.
        return Map.of("type", "script", "scheme", "catalog", "id", id);
    }

    private static JsonNode lineage(String projectId) throws Exception {
        // The lineage seed nests the resources under the csl domain.
        return rpc("lineage", "get_lineage", Map.of("seed", Map.of("csl", Map.of("resources", List.of(resource(projectId))))));
    }

    private static JsonNode csl(String method, Map<String, Object> params) throws Exception {
        return rpc("csl", method, params);
    }

    private static String project(String name, String manifest) {
        // Creating a PROJECT folder creates its project.toml. That file is then found by FQN and
        // overwritten with the given manifest at its current revision.
        String id = catalog.createFolder(new FolderCommand(personal, name, FolderType.PROJECT)).getId();
        String manifestId = fqns.getCatalogNodeByFqn(CatalogFqnRequest.fqn("@Personal/" + name + "/project.toml")).getId();
        catalog.updateProjectManifestContent(manifestId, catalog.getEntityById(manifestId).getRevisionId(), manifest,
                CatalogOperationType.USER);
        return id;
    }

    private static String folder(String parent, String name) {
        return catalog.createFolder(new FolderCommand(parent, name, FolderType.REGULAR)).getId();
    }

    private static String asset(String parent, String name, String content) {
        // The returned id is the script's entity id, which the tests use as a resource id and
        // compare against reported positions.
        return catalog.createAsset(new SqlEntityCommand(parent, name, content, AssetType.CSL, null)).getId();
    }

    /** A connection to the MySQL-protocol server the MYSQL_TEST_* variables name. */
    private static String connection(String name) throws Exception {
        // The defaults point at a local server. ssl_mode DISABLED turns TLS off for the connection
        // to the test server.
        JsonNode created = rpc("connection-info", "create_connection_info", Map.of("connection_info", Map.of(
                "name", name, "platform", "MySQL", "connectionProperties", Map.of(
                        "host", env("MYSQL_TEST_HOST", "127.0.0.1"), "port", env("MYSQL_TEST_PORT", "3306"),
                        "user", env("MYSQL_TEST_USER", "quabevel"), "password", env("MYSQL_TEST_PASSWORD", "quabevel"),
                        "database", env("MYSQL_TEST_DATABASE", "quabevel_test"), "ssl_mode", "DISABLED"))));
        return result(created).path("id").asText();
    }

    private static String env(String name, String fallback) {
        String value = System.getenv(name);
        // A blank value counts as unset, just like a missing one.
        return value == null || value.isBlank() ? fallback : value;
    }

    private static JsonNode result(JsonNode answer) {
        // When there is no result, as in an error reply, the failure message is the whole reply.
        assertTrue(answer.has("result"), answer.toString());
        return answer.path("result");
    }

    private static JsonNode rpc(String service, String method, Map<String, Object> params) throws Exception {
        String body = MAPPER.writeValueAsString(Map.of("jsonrpc", "2.0", "id", 1, "method", method, "params", params));
        HttpResponse<String> response = HttpClient.newHttpClient().send(
                HttpRequest.newBuilder(URI.create("http://localhost:" + APP.getLocalPort() + "/api/rpc/" + service))
                        .header("Content-Type", "application/json")
                        .POST(HttpRequest.BodyPublishers.ofString(body)).build(),
                HttpResponse.BodyHandlers.ofString());
        // JSON-RPC errors also arrive with status 200, so this only checks the transport; callers
        // look for result or error themselves.
        assertEquals(200, response.statusCode(), response.body());
        return MAPPER.readTree(response.body());
    }
}
