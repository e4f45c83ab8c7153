package com.quabevel.pro.dbbrowser.di;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quabevel.amppersonal.rest.resources.RpcResource;
import com.quabevel.core.database.api.ConnectionProvider;
import com.quabevel.core.database.api.Dbms;
import com.quabevel.core.encryption.api.EncryptionKeyHolder;
import com.quabevel.pro.activity.di.ProActivityLogModule;
import com.quabevel.pro.autosave.di.ProCatalogAutosaveModule;
import com.quabevel.pro.catalog.di.CatalogModule;
import com.quabevel.pro.catalog.di.ProCatalogWorkspaceModule;
import com.quabevel.pro.common.Product;
import com.quabevel.pro.common.appinfo.api.ApplicationInfoService;
import com.quabevel.pro.common.appinfo.api.ProductApplicationInfoService;
import com.quabevel.pro.common.exceptions.QuabevelAbortedException;
import com.quabevel.pro.connectioninfo.api.DatabaseConnectionInfoApplicationService;
import com.quabevel.pro.connectioninfo.api.DatabaseConnectionInfoRepresentation;
import com.quabevel.pro.connectioninfo.di.ConnectionInfoModule;
import com.quabevel.pro.dbbrowser.api.DbConnectionFilterApplicationService;
import com.quabevel.pro.dbbrowser.api.DbTreeApplicationService;
import com.quabevel.pro.dbbrowser.api.QueryExecutionApplicationService;
import com.quabevel.pro.dbbrowser.api.QueryExecutionService;
import com.quabevel.pro.dbbrowser.api.enums.ExecutionMode;
import com.quabevel.pro.dbbrowser.api.enums.QueryExecutionCall;
import com.quabevel.pro.dbbrowser.api.enums.RunQueryMode;
import com.quabevel.pro.dbbrowser.api.exceptions.QueryExecutionException;
import com.quabevel.pro.dbbrowser.api.representations.DbTreeNodeRepresentation;
import com.quabevel.pro.dbbrowser.api.representations.FilterEntryDescriptorRepresentation;
import com.quabevel.pro.dbbrowser.api.representations.RangeRepresentation;
import com.quabevel.pro.dbbrowser.api.representations.ScriptResourceRepresentation;
import com.quabevel.pro.dbbrowser.api.representations.result.scripts.PrepareScriptRepresentation;
import com.quabevel.pro.dbbrowser.api.representations.result.scripts.QueryOutputType;
import com.quabevel.pro.dbbrowser.api.representations.result.scripts.QueryParameterRepresentation;
import com.quabevel.pro.dbbrowser.core.domain.model.SessionService;
import com.quabevel.pro.dbbrowser.core.service.RequestTrackingEventParams;
import com.quabevel.pro.driver.di.DriverServiceModule;
import com.quabevel.pro.event.api.EventBatchController;
import com.quabevel.pro.event.reactor.di.AsyncEventsModule;
import com.quabevel.pro.execution.client.pro.di.ProExecutionClientModule;
import com.quabevel.pro.execution.common.api.representations.OutputType;
import com.quabevel.pro.fs.core.LocalFileService;
import com.quabevel.pro.fs.di.LocalFileServiceModule;
import com.quabevel.pro.id.api.IdGenerator;
import com.quabevel.pro.id.core.UuidIdGenerator;
import com.quabevel.pro.jdbi.di.JdbiModule;
import com.quabevel.pro.platform.commonapi.dbtree.DbTreeType;
import com.quabevel.pro.platform.commonapi.query.execution.audit.QueryOrigin;
import com.quabevel.pro.permission.di.PermissionModule;
import com.quabevel.pro.platform.di.PlatformModule;
import com.quabevel.pro.preference.di.PreferenceModule;
import com.quabevel.pro.queryhistory.di.QueryHistoryModule;
import com.quabevel.pro.template.di.ProTemplateModule;
import com.quabevel.pro.tracking.api.TrackingConfig;
import com.quabevel.pro.tracking.di.TrackingModule;
import com.quabevel.pro.tx.TransactionInterceptor;
import com.quabevel.pro.tx.TransactionScope;
import com.quabevel.pro.tx.TransactionScopedConnectionProvider;
import com.quabevel.pro.tx.Transactional;
import com.quabevel.pro.user.di.ProUserApiModule;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.github.arteam.simplejsonrpc.server.JsonRpcServer;
import com.google.inject.AbstractModule;
import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.matcher.Matchers;
import com.google.inject.name.Names;

