/*
 * Assembles the connection-info services with Guice from the program's modules plus a test module,
 * over a new in-memory H2 database migrated by the Liquibase changelog, and drives them the way a
 * client does. Each call is a JSON-RPC 2.0 request written as a string, handled by the
 * JsonRpcServer together with the service registered as "connection-info", and read back as a
 * tree. Every test gets its own database and injector, so nothing it creates reaches another test.
 * The tests that connect need the MySQL-protocol server named by the MYSQL_TEST_* variables to be
 * running.
 */
package com.quabevel.pro.connectioninfo.di;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quabevel.amppersonal.rest.resources.ConnectionInfoExportImportResource;
import com.quabevel.core.database.api.ConnectionProvider;
import com.quabevel.core.database.api.Dbms;
import com.quabevel.core.encryption.api.EncryptionKeyHolder;
import com.quabevel.pro.common.Product;
import com.quabevel.pro.common.appinfo.api.ApplicationInfoService;
import com.quabevel.pro.common.appinfo.api.ProductApplicationInfoService;
import com.quabevel.pro.driver.di.DriverServiceModule;
import com.quabevel.pro.event.api.EventBatchController;
import com.quabevel.pro.event.reactor.di.AsyncEventsModule;
import com.quabevel.pro.fs.core.LocalFileService;
import com.quabevel.pro.fs.di.LocalFileServiceModule;
import com.quabevel.pro.id.api.IdGenerator;
import com.quabevel.pro.id.core.UuidIdGenerator;
import com.quabevel.pro.importexport.api.representation.ExportRequestRepresentation;
import com.quabevel.pro.jdbi.di.JdbiModule;
import com.quabevel.pro.platform.di.PlatformModule;
import com.quabevel.pro.preference.di.PreferenceModule;
import com.quabevel.pro.rpc.AbstractJsonRpcService;
import com.quabevel.pro.rpc.RpcExceptionMappingInterceptor;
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
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;
import com.github.arteam.simplejsonrpc.core.annotation.JsonRpcMethod;
import com.github.arteam.simplejsonrpc.server.JsonRpcServer;
import com.google.inject.AbstractModule;
import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.Key;
import com.google.inject.TypeLiteral;
import com.google.inject.matcher.Matchers;
import com.google.inject.name.Names;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;

import liquibase.Liquibase;
import liquibase.database.DatabaseFactory;
import liquibase.database.jvm.JdbcConnection;
import liquibase.resource.ClassLoaderResourceAccessor;

import org.glassfish.jersey.media.multipart.FormDataContentDisposition;
import org.h2.jdbcx.JdbcDataSource;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Stored database connections through their JSON-RPC service and export/import resource, built from
 * the program's modules on H2 with the changelog run. The MySQL plug-in tests them against the
 * MySQL-protocol server named by the MYSQL_TEST_* environment variables.
 */
class ConnectionInfoJobsTest {
    /**
     * Each setting falls back to its default when the variable is unset.
     */
    private static final String HOST = env("MYSQL_TEST_HOST", "localhost");
    private static final String PORT = env("MYSQL_TEST_PORT", "3306");
    private static final String USER = env("MYSQL_TEST_USER", "quabevel");
    private static final String PASSWORD = env("MYSQL_TEST_PASSWORD", "quabevel");
    private static final String DATABASE = env("MYSQL_TEST_DATABASE", "quabevel_test");
    /**
     * One mapper writes requests, reads responses and is bound in the injector, so both sides
     * share one configuration; JavaTimeModule handles java.time values.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper().registerModule(new JavaTimeModule());

    /**
     * Bound in the injector and used by rpcCall to handle every request.
     */
    private final JsonRpcServer rpcServer = JsonRpcServer.withMapper(MAPPER);
    private JdbcDataSource dataSource;
    private Injector injector;

