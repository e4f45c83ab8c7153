/*
 * Drives the driver module the way a client would: each test builds a fresh Guice injector over a
 * new in-memory H2 database migrated by Liquibase, sends JSON-RPC requests through RpcResource and
 * reads the JSON replies with the shared Jackson mapper. The first test takes an uploaded jar
 * through create, duplicate check, listing, loading, update and delete. It checks that the
 * cache-removal handler fires only on a real change and that the stored file goes away. The second
 * test lists, refuses, downloads and loads a provided driver. setUp must run first, because rpc
 * and downloadState read the injector it assigns.
 */
package com.quabevel.pro.driver.di;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quabevel.amppersonal.rest.resources.DriverResource;
import com.quabevel.amppersonal.rest.resources.RpcResource;
import com.quabevel.core.database.api.ConnectionProvider;
import com.quabevel.core.database.api.Dbms;
import com.quabevel.pro.driver.api.DriverFileRepresentation;
import com.quabevel.pro.event.reactor.di.AsyncEventsModule;
import com.quabevel.pro.fs.api.FileService;
import com.quabevel.pro.fs.core.LocalFileService;
import com.quabevel.pro.fs.di.LocalFileServiceModule;
import com.quabevel.pro.id.api.IdGenerator;
import com.quabevel.pro.id.core.UuidIdGenerator;
import com.quabevel.pro.jdbi.di.JdbiModule;
import com.quabevel.pro.platform.commonapi.connection.driver.DriverRemovalFromCacheHandler;
import com.quabevel.pro.platform.commonapi.connection.driver.PlatformDriverManager;
import com.quabevel.pro.user.di.ProUserApiModule;
import com.quabevel.pro.validation.ValidationException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.github.arteam.simplejsonrpc.server.JsonRpcServer;
import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.multibindings.Multibinder;
import com.google.inject.name.Names;

import io.dropwizard.jackson.Jackson;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Driver;
import java.util.List;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import liquibase.Liquibase;
import liquibase.database.DatabaseFactory;
import liquibase.database.jvm.JdbcConnection;
import liquibase.resource.ClassLoaderResourceAccessor;

import org.h2.jdbcx.JdbcDataSource;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The driver jobs through the driver module's own wiring, on an in-memory H2 application database. */
class DriverJobsTest {

    /**
     * One mapper backs both the JSON-RPC server bound in setUp and the parsing in rpc, so requests
     * and replies share one Jackson configuration.
     */
    private static final ObjectMapper MAPPER = Jackson.newObjectMapper();

    /**
     * JUnit makes a new directory for each test; setUp binds it as the LocalFileService folder, so
     * uploaded and downloaded files land here and are removed with it.
     */
    @TempDir
    Path fileStore;

    /**
     * Filled by the cache-removal handler bound in setUp and read by the update assertions; a
     * copy-on-write list keeps additions visible whichever thread makes them.
     */
    private final List<String> removedFromCache = new CopyOnWriteArrayList<>();
    private Injector injector;

    /**
     * The database is created and migrated before the injector exists, so every module that opens
     * a connection already finds the schema.
     */
    @BeforeEach
    void setUp() throws Exception {
        final var dataSource = new JdbcDataSource();
        // The random UUID gives each test its own database; DB_CLOSE_DELAY=-1 keeps it alive after
        // the migration connection below is closed, so later connections still see the migrated
        // tables.
        dataSource.setURL("jdbc:h2:mem:" + UUID.randomUUID() + ";MODE=PostgreSQL;DB_CLOSE_DELAY=-1");
        try (var connection = dataSource.getConnection()) {
            final var database = DatabaseFactory.getInstance().findCorrectDatabaseImplementation(new JdbcConnection(connection));
            // Applies the classpath changelog db/changelog.xml to the new database before any
            // repository touches it.
            new Liquibase("db/changelog.xml", new ClassLoaderResourceAccessor(), database).update("");
        }
        // Wires the driver module together with what it needs: JDBI on the connection provider,
        // UUID ids, the JSON-RPC server, local files on the temporary folder, async events and the
        // user API.
        injector = Guice.createInjector(b -> {
            b.bind(Dbms.class).toInstance(Dbms.H2);
            b.bind(ObjectMapper.class).toInstance(MAPPER);
            // A method reference to the data source, so every connection the modules open reaches
            // the same migrated in-memory database.
            b.bind(ConnectionProvider.class).toInstance(dataSource::getConnection);
            b.install(new JdbiModule(null, null));
            b.bind(IdGenerator.class).to(UuidIdGenerator.class);
            b.bind(JsonRpcServer.class).toInstance(JsonRpcServer.withMapper(MAPPER));
            b.bind(Path.class).annotatedWith(Names.named(LocalFileService.FOLDER)).toInstance(fileStore);
            b.install(new LocalFileServiceModule());
            b.install(new AsyncEventsModule());
            b.install(new ProUserApiModule());
            b.install(new DriverServiceModule());
            // Adds a single handler to the DriverRemovalFromCacheHandler set; it appends each
            // value it is called with to removedFromCache.
            Multibinder.newSetBinder(b, DriverRemovalFromCacheHandler.class).addBinding().toInstance(removedFromCache::add);
        });
    }

