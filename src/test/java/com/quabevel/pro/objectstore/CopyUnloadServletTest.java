/*
 * Runs the copy/unload servlet inside an embedded Jetty server and drives it with multipart POSTs.
 * Its services are wired by Guice against a fresh in-memory H2 database migrated by Liquibase.
 * setUp builds the injector, registers one object store connection and one database connection,
 * and starts the server. The test posts fields built by fields, then reads the unloaded object
 * back through ObjectStoreBrowserService and the copied rows straight from the database over JDBC.
 * tearDown stops the server, closes the object store support and drops the table the test may have
 * created. Each test instance gets its own H2 database, temp folder, connections and table name.
 */
package com.quabevel.pro.objectstore;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quabevel.amppersonal.rest.servlet.LocalCopyUnloadServlet;
import com.quabevel.api.CommandChannel;
import com.quabevel.core.database.api.ConnectionProvider;
import com.quabevel.core.database.api.Dbms;
import com.quabevel.core.encryption.api.EncryptionKeyHolder;
import com.quabevel.pro.activity.di.ProActivityLogModule;
import com.quabevel.pro.cloudproviderauth.api.OAuthConfiguration;
import com.quabevel.pro.cloudproviderauth.api.UserAccountTokenService;
import com.quabevel.pro.common.exceptions.ExceptionReportingService;
import com.quabevel.pro.common.exceptions.LoggingExceptionReportingService;
import com.quabevel.pro.event.api.EventBatchController;
import com.quabevel.pro.event.reactor.di.AsyncEventsModule;
import com.quabevel.pro.externalfs.api.FileSystemType;
import com.quabevel.pro.externalfs.di.ExternalFileSystemModule;
import com.quabevel.pro.fs.core.LocalFileService;
import com.quabevel.pro.fs.di.LocalFileServiceModule;
import com.quabevel.pro.id.api.IdGenerator;
import com.quabevel.pro.id.core.UuidIdGenerator;
import com.quabevel.pro.jdbi.di.JdbiModule;
import com.quabevel.pro.job.di.JobModule;
import com.quabevel.pro.objectstore.connectioninfo.api.ObjectStoreConnectionInfoApplicationService;
import com.quabevel.pro.objectstore.connectioninfo.api.ObjectStoreConnectionInfoRepresentation;
import com.quabevel.pro.objectstore.di.ObjectStoreModule;
import com.quabevel.pro.template.di.ProTemplateModule;
import com.quabevel.pro.tracking.api.TrackingConfig;
import com.quabevel.pro.tracking.di.TrackingModule;
import com.quabevel.pro.tx.TransactionInterceptor;
import com.quabevel.pro.tx.TransactionScope;
import com.quabevel.pro.tx.TransactionScopedConnectionProvider;
import com.quabevel.pro.tx.Transactional;
import com.quabevel.pro.user.di.ProUserApiModule;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.inject.Guice;
import com.google.inject.matcher.Matchers;
import com.google.inject.name.Names;

import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.EnumSet;
import java.util.concurrent.Executors;

import liquibase.Liquibase;
import liquibase.database.DatabaseFactory;
import liquibase.database.jvm.JdbcConnection;
import liquibase.resource.ClassLoaderResourceAccessor;

import org.h2.jdbcx.JdbcDataSource;
import com.quabevel.pro.connectioninfo.api.DatabaseConnectionInfoApplicationService;
import com.quabevel.pro.connectioninfo.api.DatabaseConnectionInfoRepresentation;
import com.quabevel.pro.connectioninfo.di.ConnectionInfoModule;
import com.quabevel.pro.dbbrowser.core.mappers.ConnectionParametersMapper;
import com.quabevel.pro.dbbrowser.core.mappers.ConnectionParametersMapperImpl;
import com.quabevel.pro.driver.di.DriverServiceModule;
import com.quabevel.pro.objectstore.browser.api.ObjectStoreBrowserService;
import com.quabevel.pro.objectstore.browser.api.ObjectStoreObjectDownloadRequestRepresentation;
import com.quabevel.pro.platform.di.PlatformModule;
import com.quabevel.pro.preference.di.PreferenceModule;
import com.quabevel.pro.common.Product;
import com.quabevel.pro.common.appinfo.api.ApplicationInfoService;
import com.quabevel.pro.common.appinfo.api.ProductApplicationInfoService;
import com.google.inject.AbstractModule;
import com.google.inject.Injector;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.sql.DriverManager;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.eclipse.jetty.ee10.servlet.ServletContextHandler;
import org.eclipse.jetty.ee10.servlet.ServletHolder;
import org.eclipse.jetty.server.Server;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * POST /api/copy between the S3 emulator and the MySQL-protocol server named by the MYSQL_TEST_* environment
 * variables: a query unloaded into an object, and that object copied into a new table.
 */
