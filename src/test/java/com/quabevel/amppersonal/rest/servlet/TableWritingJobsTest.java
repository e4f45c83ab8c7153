/*
 * Runs the save-table and CSV-import paths end to end against a real MySQL-protocol database.
 * setUp builds a fresh in-memory H2 repository, runs the Liquibase changelog on it and wires the
 * modules with Guice plus the test's own bindings. It then creates a connection through the
 * connection-info RPC and starts Jetty with the two servlets. Each test starts a session or posts
 * a multipart form, then reads the target table back over JDBC through rows(). The Events
 * subscriber gathers the save events in a queue that tests wait on. Every test instance gets its
 * own random table, which tearDown drops.
 */
package com.quabevel.amppersonal.rest.servlet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quabevel.amppersonal.rest.resources.RpcResource;
import com.quabevel.core.database.api.ConnectionProvider;
import com.quabevel.core.database.api.Dbms;
import com.quabevel.core.encryption.api.EncryptionKeyHolder;
import com.quabevel.pro.activity.di.ProActivityLogModule;
import com.quabevel.pro.common.Product;
import com.quabevel.pro.common.appinfo.api.ApplicationInfoService;
import com.quabevel.pro.common.appinfo.api.ProductApplicationInfoService;
import com.quabevel.pro.common.exceptions.ExceptionReportingService;
import com.quabevel.pro.common.exceptions.LoggingExceptionReportingService;
import com.quabevel.pro.connectioninfo.di.ConnectionInfoModule;
import com.quabevel.pro.driver.di.DriverServiceModule;
import com.quabevel.pro.event.api.EventBatchController;
import com.quabevel.pro.event.api.Subscriber;
import com.quabevel.pro.event.api.SubscriptionType;
import com.quabevel.pro.event.reactor.di.AsyncEventsModule;
import com.quabevel.pro.fs.core.LocalFileService;
import com.quabevel.pro.fs.di.LocalFileServiceModule;
import com.quabevel.pro.id.api.IdGenerator;
import com.quabevel.pro.id.core.UuidIdGenerator;
import com.quabevel.pro.jdbi.di.JdbiModule;
import com.quabevel.pro.job.di.JobModule;
import com.quabevel.pro.platform.di.PlatformModule;
import com.quabevel.pro.preference.di.PreferenceModule;
import com.quabevel.pro.rpc.AbstractJsonRpcService;
import com.quabevel.pro.rpc.RpcExceptionMappingInterceptor;
import com.quabevel.pro.savedataset.core.model.event.SaveDatasetPerformedEvent;
import com.quabevel.pro.savedataset.di.SaveDatasetModule;
import com.quabevel.pro.template.di.ProTemplateModule;
import com.quabevel.pro.tracking.api.TrackingConfig;
import com.quabevel.pro.tracking.di.TrackingModule;
import com.quabevel.pro.tx.TransactionInterceptor;
import com.quabevel.pro.tx.TransactionScope;
import com.quabevel.pro.tx.TransactionScopedConnectionProvider;
import com.quabevel.pro.tx.Transactional;
import com.quabevel.pro.user.core.application.ProUserClientService;
import com.quabevel.pro.user.di.ProUserApiModule;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.github.arteam.simplejsonrpc.core.annotation.JsonRpcMethod;
import com.github.arteam.simplejsonrpc.server.JsonRpcServer;
import com.google.inject.AbstractModule;
import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.matcher.Matchers;
import com.google.inject.name.Names;

import io.dropwizard.jackson.Jackson;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLSyntaxErrorException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import liquibase.Liquibase;
import liquibase.database.DatabaseFactory;
import liquibase.database.jvm.JdbcConnection;
import liquibase.resource.ClassLoaderResourceAccessor;

import org.eclipse.jetty.ee10.servlet.ServletContextHandler;
import org.eclipse.jetty.ee10.servlet.ServletHolder;
import org.eclipse.jetty.server.Server;
import org.h2.jdbcx.JdbcDataSource;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Saving a result as a table (save-dataset RPC, then /api/save-table) and importing CSV through
 * /api/data-insert, built from the program's modules on H2 with the changelog run, the servlets on
 * Jetty. The tables are written to the MySQL-protocol server named by the MYSQL_TEST_* variables.
 */