import io.dropwizard.jackson.Jackson;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import liquibase.Liquibase;
import liquibase.database.DatabaseFactory;
import liquibase.database.jvm.JdbcConnection;
import liquibase.resource.ClassLoaderResourceAccessor;

import org.apache.arrow.memory.RootAllocator;
import org.apache.arrow.vector.ipc.ArrowStreamReader;
import org.h2.jdbcx.JdbcDataSource;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Running SQL of the database browser, built from the program's modules on an in-memory H2 application
 * database with the changelog run; the stored MySQL connection points at the MySQL-protocol server named by
 * the MYSQL_TEST_* environment variables.
 */
class DbExecuteJobsTest {
    private static final String HOST = env("MYSQL_TEST_HOST", "localhost");
    private static final String PORT = env("MYSQL_TEST_PORT", "3306");
    private static final String USER = env("MYSQL_TEST_USER", "quabevel");
    private static final String PASSWORD = env("MYSQL_TEST_PASSWORD", "quabevel");
    private static final String DATABASE = env("MYSQL_TEST_DATABASE", "quabevel_test");
    private static final ObjectMapper MAPPER = Jackson.newObjectMapper();

    private Injector injector;
    private QueryExecutionApplicationService execution;
    private String connectionId;
    private String sessionId;

    @BeforeEach
    void setUp() throws Exception {
        EncryptionKeyHolder.setEncryptionKey("db-execute-test-key");
        final var dataSource = new JdbcDataSource();
        dataSource.setURL("jdbc:h2:mem:" + UUID.randomUUID() + ";DB_CLOSE_DELAY=-1;MODE=PostgreSQL;DATABASE_TO_LOWER=TRUE;DEFAULT_NULL_ORDERING=HIGH");
        try (var connection = dataSource.getConnection()) {
            final var database = DatabaseFactory.getInstance().findCorrectDatabaseImplementation(new JdbcConnection(connection));
            new Liquibase("db/changelog.xml", new ClassLoaderResourceAccessor(), database).update("");
        }
        final var transactions = new TransactionScopedConnectionProvider(dataSource::getConnection);
        final var files = Files.createTempDirectory("files");
        injector = Guice.createInjector(new DbExecuteModule.Local(), new ProExecutionClientModule(),
                new QueryHistoryModule(), new ConnectionInfoModule(), new ProTemplateModule(), CatalogModule.proCache(),
                new ProCatalogWorkspaceModule(), new CatalogModule.ProCatalogProjectHubModule(), new ProCatalogAutosaveModule(),
                new PermissionModule(), new com.quabevel.comment.di.CommentModule(), new ProActivityLogModule(), new PlatformModule(), new DriverServiceModule(), new ProUserApiModule(),
                new AsyncEventsModule(), new PreferenceModule(), new LocalFileServiceModule(),
                new TrackingModule(new TrackingConfig(java.util.concurrent.Executors.newSingleThreadScheduledExecutor())),
                new AbstractModule() {
                    @Override
                    protected void configure() {
                        bind(Dbms.class).toInstance(Dbms.H2);
                        bind(com.quabevel.api.CommandChannel.class).to(com.quabevel.amppersonal.rest.websocket.CommandChannelWsEndpoint.class);
                        bind(ObjectMapper.class).toInstance(MAPPER);
                        bind(IdGenerator.class).to(UuidIdGenerator.class);
                        bind(ApplicationInfoService.class).toInstance(new ProductApplicationInfoService(Product.PRO));
                        bind(JsonRpcServer.class).toInstance(JsonRpcServer.withMapper(MAPPER));
                        bind(ConnectionProvider.class).toInstance(dataSource::getConnection);
                        bind(ConnectionProvider.class).annotatedWith(TransactionScope.class).toInstance(transactions);
                        bind(Path.class).annotatedWith(Names.named(LocalFileService.FOLDER)).toInstance(files);
                        install(new JdbiModule(null, null));
                        install(new JdbiModule(TransactionScope.class));
                        bindInterceptor(Matchers.any(), Matchers.annotatedWith(Transactional.class),
                                new TransactionInterceptor(transactions, getProvider(EventBatchController.class)));
                    }
                });
        execution = injector.getInstance(QueryExecutionApplicationService.class);
        connectionId = injector.getInstance(DatabaseConnectionInfoApplicationService.class)
                .createConnection(MAPPER.convertValue(Map.of("name", "maria", "platform", "MySQL", "connectionProperties",
                        Map.of("host", HOST, "port", PORT, "user", USER, "password", PASSWORD, "database", DATABASE,
                                "ssl_mode", "DISABLED")), DatabaseConnectionInfoRepresentation.class))
                .getId();
        sessionId = injector.getInstance(SessionService.class).create(connectionId, Map.of()).getId();
    }