class CopyUnloadServletTest {
    /**
     * Connection settings come from the environment, each falling back to its default when the
     * variable is unset or blank. The same values feed both the stored connection and the direct
     * JDBC checks.
     */
    private static final String HOST = env("MYSQL_TEST_HOST", "localhost");
    private static final String PORT = env("MYSQL_TEST_PORT", "3306");
    private static final String USER = env("MYSQL_TEST_USER", "quabevel");
    private static final String PASSWORD = env("MYSQL_TEST_PASSWORD", "quabevel");
    private static final String DATABASE = env("MYSQL_TEST_DATABASE", "quabevel_test");
    /**
     * Separates the multipart parts. post does not escape values, so no field value may contain
     * this string.
     */
    private static final String BOUNDARY = "copy-unload-boundary";

    /**
     * A UUID without dashes, cut to its first 12 characters, gives a 14-character name. It is
     * unique per test instance, so runs against a shared database do not collide.
     */
    private final String table = "t_" + UUID.randomUUID().toString().replace("-", "").substring(0, 12);
    private ObjectStoreTestSupport support;
    private Injector injector;
    private Server server;
    private String objectStoreId;
    private String connectionId;

    @BeforeEach
    void setUp() throws Exception {
        support = new ObjectStoreTestSupport();
        EncryptionKeyHolder.setEncryptionKey("copy-unload-test-key");
        final var dataSource = new JdbcDataSource();
        // Uses a randomly named in-memory H2 database per test. DB_CLOSE_DELAY=-1 keeps it alive
        // after the migration connection below closes. The other settings select PostgreSQL mode,
        // lower-cased identifiers and nulls ordered as the highest values.
        dataSource.setURL("jdbc:h2:mem:" + UUID.randomUUID() + ";DB_CLOSE_DELAY=-1;MODE=PostgreSQL;DATABASE_TO_LOWER=TRUE;DEFAULT_NULL_ORDERING=HIGH");
        try (var connection = dataSource.getConnection()) {
            final var database = DatabaseFactory.getInstance().findCorrectDatabaseImplementation(new JdbcConnection(connection));
            // Migrates the schema with an empty context string before the injector exists, so
            // every service starts on a migrated schema.
            new Liquibase("db/changelog.xml", new ClassLoaderResourceAccessor(), database).update("");
        }
        // Takes connections from the same data source. It is bound under TransactionScope and
        // shared with the interceptor below.
        final var transactions = new TransactionScopedConnectionProvider(dataSource::getConnection);
        // A temporary folder, bound as the local file service's folder.
        final var files = Files.createTempDirectory("files");
        injector = Guice.createInjector(new AsyncEventsModule(), new ProUserApiModule(), new JobModule(),
                new ProActivityLogModule(), new TrackingModule(new TrackingConfig(Executors.newSingleThreadScheduledExecutor())),
                new LocalFileServiceModule(), new ObjectStoreModule(),
                new ExternalFileSystemModule(EnumSet.of(FileSystemType.S3, FileSystemType.MINIO)),
                new ConnectionInfoModule(), new ProTemplateModule(), new PlatformModule(), new DriverServiceModule(),
                new PreferenceModule(), new AbstractModule() {
                    @Override
                    protected void configure() {
                        bind(Dbms.class).toInstance(Dbms.H2);
                        bind(ObjectMapper.class).toInstance(ObjectStoreTestSupport.MAPPER);
                        bind(IdGenerator.class).to(UuidIdGenerator.class);
                        bind(ApplicationInfoService.class).toInstance(new ProductApplicationInfoService(Product.PRO));
                        bind(ExceptionReportingService.class).to(LoggingExceptionReportingService.class);
                        bind(ConnectionParametersMapper.class).to(ConnectionParametersMapperImpl.class);
                        // There are two ConnectionProvider bindings: the unqualified one hands out
                        // fresh data source connections, and the TransactionScope one goes through
                        // the transaction-scoped provider.
                        bind(ConnectionProvider.class).toInstance(dataSource::getConnection);
                        bind(ConnectionProvider.class).annotatedWith(TransactionScope.class).toInstance(transactions);
                        bind(Path.class).annotatedWith(Names.named(LocalFileService.FOLDER)).toInstance(files);
                        // Installs one Jdbi setup unqualified and one for TransactionScope,
                        // matching the two connection providers.
                        install(new JdbiModule(null, null));
                        install(new JdbiModule(TransactionScope.class));
                        // Wraps every Transactional-annotated method on any bound class.
                        // EventBatchController is reached through a provider because instances
                        // cannot be requested while the module is still being configured.
                        bindInterceptor(Matchers.any(), Matchers.annotatedWith(Transactional.class),
                                new TransactionInterceptor(transactions, getProvider(EventBatchController.class)));
                        // Outside this job: sign-in of other stores and the command channel.
                        bind(String.class).annotatedWith(Names.named("publicUrl")).toInstance("http://localhost");
                        bind(OAuthConfiguration.class).toInstance(new OAuthConfiguration());
                        // Each is bound to a proxy that throws UnsupportedOperationException
                        // naming the method on any call, so a code path that reaches these
                        // services fails at once.
                        bind(UserAccountTokenService.class).toInstance(unused(UserAccountTokenService.class));
                        bind(CommandChannel.class).toInstance(unused(CommandChannel.class));
                    }
                });
        // Builds the object store connection from a plain map converted by the shared mapper. Its
        // endpoint is the support's, and its single bucket is the one the servlet fields and the
        // download use; the returned id feeds both.
        objectStoreId = injector.getInstance(ObjectStoreConnectionInfoApplicationService.class).createConnection(
                ObjectStoreTestSupport.MAPPER.convertValue(Map.of("newId", UUID.randomUUID().toString(), "name", "s3",
                        "platform", "MINIO", "connectionValid", true, "connectionProperties", Map.of(
                                "service_endpoint", support.endpoint, "region", "us-east-1",
                                "buckets", ObjectStoreTestSupport.BUCKET, "access_key_id", "S3RVER",
                                "secret_access_key", "S3RVER")), ObjectStoreConnectionInfoRepresentation.class))
                .getId();
        // ssl_mode DISABLED matches the sslMode in the direct JDBC URL that mariaDb builds.
        connectionId = injector.getInstance(DatabaseConnectionInfoApplicationService.class).createConnection(
                ObjectStoreTestSupport.MAPPER.convertValue(Map.of("name", "maria", "platform", "MySQL",
                        "connectionProperties", Map.of("host", HOST, "port", PORT, "user", USER, "password", PASSWORD,
                                "database", DATABASE, "ssl_mode", "DISABLED")), DatabaseConnectionInfoRepresentation.class))
                .getId();
        // Port 0 lets the server pick a free port; post reads the actual port from
        // server.getURI().
        server = new Server(0);
        final var context = new ServletContextHandler();
        // Takes the servlet from the injector, so its dependencies come from the modules above.
        context.addServlet(new ServletHolder(injector.getInstance(LocalCopyUnloadServlet.class)), "/api/copy");
        server.setHandler(context);
        server.start();
    }