    @BeforeEach
    void setUp() throws Exception {
        // Set on a global holder before any connection is stored, so the stored properties can be
        // encrypted with a known key.
        EncryptionKeyHolder.setEncryptionKey("connection-info-test-key");
        dataSource = new JdbcDataSource();
        // A random name gives each test its own database; DB_CLOSE_DELAY=-1 keeps it alive after
        // the migration's connection closes, and the other options set H2's compatibility
        // behavior.
        dataSource.setURL("jdbc:h2:mem:" + UUID.randomUUID() + ";DB_CLOSE_DELAY=-1;MODE=PostgreSQL;DATABASE_TO_LOWER=TRUE;DEFAULT_NULL_ORDERING=HIGH");
        try (var connection = dataSource.getConnection()) {
            var database = DatabaseFactory.getInstance().findCorrectDatabaseImplementation(new JdbcConnection(connection));
            // An empty context runs every changeset in the changelog.
            new Liquibase("db/changelog.xml", new ClassLoaderResourceAccessor(), database).update("");
        }
        // The same instance backs the TransactionScope binding and the transaction interceptor, so
        // transactional methods and the scoped Jdbi share one connection.
        var transactions = new TransactionScopedConnectionProvider(dataSource::getConnection);
        // Folder handed to LocalFileService under its FOLDER name.
        var files = Files.createTempDirectory("files");
        injector = Guice.createInjector(new ConnectionInfoModule(), new ProTemplateModule(), new PlatformModule(),
                new DriverServiceModule(), new ProUserApiModule(), new AsyncEventsModule(), new PreferenceModule(),
                new LocalFileServiceModule(), new TrackingModule(new TrackingConfig(Executors.newSingleThreadScheduledExecutor())),
                new AbstractModule() {
                    @Override
                    protected void configure() {
                        bind(Dbms.class).toInstance(Dbms.H2);
                        bind(ObjectMapper.class).toInstance(MAPPER);
                        bind(IdGenerator.class).to(UuidIdGenerator.class);
                        bind(ApplicationInfoService.class).toInstance(new ProductApplicationInfoService(Product.PRO));
                        bind(JsonRpcServer.class).toInstance(rpcServer);
                        // The unqualified provider hands out fresh connections from the data
                        // source; the TransactionScope one below gives the current transaction's.
                        bind(ConnectionProvider.class).toInstance(dataSource::getConnection);
                        bind(ConnectionProvider.class).annotatedWith(TransactionScope.class).toInstance(transactions);
                        bind(Path.class).annotatedWith(Names.named(LocalFileService.FOLDER)).toInstance(files);
                        // Two Jdbi setups, one unqualified and one bound to TransactionScope,
                        // matching the two connection providers.
                        install(new JdbiModule(null, null));
                        install(new JdbiModule(TransactionScope.class));
                        // Wraps every @JsonRpcMethod of the RPC services; the error objects
                        // rpcError reads carry the message several tests compare.
                        bindInterceptor(Matchers.subclassesOf(AbstractJsonRpcService.class),
                                Matchers.annotatedWith(JsonRpcMethod.class), new RpcExceptionMappingInterceptor());
                        // getProvider defers looking up EventBatchController until the injector
                        // exists.
                        bindInterceptor(Matchers.any(), Matchers.annotatedWith(Transactional.class),
                                new TransactionInterceptor(transactions, getProvider(EventBatchController.class)));
                    }
                });
    }

    @Test
    void importedPackageConnectionsAreListedWithTheirPasswordStoredEncrypted() throws Exception {
        // The upload returns an id that preview and import then use to name the package.
        var packageFileId = upload(twoConnectionsPackage());

        var preview = rpc("preview_import", Map.of("package_file_id", packageFileId)).get("changes");
        // The database is new, so both connections in the package are creations.
        assertEquals(List.of("CREATE", "CREATE"), preview.findValuesAsText("changeType"));
        var imported = rpc("import_connection_info", Map.of("package_file_id", packageFileId));
        // The whole result is the failure message, showing what the import reported.
        assertEquals(2, imported.get("created").asInt(), imported.toString());

        var listed = rpc("list_connection_info", Map.of());
        assertEquals(List.of("maria one", "maria two"), listed.findValuesAsText("name"));
        // findValues searches the whole tree, so no listed connection carries a password anywhere.
        assertTrue(listed.findValues("password").isEmpty(), listed.toString());
        try (var connection = dataSource.getConnection();
             var rows = connection.createStatement().executeQuery("SELECT connection_properties FROM database_connection")) {
            while (rows.next()) {
                // ISO_8859_1 decodes any byte to one character; a host in plain text would show up
                // here, so its absence shows the properties are not stored readably.
                assertFalse(new String(rows.getBytes(1), StandardCharsets.ISO_8859_1).contains(HOST));
            }
        }
    }

