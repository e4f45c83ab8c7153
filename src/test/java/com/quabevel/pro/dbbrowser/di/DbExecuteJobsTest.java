/*
 * Builds the database browser's services with Guice from the program's own modules. The
 * application database is a fresh in-memory H2 database migrated by Liquibase, and the services
 * run SQL against a MySQL-protocol server. Before every test, setUp creates the schema, the
 * injector, one stored connection and one session on it; closeSession closes that session
 * afterwards. Scripts go through run, which drives the block executor of
 * QueryExecutionApplicationService and turns each Arrow result stream into a flat list of column
 * names and first-row values. The tests check that session variables last until the connection is
 * closed, that failed runs reach the query history, that headless SQL returns JSON, and how
 * connection filters behave.
 */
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
import com.quabevel.pro.connectioninfo.api.DatabaseConnectionInfoApplicationService;
import com.quabevel.pro.connectioninfo.api.DatabaseConnectionInfoRepresentation;
import com.quabevel.pro.connectioninfo.di.ConnectionInfoModule;
import com.quabevel.pro.dbbrowser.api.DbConnectionFilterApplicationService;
import com.quabevel.pro.dbbrowser.api.QueryExecutionApplicationService;
import com.quabevel.pro.dbbrowser.api.QueryExecutionService;
import com.quabevel.pro.dbbrowser.api.enums.QueryExecutionCall;
import com.quabevel.pro.dbbrowser.api.enums.RunQueryMode;
import com.quabevel.pro.dbbrowser.api.exceptions.QueryExecutionException;
import com.quabevel.pro.dbbrowser.api.representations.FilterEntryDescriptorRepresentation;
import com.quabevel.pro.dbbrowser.api.representations.ScriptResourceRepresentation;
import com.quabevel.pro.dbbrowser.api.representations.result.scripts.PrepareScriptRepresentation;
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
    /**
     * Each setting is read from its environment variable and falls back to a local default when
     * the variable is unset or blank.
     */
    private static final String HOST = env("MYSQL_TEST_HOST", "localhost");
    private static final String PORT = env("MYSQL_TEST_PORT", "3306");
    private static final String USER = env("MYSQL_TEST_USER", "quabevel");
    private static final String PASSWORD = env("MYSQL_TEST_PASSWORD", "quabevel");
    private static final String DATABASE = env("MYSQL_TEST_DATABASE", "quabevel_test");
    /**
     * This is Dropwizard's preconfigured mapper. It is also bound into the injector, so the
     * services and the test read and write JSON the same way.
     */
    private static final ObjectMapper MAPPER = Jackson.newObjectMapper();

    /**
     * These fields are rebuilt in setUp before every test, so no injector, connection or session
     * carries over from one test to the next.
     */
    private Injector injector;
    private QueryExecutionApplicationService execution;
    private String connectionId;
    private String sessionId;

    @BeforeEach
    void setUp() throws Exception {
        // The key is set process-wide before the injector and the stored connection are created,
        // and every test sets the same value.
        EncryptionKeyHolder.setEncryptionKey("db-execute-test-key");
        final var dataSource = new JdbcDataSource();
        // A random database name gives each test its own schema. DB_CLOSE_DELAY=-1 keeps the
        // in-memory database alive after the migration's connection closes; without it the tables
        // would vanish before the services use them.
        dataSource.setURL("jdbc:h2:mem:" + UUID.randomUUID() + ";DB_CLOSE_DELAY=-1;MODE=PostgreSQL;DATABASE_TO_LOWER=TRUE;DEFAULT_NULL_ORDERING=HIGH");
        try (var connection = dataSource.getConnection()) {
            final var database = DatabaseFactory.getInstance().findCorrectDatabaseImplementation(new JdbcConnection(connection));
            // The changelog must run before any service touches the tables.
            new Liquibase("db/changelog.xml", new ClassLoaderResourceAccessor(), database).update("");
        }
        // One instance serves both the TransactionScope-qualified ConnectionProvider binding and
        // the transaction interceptor below.
        final var transactions = new TransactionScopedConnectionProvider(dataSource::getConnection);
        // This temporary folder backs LocalFileService under its FOLDER name. It is not deleted
        // after the test.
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
                        // There are two ConnectionProvider bindings: the plain one opens a new H2
                        // connection on every call, while the TransactionScope one goes through
                        // the transaction-scoped provider.
                        bind(ConnectionProvider.class).toInstance(dataSource::getConnection);
                        bind(ConnectionProvider.class).annotatedWith(TransactionScope.class).toInstance(transactions);
                        bind(Path.class).annotatedWith(Names.named(LocalFileService.FOLDER)).toInstance(files);
                        // JdbiModule is installed once with no qualifier and once with
                        // TransactionScope, next to the two ConnectionProvider bindings.
                        install(new JdbiModule(null, null));
                        install(new JdbiModule(TransactionScope.class));
                        // Every @Transactional method of any injected class runs through the
                        // interceptor. EventBatchController is passed as a provider because,
                        // inside configure, it can only be resolved after the injector exists.
                        bindInterceptor(Matchers.any(), Matchers.annotatedWith(Transactional.class),
                                new TransactionInterceptor(transactions, getProvider(EventBatchController.class)));
                    }
                });
        execution = injector.getInstance(QueryExecutionApplicationService.class);
        // The connection form is converted to the representation type through the same mapper.
        // ssl_mode DISABLED makes the connection to the test server use no TLS.
        connectionId = injector.getInstance(DatabaseConnectionInfoApplicationService.class)
                .createConnection(MAPPER.convertValue(Map.of("name", "maria", "platform", "MySQL", "connectionProperties",
                        Map.of("host", HOST, "port", PORT, "user", USER, "password", PASSWORD, "database", DATABASE,
                                "ssl_mode", "DISABLED")), DatabaseConnectionInfoRepresentation.class))
                .getId();
        // Every run in these tests uses this one session, and closeConnection takes its id.
        sessionId = injector.getInstance(SessionService.class).create(connectionId, Map.of()).getId();
    }

    @AfterEach
    void closeSession() {
        // This runs after every test, including the one that already closes the session part way
        // through.
        execution.closeConnection(sessionId);
    }

    @Test
    void aFailedRunIsWrittenToTheQueryHistoryWithItsError() throws Exception {
        // Over JSON-RPC a failed run gives no execution id, so its log is read here under the id the run was given.
        assertThrows(QueryExecutionException.class, () -> run(script("SELEC 3"), null, List.of(), "failing-run"));

        // execution_index 0 selects the log of the first and only statement. Only the phrase SQL
        // syntax from the server's message is matched.
        assertTrue(rpc("query-history", "get_execution_log",
                "{\"execution_id\": \"failing-run\", \"execution_index\": 0}").path("executionLog").asText()
                .contains("SQL syntax"));
    }

    @Test
    void closingTheConnectionEndsTheSessionState() throws Exception {
        // SET creates a MySQL session variable, so e2 only sees it if it runs on the same server
        // connection as e1.
        run(script("SET @v = 5"), null, List.of(), "e1");
        // readArrow puts each column name before its value. Values pass through String.valueOf, so
        // the 5 comes back as the string 5.
        assertEquals(List.of(List.of("@v", "5")), run(script("SELECT @v"), null, List.of(), "e2"));

        // The session id stays usable after this. The next run gets a new server connection, where
        // @v is unset.
        execution.closeConnection(sessionId);

        // The unset variable's null value becomes the string null through String.valueOf.
        assertEquals(List.of(List.of("@v", "null")), run(script("SELECT @v"), null, List.of(), "e3"));
    }

    @Test
    void headlessSqlGivesItsRowsAsJson() throws Exception {
        final var json = new ArrayList<JsonNode>();

        // The call addresses the connection by its name, maria, not by its id, and uses EXTERNAL
        // output. The callback parses each result stream as JSON, so one statement yields one
        // entry.
        injector.getInstance(QueryExecutionService.class).executeSql("SELECT 1 AS a, 'x' AS b", null, "maria", Map.of(),
                OutputType.EXTERNAL, (stream, type) -> json.add(MAPPER.readTree(stream)),
                new RequestTrackingEventParams(null, "application/json", false, RequestTrackingEventParams.ExecType.SQL,
                        List.of()), "MCP_SQL_EXECUTED_EVENT", QueryOrigin.Purpose.MCP);

        assertEquals(1, json.size());
        // findValuesAsText collects every name field under columns, in column order.
        assertEquals(List.of("a", "b"), json.get(0).path("result").path("columns").findValuesAsText("name"));
        // Each row is an array of values in column order: 1 stays a number and x stays a string.
        assertEquals("[[1,\"x\"]]", json.get(0).path("result").path("data").toString());
    }

    @Test
    void onlyTheNewestFilterIsAppliedAndARemovedConnectionLeavesTheFilters() {
        final var filters = injector.getInstance(DbConnectionFilterApplicationService.class);
        // Each createAndApply call both stores a filter and makes it the applied one.
        final var first = filters.createAndApply("first", List.of(entry(connectionId)));
        final var second = filters.createAndApply("second", List.of(entry(connectionId), entry("other")));

        // The second call replaced the first as the applied filter.
        assertEquals(second.getId(), filters.applied());
        // Removing the connection drops its entries from every filter. The first filter is left
        // with none and disappears; the second keeps its entry for other.
        filters.removeConnectionFromFilters(connectionId);

        assertEquals(List.of("second"), filters.allFilters().stream().map(f -> f.getName()).toList());
        assertEquals(List.of("other"), filters.allFilters().get(0).getFilters().stream()
                .map(FilterEntryDescriptorRepresentation::getTitle).toList());
        // Applying the id of the removed filter leaves nothing applied, and it does not throw.
        filters.apply(first.getId());
        assertNull(filters.applied());
    }

    private static ScriptResourceRepresentation script(final String text) {
        // A random id keeps each in-memory script distinct, even when two scripts have the same
        // text.
        return ScriptResourceRepresentation.inmemory(UUID.randomUUID().toString(), text);
    }

    /** Runs the prepared blocks (all statements without them) and reads each Arrow result as names and values. */
    private List<List<Object>> run(final ScriptResourceRepresentation script, final PrepareScriptRepresentation prepared,
                                   final Collection<QueryParameterRepresentation> parameters, final String executionId) {
        final var results = new ArrayList<List<Object>>();
        final List<String> blockIds = prepared == null ? List.of()
                : prepared.blocks().stream().map(PrepareScriptRepresentation.Block::id).toList();
        // The callback adds one flat list per result stream, so results gets one entry per
        // statement that returns rows. It is returned only after execute returns.
        execution.getBlockExecutor(sessionId, executionId, script, blockIds, RunQueryMode.SCRIPT, null, null,
                parameters, QueryExecutionCall.RUN, (stream, type) -> results.add(readArrow(stream)), true).execute();
        return results;
    }

    /** Column name and value of the first row, for every column. */
    private static List<Object> readArrow(final InputStream stream) {
        // A new allocator is made for each stream and closed together with the reader.
        try (var allocator = new RootAllocator(); var reader = new ArrowStreamReader(stream, allocator)) {
            final var row = new ArrayList<Object>();
            final var root = reader.getVectorSchemaRoot();
            // loadNextBatch returns false when the stream holds no batch. The schema still gives
            // the column names, so only the names are added.
            final boolean hasRow = reader.loadNextBatch();
            root.getFieldVectors().forEach(vector -> {
                row.add(vector.getName());
                if (hasRow) {
                    // Only row 0 of the first batch is read; later rows and batches are ignored.
                    row.add(String.valueOf(vector.getObject(0)));
                }
            });
            return row;
        } catch (java.io.IOException e) {
            // The exception is rethrown unchecked so that readArrow can be called inside the
            // result callback.
            throw new java.io.UncheckedIOException(e);
        }
    }

    private static FilterEntryDescriptorRepresentation entry(final String title) {
        return new FilterEntryDescriptorRepresentation(title, List.of());
    }

    private JsonNode rpc(final String service, final String method, final String params) throws Exception {
        // params is pasted in as raw JSON text, so callers must pass a complete JSON value.
        final String request = "{\"jsonrpc\": \"2.0\", \"id\": 1, \"method\": \"" + method + "\", \"params\": " + params + "}";
        // The call goes straight to the REST resource object, not over HTTP. The entity is the
        // JSON-RPC reply text, and only its result member is returned; that member is missing when
        // the reply is an error.
        return MAPPER.readTree((String) injector.getInstance(RpcResource.class).doProcess(service, request).getEntity())
                .path("result");
    }

    private static String env(final String name, final String fallback) {
        final String value = System.getenv(name);
        // A blank value counts as unset, just like a missing one.
        return value == null || value.isBlank() ? fallback : value;
    }
}