class TableWritingJobsTest {
    /**
     * Each setting comes from its environment variable and falls back to the given default only
     * when the variable is unset.
     */
    private static final String HOST = env("MYSQL_TEST_HOST", "localhost");
    private static final String PORT = env("MYSQL_TEST_PORT", "3306");
    private static final String USER = env("MYSQL_TEST_USER", "quabevel");
    private static final String PASSWORD = env("MYSQL_TEST_PASSWORD", "quabevel");
    private static final String DATABASE = env("MYSQL_TEST_DATABASE", "quabevel_test");
    private static final ObjectMapper MAPPER = Jackson.newObjectMapper();
    /**
     * The body is built by plain concatenation, so this boundary must not occur in any field value
     * or in the file content.
     */
    private static final String BOUNDARY = "table-writing-boundary";

    /**
     * The name is "t_" plus the first 12 hex digits of a random UUID. JUnit makes a new instance
     * for each test method, so each test writes to its own table.
     */
    private final String table = "t_" + UUID.randomUUID().toString().replace("-", "").substring(0, 12);
    private Injector injector;
    private Server server;
    private String connectionId;

    /**
     * Bound as an eager singleton in setUp, so it exists before any job runs. Tests take events
     * with poll and a timeout, because an event may be delivered after the HTTP response.
     */
    static class Events {
        final BlockingQueue<SaveDatasetPerformedEvent> saved = new LinkedBlockingQueue<>();

        @Subscriber(type = SubscriptionType.BROADCAST, name = "TableWritingJobsTest#saved")
        private void onSaved(SaveDatasetPerformedEvent event) {
            saved.add(event);
        }
    }