    @AfterEach
    void tearDown() throws Exception {
        // Stops the server before closing the support, then drops the table. IF EXISTS keeps
        // teardown from failing when the test stopped before the copy created the table.
        server.stop();
        support.close();
        try (var connection = mariaDb()) {
            connection.createStatement().execute("DROP TABLE IF EXISTS " + table);
        }
    }

    @Test
    void queryIsUnloadedToAnObjectThatIsCopiedIntoANewTable() throws Exception {
        // The expected CSV below shows how the two rows are written: the aliases become the
        // header, the text with a comma is quoted, 2 is written as 2.0 and NULL as an empty field.
        final var unloaded = post(fields("operation", "unload", "sql", "SELECT 1.5 AS amount, 'a, b' AS label UNION ALL SELECT 2, NULL"));
        assertEquals(200, unloaded.statusCode(), unloaded.body());
        // Reads the object back from the bucket under rows.csv, the name that fields sets by
        // default.
        try (var object = injector.getInstance(ObjectStoreBrowserService.class).open(
                new ObjectStoreObjectDownloadRequestRepresentation(objectStoreId, ObjectStoreTestSupport.BUCKET, "rows.csv", "rows.csv"))) {
            assertEquals("amount,label\n1.5,\"a, b\"\n2.0,\n", new String(object.readAllBytes(), StandardCharsets.UTF_8));
        }

        // header true treats the first CSV line as column names. The schema declares amount as
        // DECIMAL(10,2) and label as TEXT. ABORT is the action for an existing table, which the
        // fresh table name avoids.
        final var copied = post(fields("operation", "copy", "header", "true", "params", ObjectStoreTestSupport.MAPPER.writeValueAsString(
                Map.of("tableName", table, "connectionOverrides", Map.of("database", DATABASE), "isTemporary", false,
                        "existingTableAction", "ABORT", "extraProperties", Map.of(), "schema", List.of(
                                Map.of("name", "amount", "type", Map.of("name", "DECIMAL", "precision", 10, "scale", 2), "nullable", true),
                                Map.of("name", "label", "type", Map.of("name", "TEXT"), "nullable", true))))));
        assertEquals(200, copied.statusCode(), copied.body());
        // Scale 2 turns 1.5 and 2.0 into 1.50 and 2.00. The empty label came back as SQL NULL,
        // which getString returns as null and string concatenation prints as null.
        assertEquals(List.of("1.50|a, b", "2.00|null"), rows());

        final var unknown = post(fields("operation", "move"));
        // An operation the servlet does not know gets 500, and the body names the operation.
        assertEquals(500, unknown.statusCode());
        assertTrue(unknown.body().contains("Unknown operation 'move'"), unknown.body());
    }