    @AfterEach
    void closeSession() {
        execution.closeConnection(sessionId);
    }

    @Test
    void twoStatementScriptIsPreparedAndBothResultsAreRead() throws Exception {
        final var script = script("SELECT 1 AS a;\nSELECT 'x' AS b, 2.50 AS c");

        final PrepareScriptRepresentation prepared = execution.prepareScript(
                sessionId, script, RunQueryMode.SCRIPT, 0, null, false, ExecutionMode.BATCHES);
        assertEquals(List.of("SELECT 1 AS a", "SELECT 'x' AS b, 2.50 AS c"),
                prepared.blocks().stream().map(PrepareScriptRepresentation.Block::sql).toList());

        final List<List<Object>> results = run(script, prepared, List.of(), "e1");
        assertEquals(List.of(List.of("a", "1"), List.of("b", "x", "c", "2.50")), results);
    }

    @Test
    void cursorSelectionAndAsIsDecideTheBlocks() {
        final String text = "SELECT 1;\nSELECT 2;\nSELECT 3";
        final var script = script(text);

        assertEquals(List.of("SELECT 2"), sqls(execution.prepareScript(sessionId, script, RunQueryMode.STATEMENT,
                text.indexOf('2'), null, false, ExecutionMode.BATCHES)));
        // A cursor after a statement's ';' still means that statement.
        assertEquals(List.of("SELECT 1"), sqls(execution.prepareScript(sessionId, script, RunQueryMode.STATEMENT,
                text.indexOf(';') + 1, null, false, ExecutionMode.BATCHES)));
        final var selected = execution.prepareScript(sessionId, script, RunQueryMode.SCRIPT, 0,
                new RangeRepresentation(text.indexOf("SELECT 2"), text.length()), false, ExecutionMode.BATCHES);
        assertEquals(List.of("SELECT 2", "SELECT 3"), sqls(selected));
        assertEquals(text.indexOf("SELECT 2"), selected.blocks().get(0).start());
        assertEquals(List.of(text), sqls(execution.prepareScript(sessionId, script, RunQueryMode.SCRIPT, 0, null, false,
                ExecutionMode.AS_IS)));
    }

    @Test
    void parametersTakeTheGivenValueOrTheirDefault() throws Exception {
        final var script = script("SELECT $n + 1 AS m, ${k:7} AS k");
        final var prepared = execution.prepareScript(sessionId, script, RunQueryMode.SCRIPT, 0, null, false,
                ExecutionMode.BATCHES);
        assertEquals(List.of("n", "k"), prepared.parameters().stream().map(QueryParameterRepresentation::name).toList());

        final var results = run(script, prepared, List.of(new QueryParameterRepresentation("n", 41, List.of())), "e1");

        assertEquals(List.of(List.of("m", "42", "k", "7")), results);
    }