    @BeforeEach
    void setUp() throws Exception {
        // Set before the injector and the connection info are created.
        EncryptionKeyHolder.setEncryptionKey("table-writing-test-key");
        var dataSource = new JdbcDataSource();
        // A random name keeps each run's repository separate. DB_CLOSE_DELAY=-1 keeps the
        // in-memory database alive after the Liquibase connection below closes; without it, H2
        // would discard the schema along with that connection.
        dataSource.setURL("jdbc:h2:mem:" + UUID.randomUUID() + ";DB_CLOSE_DELAY=-1;MODE=PostgreSQL;DATABASE_TO_LOWER=TRUE;DEFAULT_NULL_ORDERING=HIGH");
        try (var connection = dataSource.getConnection()) {
            var database = DatabaseFactory.getInstance().findCorrectDatabaseImplementation(new JdbcConnection(connection));
            // Runs before the injector is built, so the repository tables exist before any module
            // uses them.
            new Liquibase("db/changelog.xml", new ClassLoaderResourceAccessor(), database).update("");
        }
        // This one instance serves both the TransactionScope binding and the
        // TransactionInterceptor, so @Transactional methods and transaction-scoped Jdbi share its
        // connection.
        var transactions = new TransactionScopedConnectionProvider(dataSource::getConnection);
        var files = Files.createTempDirectory("files");
        injector = Guice.createInjector(new SaveDatasetModule(), new JobModule(), new ProActivityLogModule(),
                new ConnectionInfoModule(), new ProTemplateModule(), new PlatformModule(), new DriverServiceModule(),
                new ProUserApiModule(), new AsyncEventsModule(), new PreferenceModule(), new LocalFileServiceModule(),
                new TrackingModule(new TrackingConfig(Executors.newSingleThreadScheduledExecutor())),
                new AbstractModule() {
                    @Override
                    protected void configure() {
                        bind(Dbms.class).toInstance(Dbms.H2);
                        bind(ObjectMapper.class).toInstance(MAPPER);
                        bind(IdGenerator.class).to(UuidIdGenerator.class);
                        bind(ApplicationInfoService.class).toInstance(new ProductApplicationInfoService(Product.PRO));
                        bind(ExceptionReportingService.class).to(LoggingExceptionReportingService.class);
                        bind(JsonRpcServer.class).toInstance(JsonRpcServer.withMapper(MAPPER));
                        bind(ConnectionProvider.class).toInstance(dataSource::getConnection);
                        bind(ConnectionProvider.class).annotatedWith(TransactionScope.class).toInstance(transactions);
                        bind(Path.class).annotatedWith(Names.named(LocalFileService.FOLDER)).toInstance(files);
                        // Jdbi is installed twice, once with null arguments and once under
                        // TransactionScope, alongside the two ConnectionProvider bindings above.
                        install(new JdbiModule(null, null));
                        install(new JdbiModule(TransactionScope.class));
                        bindInterceptor(Matchers.subclassesOf(AbstractJsonRpcService.class),
                                Matchers.annotatedWith(JsonRpcMethod.class), new RpcExceptionMappingInterceptor());
                        // getProvider defers the lookup of EventBatchController until the
                        // interceptor runs, since the injector does not exist yet while configure
                        // executes.
                        bindInterceptor(Matchers.any(), Matchers.annotatedWith(Transactional.class),
                                new TransactionInterceptor(transactions, getProvider(EventBatchController.class)));
                        bind(Events.class).asEagerSingleton();
                    }
                });
        // If the RPC answers with an error, the path lands on a missing node and asText yields "",
        // so later calls would fail on an empty connection id.
        connectionId = rpc("connection-info", "create_connection_info", Map.of("connection_info", Map.of(
                "name", "maria", "platform", "MySQL", "connectionProperties", Map.of("host", HOST, "port", PORT,
                        "user", USER, "password", PASSWORD, "database", DATABASE, "ssl_mode", "DISABLED"))))
                .path("result").path("id").asText();

        // Port 0 lets Jetty pick a free port, which post() reads back from server.getURI().
        server = new Server(0);
        var context = new ServletContextHandler();
        // The servlets come from the injector so that their dependencies are injected; their paths
        // match the "/api/" + servlet URL that post() builds.
        context.addServlet(new ServletHolder(injector.getInstance(LocalSaveTableServlet.class)), "/api/save-table");
        context.addServlet(new ServletHolder(injector.getInstance(LocalDataInsertServlet.class)), "/api/data-insert");
        server.setHandler(context);
        server.start();
    }

    @AfterEach
    void tearDown() throws Exception {
        // The server stops first; IF EXISTS is needed because some tests never create the table.
        server.stop();
        try (var connection = mariaDb()) {
            connection.createStatement().execute("DROP TABLE IF EXISTS " + table);
        }
    }

    @Test
    void resultIsSavedAsNewTableInTwoChunks() throws Exception {
        var longString = rpc("save-dataset", "get_default_data_type", Map.of("platform", "MySQL", "column_count", 2));
        assertEquals("TEXT", longString.path("result").path("name").asText(), longString.toString());

        // ABORT means the table must not exist beforehand; here the session creates it.
        var sessionId = startCreate("ABORT");
        var first = post("save-table", fields("sessionId", sessionId, "isLast", "false"), "[[1, \"first\"], [2, null]]");
        assertEquals(200, first.statusCode(), first.body());
        // The Java text \\\\ is two backslashes in the JSON, which decodes to one backslash, so
        // the stored label is "it's \ third" and tests the single quote and the backslash
        // together.
        var last = post("save-table", fields("sessionId", sessionId, "isLast", "true"), "[[3.50, \"it's \\\\ third\"]]");
        assertEquals(200, last.statusCode(), last.body());

        // DECIMAL(10,2) makes 1 read back as "1.00"; a SQL NULL read with getString is null, which
        // concatenation turns into "null".
        assertEquals(List.of("1.00|first", "2.00|null", "3.50|it's \\ third"), rows());
        // poll returns null after 5 seconds without an event, which fails the equality check.
        assertEquals(new SaveDatasetPerformedEvent(ProUserClientService.LOCAL_USER_ID, connectionId, table, true),
                injector.getInstance(Events.class).saved.poll(5, TimeUnit.SECONDS));
    }