    @Test
    void exportedPackageImportsBackAsUpdatesThatKeepThePassword() throws Exception {
        // Imported first so c1 and c2 exist to be exported.
        rpc("import_connection_info", Map.of("package_file_id", upload(twoConnectionsPackage())));
        var resource = injector.getInstance(ConnectionInfoExportImportResource.class);
        byte[] exported;
        // The entity is the package content as a stream, closed by the try block.
        try (var content = (InputStream) resource.export(new ExportRequestRepresentation(null)).getEntity()) {
            exported = content.readAllBytes();
        }

        var connections = MAPPER.readTree(exported).get("connections");
        assertEquals(List.of("maria one", "maria two"), connections.findValuesAsText("name"));
        // The export itself holds no password.
        assertTrue(connections.findValues("password").isEmpty(), connections.toString());
        var packageFileId = upload(exported);
        // Same ids as the stored connections, so both would be updates.
        assertEquals(List.of("UPDATE", "UPDATE"),
                rpc("preview_import", Map.of("package_file_id", packageFileId)).get("changes").findValuesAsText("changeType"));
        // connections_to_import narrows the import to c1, so only one is updated.
        var imported = rpc("import_connection_info", Map.of("package_file_id", packageFileId,
                "connections_to_import", Set.of("c1")));
        assertEquals(1, imported.get("updated").asInt(), imported.toString());
        // The package carried no password, yet c1 still connects, so the update kept the stored
        // one.
        assertTrue(rpc("test_connect_by_id", Map.of("connection_id", "c1")).asBoolean());
    }

    @Test
    void storedConnectionIsTestedAgainstTheServerWithItsStoredPassword() throws Exception {
        // The result is the stored connection as the client receives it, including its new id.
        var created = rpc("create_connection_info", Map.of("connection_info", connection("maria", PASSWORD)));
        var id = created.get("id").asText();

        assertTrue(rpc("test_connect_by_id", Map.of("connection_id", id)).asBoolean());
        // The form comes back without the password, as the client got it: the stored one is used.
        assertTrue(created.at("/connectionProperties/password").isMissingNode(), created.toString());
        assertTrue(rpc("test_connect_by_form", Map.of("connection_form", created)).asBoolean());
        var wrong = connection("maria", "not-the-password");
        // With the stored id but a wrong password, the form's password is used and the server
        // rejects it.
        wrong.put("id", id);
        var error = rpcError("test_connect_by_form", Map.of("connection_form", wrong));
        // The server's own rejection text comes back in the error.
        assertTrue(error.toString().contains("Access denied"), error.toString());
        var unknownPlatform = connection("maria", PASSWORD);
        unknownPlatform.put("platform", "NoSuchPlatform");
        // An unknown platform is refused with this exact message.
        assertEquals("Platform 'NoSuchPlatform' is not supported",
                rpcError("test_connect_by_form", Map.of("connection_form", unknownPlatform)).get("message").asText());
    }

    @Test
    void connectionStringsCarryThePasswordOnlyWhenAskedFor() throws Exception {
        // A distinctive password that the connection strings can be searched for.
        var created = rpc("create_connection_info", Map.of("connection_info", connection("maria", "s3cret-pass")));

        var withSecrets = rpc("get_connection_strings",
                Map.of("connection_form", created, "include_sensitive_data", true)).get("strings").toString();
        var withoutSecrets = rpc("get_connection_strings",
                Map.of("connection_form", created, "include_sensitive_data", false)).get("strings").toString();

        assertTrue(withSecrets.contains("password=s3cret-pass"), withSecrets);
        // Without sensitive data the strings still hold the JDBC URL and host, but the password is
        // left out.
        assertTrue(withoutSecrets.contains("jdbc:") && withoutSecrets.contains(HOST), withoutSecrets);
        assertFalse(withoutSecrets.contains("s3cret-pass"), withoutSecrets);
    }