    private static <T> T unused(final Class<T> type) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
            throw new UnsupportedOperationException(method.getName());
        }));
    }

    /**
     * Starts from the four fields every request needs, then adds the name/value pairs in order; a
     * pair that uses a default's name replaces it. An odd number of arguments fails with
     * ArrayIndexOutOfBoundsException. For example, fields("operation", "move") yields the four
     * defaults plus operation=move.
     */
    private Map<String, String> fields(final String... namesAndValues) {
        // Map.of fixes no iteration order, so the defaults are copied in an unspecified order;
        // only the added pairs keep theirs.
        final var fields = new LinkedHashMap<String, String>(Map.of("connectionId", connectionId,
                "objectStoreConnectionId", objectStoreId, "rootDirectory", ObjectStoreTestSupport.BUCKET, "name", "rows.csv"));
        for (int i = 0; i < namesAndValues.length; i += 2) {
            fields.put(namesAndValues[i], namesAndValues[i + 1]);
        }
        return fields;
    }

    private HttpResponse<String> post(final Map<String, String> fields) throws Exception {
        final var body = new StringBuilder();
        // Each field becomes one part: the boundary line, a Content-Disposition line with the
        // field name, a blank line and the value, each ended by CRLF.
        fields.forEach((name, value) -> body.append("--%s\r\nContent-Disposition: form-data; name=\"%s\"\r\n\r\n%s\r\n"
                .formatted(BOUNDARY, name, value)));
        // The boundary followed by -- closes the body.
        body.append("--%s--\r\n".formatted(BOUNDARY));
        return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://localhost:" + server.getURI().getPort() + "/api/copy"))
                .header("Content-Type", "multipart/form-data; boundary=" + BOUNDARY)
                .POST(HttpRequest.BodyPublishers.ofString(body.toString())).build(), HttpResponse.BodyHandlers.ofString());
    }

    private List<String> rows() throws Exception {
        final var rows = new ArrayList<String>();
        try (var connection = mariaDb();
             var result = connection.createStatement().executeQuery("SELECT * FROM " + table + " ORDER BY 1")) {
            while (result.next()) {
                rows.add(result.getString(1) + "|" + result.getString(2));
            }
        }
        return rows;
    }

    private static java.sql.Connection mariaDb() throws Exception {
        // Opens a new connection on each call; callers close it with try-with-resources.
        return DriverManager.getConnection("jdbc:mysql://%s:%s/%s?sslMode=DISABLED".formatted(HOST, PORT, DATABASE), USER, PASSWORD);
    }

    private static String env(final String name, final String fallback) {
        final String value = System.getenv(name);
        return value == null || value.isBlank() ? fallback : value;
    }
}