    @Test
    void sessionThatFailsEndsWithItsErrorAndAFailedEvent() throws Exception {
        try (var connection = mariaDb()) {
            // Creating the table first makes the ABORT session fail on its first chunk, not at
            // start_create.
            connection.createStatement().execute("CREATE TABLE " + table + " (amount DECIMAL(10,2), label TEXT)");
        }
        var sessionId = startCreate("ABORT");

        var refused = post("save-table", fields("sessionId", sessionId, "isLast", "true"), "[[1, \"x\"]]");
        assertEquals(500, refused.statusCode());
        assertTrue(refused.body().contains("already exists"), refused.body());
        // A session that failed is removed, so a second chunk for the same id is answered with "is
        // not found".
        var gone = post("save-table", fields("sessionId", sessionId, "isLast", "true"), "[]");
        assertTrue(gone.body().contains("is not found"), gone.body());
        var events = injector.getInstance(Events.class).saved;
        assertFalse(events.poll(5, TimeUnit.SECONDS).isSuccess());

        // APPEND accepts the existing table, but the chunk is a JSON object instead of an array of
        // rows. It is rejected with a failed event and leaves the table empty.
        var appending = startCreate("APPEND");
        var badChunk = post("save-table", fields("sessionId", appending, "isLast", "true"), "{\"not\": \"rows\"}");
        assertEquals(500, badChunk.statusCode(), badChunk.body());
        assertFalse(events.poll(5, TimeUnit.SECONDS).isSuccess());
        assertEquals(List.of(), rows());
    }

    @Test
    void csvIsImportedIntoNewTableThenAppended() throws Exception {
        // With header=true, the first line names the columns. The quoted field keeps its comma,
        // and the empty label after "2," reads back as NULL.
        var first = post("data-insert", fields("connectionId", connectionId, "params", importParams("ABORT"), "header", "true"),
                "amount,label\n1.25,\"a, quoted\"\n2,\n");
        assertEquals(200, first.statusCode(), first.body());
        // No header field is sent here, so the single line is data. The quoted empty field "" is
        // stored as an empty string, not NULL, which gives "3.00|".
        var appended = post("data-insert", fields("connectionId", connectionId, "params", importParams("APPEND"), "delimiter", ";"),
                "3;\"\"\n");
        assertEquals(200, appended.statusCode(), appended.body());

        assertEquals(List.of("1.25|a, quoted", "2.00|null", "3.00|"), rows());

        // The table now exists, so a second ABORT import is refused with "already exists".
        var again = post("data-insert", fields("connectionId", connectionId, "params", importParams("ABORT")), "4,x\n");
        assertEquals(500, again.statusCode());
        assertTrue(again.body().contains("already exists"), again.body());
    }

    @Test
    void csvIsAppendedByColumnNameToATableWithItsOwnColumnOrder() throws Exception {
        try (var connection = mariaDb()) {
            // The table puts label first and adds a note column. rows() therefore reads
            // label|amount, and the expected "x|7.50" shows the CSV values were matched to the
            // columns by name, not by position.
            connection.createStatement().execute("CREATE TABLE " + table + " (label TEXT, amount DECIMAL(10,2), note TEXT)");
        }

        var appended = post("data-insert", fields("connectionId", connectionId, "params", importParams("APPEND")), "7.5,x\n");

        assertEquals(200, appended.statusCode(), appended.body());
        assertEquals(List.of("x|7.50"), rows());
    }

    /**
     * The returned sessionId keys every later save-table chunk of this session.
     */
    private String startCreate(String existingTableAction) throws Exception {
        var started = rpc("save-dataset", "start_create", Map.of("create_table_parameters", Map.of(
                "connectionId", connectionId, "tableName", table, "connectionOverrides", Map.of("database", DATABASE),
                "columns", columns(), "existingTableAction", existingTableAction)));
        return started.path("result").path("sessionId").asText();
    }