    @Test
    void longQueryIsAbortedFromAnotherThread() throws Exception {
        final var script = script("SELECT SLEEP(30)");
        final var prepared = execution.prepareScript(sessionId, script, RunQueryMode.SCRIPT, 0, null, false,
                ExecutionMode.BATCHES);
        final var running = CompletableFuture.runAsync(() -> run(script, prepared, List.of(), "e1"));
        Thread.sleep(1500);

        execution.abortQuery(sessionId);

        final var failure = assertThrows(java.util.concurrent.ExecutionException.class, () -> running.get(10, TimeUnit.SECONDS));
        assertTrue(failure.getCause() instanceof QuabevelAbortedException, failure.toString());
    }

    @Test
    void runIsWrittenToTheQueryHistory() throws Exception {
        final var script = script("SELECT 1;\nSELECT 2");
        run(script, execution.prepareScript(sessionId, script, RunQueryMode.SCRIPT, 0, null, false, ExecutionMode.BATCHES),
                List.of(), "history-run");
        assertThrows(QueryExecutionException.class, () -> run(script("SELEC 3"), null, List.of(), "failing-run"));

        final JsonNode databases = rpc("query-history", "newest_unique_databases", "{}").path("databases");
        assertEquals(connectionId, databases.path(0).path("connectionId").asText(), databases.toString());
        assertEquals(DATABASE, databases.path(0).path("databaseName").asText(), databases.toString());
        assertEquals("1 row(s)", rpc("query-history", "get_execution_log",
                "{\"execution_id\": \"history-run\", \"execution_index\": 1}").path("executionLog").asText());
        assertTrue(rpc("query-history", "get_execution_log",
                "{\"execution_id\": \"failing-run\", \"execution_index\": 0}").path("executionLog").asText()
                .contains("SQL syntax"));
    }

    @Test
    void syntaxErrorStopsTheRunAndGivesItsPositionInTheScript() throws Exception {
        final var script = script("SELECT 1;\nSELECT * FORM t;\nSELECT 3");
        final var results = new ArrayList<QueryOutputType>();

        final var error = assertThrows(QueryExecutionException.class, () -> execution.getBlockExecutor(sessionId, "e1",
                script, List.of(), RunQueryMode.SCRIPT, null, null, List.of(), QueryExecutionCall.RUN,
                (stream, type) -> results.add(type), true).execute());

        assertEquals(script.script().indexOf("FORM t"), error.getErrorPosition(), error.getMessage());
        assertEquals(List.of(QueryOutputType.ARROW), results);
    }

    @Test
    void closingTheConnectionEndsTheSessionState() throws Exception {
        run(script("SET @v = 5"), null, List.of(), "e1");
        assertEquals(List.of(List.of("@v", "5")), run(script("SELECT @v"), null, List.of(), "e2"));

        execution.closeConnection(sessionId);

        assertEquals(List.of(List.of("@v", "null")), run(script("SELECT @v"), null, List.of(), "e3"));
    }

    @Test
    void headlessSqlGivesItsRowsAsJson() throws Exception {
        final var json = new ArrayList<JsonNode>();

        injector.getInstance(QueryExecutionService.class).executeSql("SELECT 1 AS a, 'x' AS b", null, "maria", Map.of(),
                OutputType.EXTERNAL, (stream, type) -> json.add(MAPPER.readTree(stream)),
                new RequestTrackingEventParams(null, "application/json", false, RequestTrackingEventParams.ExecType.SQL,
                        List.of()), "MCP_SQL_EXECUTED_EVENT", QueryOrigin.Purpose.MCP);

        assertEquals(1, json.size());
        assertEquals(List.of("a", "b"), json.get(0).path("result").path("columns").findValuesAsText("name"));
        assertEquals("[[1,\"x\"]]", json.get(0).path("result").path("data").toString());
    }