    @Test
    void removedConnectionIsGone() throws Exception {
        var id = rpc("create_connection_info", Map.of("connection_info", connection("maria", PASSWORD))).get("id").asText();

        // Removal answers true and leaves no connection in the list.
        assertTrue(rpc("remove_connection_info", Map.of("id", id)).asBoolean());

        assertEquals(0, rpc("list_connection_info", Map.of()).size());
        // A second removal of the same id is an error, not a silent false.
        assertTrue(rpcError("remove_connection_info", Map.of("id", id)).get("message").asText().contains("is not found"));
    }

    @Test
    void secondConnectionOfTheSameNameIsRefused() throws Exception {
        rpc("create_connection_info", Map.of("connection_info", connection("maria", PASSWORD)));

        // Names must be unique; the second create is refused and nothing is added.
        var error = rpcError("create_connection_info", Map.of("connection_info", connection("maria", PASSWORD)));

        assertTrue(error.get("message").asText().contains("already exists"), error.toString());
        assertEquals(1, rpc("list_connection_info", Map.of()).size());
    }

    @Test
    void fileThatIsNoPackageIsRefused() throws Exception {
        var resource = injector.getInstance(ConnectionInfoExportImportResource.class);

        // Content that is not a package is refused by the resource itself with
        // IllegalArgumentException, and nothing is imported.
        assertThrows(IllegalArgumentException.class, () -> resource.uploadConnectionPackage(
                FormDataContentDisposition.name("file").fileName("notes.txt").build(),
                new ByteArrayInputStream("not a package".getBytes(StandardCharsets.UTF_8))));
        assertEquals(0, rpc("list_connection_info", Map.of()).size());
    }

    private String upload(byte[] content) {
        // Uploads through the resource as a file named connections.json and returns the id the RPC
        // methods take.
        return injector.getInstance(ConnectionInfoExportImportResource.class).uploadConnectionPackage(
                FormDataContentDisposition.name("file").fileName("connections.json").build(),
                new ByteArrayInputStream(content)).getPackageFileId();
    }

    /**
     * A package with version 1 and two connections with fixed ids c1 and c2, so later imports
     * match them by id.
     */
    private static byte[] twoConnectionsPackage() throws Exception {
        var first = connection("maria one", PASSWORD);
        first.put("id", "c1");
        var second = connection("maria two", PASSWORD);
        second.put("id", "c2");
        return MAPPER.writeValueAsBytes(Map.of("version", 1, "connections", List.of(first, second)));
    }

    /**
     * Copied into a HashMap because Map.of is immutable and callers add id or platform.
     */
    private static Map<String, Object> connection(String name, String password) {
        return new HashMap<>(Map.of("name", name, "platform", "MySQL", "connectionProperties",
                Map.of("host", HOST, "port", PORT, "user", USER, "password", password, "database", DATABASE,
                        "ssl_mode", "DISABLED")));
    }

    /**
     * Fails the test unless the response has no error member, then returns its result.
     */
    private JsonNode rpc(String method, Map<String, ?> params) throws Exception {
        var response = rpcCall(method, params);
        assertTrue(response.path("error").isMissingNode(), response.toString());
        return response.get("result");
    }

    /**
     * The reverse of rpc: fails unless an error member is present, and returns it.
     */
    private JsonNode rpcError(String method, Map<String, ?> params) throws Exception {
        var response = rpcCall(method, params);
        assertFalse(response.path("error").isMissingNode(), response.toString());
        return response.get("error");
    }

    private JsonNode rpcCall(String method, Map<String, ?> params) throws Exception {
        // The services are bound as a map by name; "connection-info" is the one under test.
        var service = injector.getInstance(Key.get(new TypeLiteral<Map<String, AbstractJsonRpcService>>() {
        })).get("connection-info");
        // A JSON-RPC 2.0 request with a fixed id of 1, since each call is handled on its own.
        var request = MAPPER.writeValueAsString(Map.of("jsonrpc", "2.0", "id", 1, "method", method, "params", params));
        // handle returns the response as a string, which is parsed for rpc and rpcError.
        return MAPPER.readTree(rpcServer.handle(request, service));
    }

    private static String env(String name, String defaultValue) {
        // System.getenv returns null for an unset variable, which selects the default; a variable
        // set to empty is used as it is.
        return Optional.ofNullable(System.getenv(name)).orElse(defaultValue);
    }
}