    /**
     * The parameters travel as one JSON string in the "params" form field; "schema" uses the same
     * two columns as the save sessions.
     */
    private String importParams(String existingTableAction) throws Exception {
        return MAPPER.writeValueAsString(Map.of("tableName", table, "connectionOverrides", Map.of("database", DATABASE),
                "schema", columns(), "isTemporary", false, "existingTableAction", existingTableAction,
                "extraProperties", Map.of()));
    }

    /**
     * The column order, amount then label, is the order of the cells in each chunk row and of the
     * fields in each CSV line.
     */
    private static List<Map<String, Object>> columns() {
        return List.of(Map.of("name", "amount", "type", Map.of("name", "DECIMAL", "precision", 10, "scale", 2), "nullable", true),
                Map.of("name", "label", "type", Map.of("name", "TEXT"), "nullable", true));
    }

    /**
     * Each row becomes "first|second", ordered by the first column. A SQLSyntaxErrorException is
     * taken to mean the table is missing, which gives an empty list.
     */
    private List<String> rows() throws Exception {
        var rows = new ArrayList<String>();
        try (var connection = mariaDb();
             var result = connection.createStatement().executeQuery("SELECT * FROM " + table + " ORDER BY 1")) {
            while (result.next()) {
                rows.add(result.getString(1) + "|" + result.getString(2));
            }
        } catch (SQLSyntaxErrorException noTable) {
            return List.of();
        }
        return rows;
    }

    private static Connection mariaDb() throws Exception {
        // sslMode=DISABLED matches the ssl_mode given in the connection info.
        return DriverManager.getConnection("jdbc:mysql://%s:%s/%s?sslMode=DISABLED".formatted(HOST, PORT, DATABASE), USER, PASSWORD);
    }

    /** Form fields in the order given: the servlets read only the fields sent before the file. */
    private static Map<String, String> fields(String... namesAndValues) {
        var fields = new LinkedHashMap<String, String>();
        // Arguments are read as name/value pairs; an odd count makes namesAndValues[i + 1] throw
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < namesAndValues.length; i += 2) {
            fields.put(namesAndValues[i], namesAndValues[i + 1]);
        }
        return fields;
    }

    private HttpResponse<String> post(String servlet, Map<String, String> fields, String file) throws Exception {
        var body = new StringBuilder();
        // Each field becomes one part, in map order, and the file part named "file" comes last,
        // followed by the closing "--boundary--". Multipart needs the CRLF separators exactly as
        // written.
        fields.forEach((name, value) -> body.append("--%s\r\nContent-Disposition: form-data; name=\"%s\"\r\n\r\n%s\r\n"
                .formatted(BOUNDARY, name, value)));
        body.append("--%s\r\nContent-Disposition: form-data; name=\"file\"; filename=\"rows\"\r\n\r\n%s\r\n--%s--\r\n"
                .formatted(BOUNDARY, file, BOUNDARY));
        // Builds the URL from the port that Jetty picked and reads the response body as a String
        // for the assertion messages.
        return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://localhost:" + server.getURI().getPort() + "/api/" + servlet))
                .header("Content-Type", "multipart/form-data; boundary=" + BOUNDARY)
                .POST(HttpRequest.BodyPublishers.ofString(body.toString())).build(), HttpResponse.BodyHandlers.ofString());
    }

    private JsonNode rpc(String service, String method, Map<String, ?> params) throws Exception {
        var request = MAPPER.writeValueAsString(Map.of("jsonrpc", "2.0", "id", 1, "method", method, "params", params));
        // Calls the RPC resource in process rather than over HTTP, with a JSON-RPC 2.0 envelope
        // whose id is always 1; the entity is expected to be the JSON response text.
        return MAPPER.readTree((String) injector.getInstance(RpcResource.class).doProcess(service, request).getEntity());
    }

    private static String env(String name, String defaultValue) {
        return Optional.ofNullable(System.getenv(name)).orElse(defaultValue);
    }
}