    @Test
    void onlyTheNewestFilterIsAppliedAndARemovedConnectionLeavesTheFilters() {
        final var filters = injector.getInstance(DbConnectionFilterApplicationService.class);
        final var first = filters.createAndApply("first", List.of(entry(connectionId)));
        final var second = filters.createAndApply("second", List.of(entry(connectionId), entry("other")));

        assertEquals(second.getId(), filters.applied());
        filters.removeConnectionFromFilters(connectionId);

        assertEquals(List.of("second"), filters.allFilters().stream().map(f -> f.getName()).toList());
        assertEquals(List.of("other"), filters.allFilters().get(0).getFilters().stream()
                .map(FilterEntryDescriptorRepresentation::getTitle).toList());
        filters.apply(first.getId());
        assertNull(filters.applied());
    }

    @Test
    void treeListsTheConnectionsDatabasesAndExpandsOne() {
        final var tree = injector.getInstance(DbTreeApplicationService.class);

        final var root = tree.getDbTree(connectionId, DbTreeType.BROWSER, sessionId).getTree();
        assertEquals(List.of("Server", "Databases", "System databases"),
                root.getChildren().stream().map(DbTreeNodeRepresentation::getLabel).toList());
        final var database = root.getChildren().get(1).getChildren().stream()
                .filter(node -> node.getLabel().equals(DATABASE)).findFirst().orElseThrow();

        final var expanded = tree.refreshCatalog(connectionId, DbTreeType.BROWSER, database.getId(), true);
        assertTrue(expanded.getChildren().stream().anyMatch(node -> node.getLabel().equals("Tables")),
                expanded.getChildren().toString());
    }

    private static List<String> sqls(final PrepareScriptRepresentation prepared) {
        return prepared.blocks().stream().map(PrepareScriptRepresentation.Block::sql).toList();
    }

    private static ScriptResourceRepresentation script(final String text) {
        return ScriptResourceRepresentation.inmemory(UUID.randomUUID().toString(), text);
    }

    /** Runs the prepared blocks (all statements without them) and reads each Arrow result as names and values. */
    private List<List<Object>> run(final ScriptResourceRepresentation script, final PrepareScriptRepresentation prepared,
                                   final Collection<QueryParameterRepresentation> parameters, final String executionId) {
        final var results = new ArrayList<List<Object>>();
        final List<String> blockIds = prepared == null ? List.of()
                : prepared.blocks().stream().map(PrepareScriptRepresentation.Block::id).toList();
        execution.getBlockExecutor(sessionId, executionId, script, blockIds, RunQueryMode.SCRIPT, null, null,
                parameters, QueryExecutionCall.RUN, (stream, type) -> results.add(readArrow(stream)), true).execute();
        return results;
    }

    /** Column name and value of the first row, for every column. */
    private static List<Object> readArrow(final InputStream stream) {
        try (var allocator = new RootAllocator(); var reader = new ArrowStreamReader(stream, allocator)) {
            final var row = new ArrayList<Object>();
            final var root = reader.getVectorSchemaRoot();
            final boolean hasRow = reader.loadNextBatch();
            root.getFieldVectors().forEach(vector -> {
                row.add(vector.getName());
                if (hasRow) {
                    row.add(String.valueOf(vector.getObject(0)));
                }
            });
            return row;
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
    }

    private static FilterEntryDescriptorRepresentation entry(final String title) {
        return new FilterEntryDescriptorRepresentation(title, List.of());
    }

    private JsonNode rpc(final String service, final String method, final String params) throws Exception {
        final String request = "{\"jsonrpc\": \"2.0\", \"id\": 1, \"method\": \"" + method + "\", \"params\": " + params + "}";
        return MAPPER.readTree((String) injector.getInstance(RpcResource.class).doProcess(service, request).getEntity())
                .path("result");
    }

    private static String env(final String name, final String fallback) {
        final String value = System.getenv(name);
        return value == null || value.isBlank() ? fallback : value;
    }
}