    @Test
    void uploadedDriverIsListedLoadedUpdatedAndDeleted() throws Exception {
        // The list starts empty, so the counts checked later refer only to the driver made here.
        assertEquals(0, rpc("list_drivers", "{}").path("result").size());

        // The H2 jar stands for a user's driver jar: its driver must come from the uploaded copy.
        final Path h2Jar = Path.of(org.h2.Driver.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        // The jar's stream is closed by the try block once uploadDriver returns.
        final DriverFileRepresentation upload;
        try (InputStream in = Files.newInputStream(h2Jar)) {
            upload = injector.getInstance(DriverResource.class).uploadDriver("h2.jar", in);
        }
        // The upload reply lists the driver classes found in the jar; org.h2.Driver must be among
        // them, since the create command below names it.
        assertTrue(upload.classes().classNames().contains("org.h2.Driver"), upload.toString());

        // CUSTOM mode ties the uploaded file id, filled into %s, to the class it provides; the
        // platform MySQL is what list_drivers_by_platform filters on later.
        final String command = """
            {"name": "H2 own", "platform": "MySQL", "filesMode": "CUSTOM", "className": "org.h2.Driver",
             "fileIdsAndClasses": [{"id": "%s", "classes": {"classNames": ["org.h2.Driver"]}}]}""".formatted(upload.id());
        final JsonNode created = rpc("create_driver", "{\"driver\": " + command + "}").path("result");
        final String driverId = created.path("id").asText();
        // The created driver reports its file under the name given at upload, "h2.jar".
        assertEquals("h2.jar", created.path("customFiles").path(0).path("fileName").asText(), created.toString());

        // Sending the identical command again must come back as a JSON-RPC error and must not make
        // a second driver.
        final JsonNode duplicate = rpc("create_driver", "{\"driver\": " + command + "}");
        assertTrue(duplicate.path("error").path("message").asText().contains("already exists"), duplicate.toString());

        final JsonNode listed = rpc("list_drivers_by_platform", "{\"platform\": \"MySQL\"}").path("result");
        assertEquals(1, listed.size());
        assertEquals(driverId, listed.path(0).path("id").asText());

        // Loads the driver by id through the same manager other code uses.
        final Driver driver = injector.getInstance(PlatformDriverManager.class).getExistingDriverById(driverId);
        // The loaded class is a different Class object from the test's org.h2.Driver, so it came
        // from another class loader reading the uploaded copy.
        assertNotSame(org.h2.Driver.class, driver.getClass());
        // Opens a separate in-memory database to prove the loaded driver actually connects.
        try (var connection = driver.connect("jdbc:h2:mem:own", new Properties())) {
            assertTrue(connection.isValid(1));
        }

        // Saving the same driver keeps the cached one; a change drops it and tells the handlers.
        final String keepFile = command.replaceFirst("\"fileIdsAndClasses\".*]}",
            "\"customDriverFileIds\": [\"" + created.path("customFiles").path(0).path("id").asText() + "\"]}");
        // keepFile swaps fileIdsAndClasses for customDriverFileIds holding the stored file's id,
        // so this first update saves the driver unchanged and no handler runs.
        rpc("update_driver", "{\"id\": \"" + driverId + "\", \"driver\": " + keepFile + "}");
        assertEquals(List.of(), removedFromCache);
        // Only the name changes, yet that counts as a change: the handler is called exactly once,
        // with the driver id.
        rpc("update_driver", "{\"id\": \"" + driverId + "\", \"driver\": " + keepFile.replace("H2 own", "H2 renamed") + "}");
        assertEquals(List.of(driverId), removedFromCache);

        // Deleting the driver must also empty the list and, in time, remove its stored file.
        rpc("delete_driver", "{\"id\": \"" + driverId + "\"}");
        assertEquals(0, rpc("list_drivers", "{}").path("result").size());
        final FileService files = injector.getInstance(FileService.class);
        // The file may disappear only after the RPC returns, so this polls up to 100 times at 50
        // ms, about five seconds, before the final assertion.
        for (int i = 0; i < 100 && files.exists(upload.id()); i++) {
            Thread.sleep(50);
        }
        assertFalse(files.exists(upload.id()), "the dropped driver's file is deleted");
    }

    @Test
    void providedDriverIsDownloadedFromMavenCentralAndLoaded() throws Exception {
        // The first provided MySQL driver must be mysql-9.7.0, not yet downloaded and in state
        // NOT_STARTED.
        final JsonNode available = rpc("get_available_provided_drivers", "{}").path("result").path("MySQL").path(0);
        assertEquals("mysql-9.7.0", available.path("id").asText(), available.toString());
        assertFalse(available.path("downloaded").asBoolean());
        assertEquals("NOT_STARTED", downloadState("mysql-9.7.0").path("state").asText());
        // An unknown provided driver id gives an error reply, which downloadState passes through
        // whole.
        assertTrue(downloadState("no-such-driver").path("error").path("message").asText().contains("does not exist"));

        // A provided driver belongs to one platform; naming it for a platform other than MySQL is
        // refused.
        final JsonNode otherPlatform = rpc("create_driver", """
            {"driver": {"name": "Foundry?", "platform": "Foundry", "filesMode": "PROVIDED", "providedDriverId": "mysql-9.7.0"}}""");
        assertTrue(otherPlatform.path("error").path("message").asText().contains("is not a driver of platform"), otherPlatform.toString());
        final String driverId = rpc("create_driver", """
            {"driver": {"name": "MySQL 9.7.0", "platform": "MySQL", "filesMode": "PROVIDED", "providedDriverId": "mysql-9.7.0"}}""")
            .path("result").path("id").asText();
        final PlatformDriverManager drivers = injector.getInstance(PlatformDriverManager.class);
        // A driver can be created on a provided driver that is not yet downloaded, but loading it
        // throws ValidationException.
        final var notDownloaded = assertThrows(ValidationException.class, () -> drivers.getExistingDriverById(driverId));
        assertTrue(notDownloaded.getMessage().contains("is not downloaded"), notDownloaded.getMessage());

        // download_provided_driver answers at once with the id; the download itself is followed by
        // polling get_download_state.
        assertEquals("mysql-9.7.0", rpc("download_provided_driver", "{\"provided_driver_id\": \"mysql-9.7.0\"}").path("result").asText());
        JsonNode state = downloadState("mysql-9.7.0");
        // Polls every 100 ms for up to 600 tries, about one minute, while the state reads
        // IN_PROGRESS.
        for (int i = 0; i < 600 && state.path("state").asText().equals("IN_PROGRESS"); i++) {
            Thread.sleep(100);
            state = downloadState("mysql-9.7.0");
        }
        // The loop also stops on any state other than IN_PROGRESS, so this reports such a state
        // with the full reply.
        assertEquals("DOWNLOADED", state.path("state").asText(), state.toString());
        // Once downloaded, the same driver id now loads the MySQL driver class.
        assertEquals("com.mysql.cj.jdbc.Driver", drivers.getExistingDriverById(driverId).getClass().getName());
    }

    /**
     * Returns the result node on success and the whole reply otherwise, so callers read either
     * state or error.message from one return value.
     */
    private JsonNode downloadState(final String providedDriverId) throws Exception {
        final JsonNode response = rpc("get_download_state", "{\"provided_driver_id\": \"" + providedDriverId + "\"}");
        return response.has("result") ? response.path("result") : response;
    }

    /**
     * Wraps method and params in a JSON-RPC 2.0 envelope with fixed id 1, passes it to RpcResource
     * under "driver", and parses the String entity it returns.
     */
    private JsonNode rpc(final String method, final String params) throws Exception {
        final String request = "{\"jsonrpc\": \"2.0\", \"id\": 1, \"method\": \"" + method + "\", \"params\": " + params + "}";
        return MAPPER.readTree((String) injector.getInstance(RpcResource.class).doProcess("driver", request).getEntity());
    }
}
