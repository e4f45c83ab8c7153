/*
 * Exercises the licence jobs in two ways: in memory, through a Jersey ResourceExtension that
 * serves RpcResource with LicenseFilter in front, and over real HTTP against the started ProApp.
 * Field initializers run in declaration order, and that order matters. The RefusingLicenseServer
 * must be listening before the injector reads its port into licenseServerUrl. The migrated H2
 * database must exist before the injector is built. The injector must exist before the resource
 * extension pulls its RPC services and LicenseFilter from it. An expired grace period is produced
 * by inserting an InstallationInfo dated eight days back, one day past the seven days the fresh
 * installation reports.
 */
package com.quabevel.amppersonal.rest.filters;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quabevel.amppersonal.rest.ProApp;
import com.quabevel.amppersonal.rest.config.ProAppConfiguration;
import com.quabevel.amppersonal.rest.resources.RpcResource;
import com.quabevel.core.database.api.ConnectionProvider;
import com.quabevel.core.database.api.Dbms;
import com.quabevel.pro.activity.di.ProActivityLogModule;
import com.quabevel.pro.common.Product;
import com.quabevel.pro.common.appinfo.api.ApplicationInfoService;
import com.quabevel.pro.common.appinfo.api.ProductApplicationInfoService;
import com.quabevel.pro.event.reactor.di.AsyncEventsModule;
import com.quabevel.pro.jdbi.di.JdbiModule;
import com.quabevel.pro.license.api.LicenseApplicationService;
import com.quabevel.pro.license.core.application.LicenseValidationStarter;
import com.quabevel.pro.license.core.domain.model.InstallationInfo;
import com.quabevel.pro.license.core.domain.model.License;
import com.quabevel.pro.license.core.domain.model.LicenseRepository;
import com.quabevel.pro.license.di.LicenseServiceModule;
import com.quabevel.pro.license.infrastructure.persistence.JdbiInstallationInfoRepository;
import com.quabevel.pro.rpc.AbstractJsonRpcService;
import com.quabevel.pro.rpc.exceptions.RpcErrors;
import com.quabevel.pro.shared.local.di.LocalSharedModule;
import com.quabevel.pro.tracking.api.TrackingConfig;
import com.quabevel.pro.tracking.di.TrackingModule;
import com.quabevel.pro.user.di.ProUserApiModule;
import com.quabevel.validation.starter.support.common.di.CommonLicenseValidationStarterSupportModule;
import com.quabevel.validation.starter.support.pro.di.ProLicenseValidationStarterSupportModule;
import com.quabevel.validation.support.pro.di.ProLicenseValidationSupportModule;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.github.arteam.simplejsonrpc.server.JsonRpcServer;
import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.Key;
import com.google.inject.TypeLiteral;
import com.google.inject.name.Names;
import com.sun.net.httpserver.HttpServer;

import io.dropwizard.jackson.Jackson;
import io.dropwizard.testing.ConfigOverride;
import io.dropwizard.testing.ResourceHelpers;
import io.dropwizard.testing.junit5.DropwizardAppExtension;
import io.dropwizard.testing.junit5.DropwizardExtensionsSupport;
import io.dropwizard.testing.junit5.ResourceExtension;

import jakarta.ws.rs.client.Entity;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.HttpResponse.BodyHandlers;
import java.sql.DriverManager;
import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;

import liquibase.Liquibase;
import liquibase.database.DatabaseFactory;
import liquibase.database.jvm.JdbcConnection;
import liquibase.resource.ClassLoaderResourceAccessor;
import org.h2.jdbcx.JdbcDataSource;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

import stubs.licenseserver.RefusingLicenseServer;

/**
 * The licence jobs as users reach them: JSON-RPC through RpcResource with LicenseFilter in front, over the real
 * licence modules on H2 with the program's changelog, the licence server being the refusing stand-in; and the MCP
 * servlet, which Jersey's filter doesn't see, on the started program with its own H2 database.
 */
@ExtendWith(DropwizardExtensionsSupport.class)
class LicenseJobsTest {
    /**
     * The named in-memory H2 database with DB_CLOSE_DELAY=-1 outlives its connections. The started
     * program gets it through the config override, and a test can reopen it by the same URL with
     * DriverManager.
     */
    private static final String PRO_DATABASE = "jdbc:h2:mem:s24-licence;DB_CLOSE_DELAY=-1;MODE=PostgreSQL;DEFAULT_NULL_ORDERING=HIGH";
    /**
     * Being static, this is started once and shared by every test of the class. Rows written into
     * its database by one test, such as the eight-day-old installation, stay there for the later
     * tests.
     */
    static final DropwizardAppExtension<ProAppConfiguration> PRO = new DropwizardAppExtension<>(ProApp.class,
            ResourceHelpers.resourceFilePath("test-config.yml"), ConfigOverride.config("database.url", PRO_DATABASE));
    /**
     * This MCP initialize request is sent twice. The first time it opens a session while the grace
     * period still runs; after expiry it shows that even a new session is refused.
     */
    private static final String MCP_INITIALIZE = "{\"jsonrpc\":\"2.0\",\"id\":1,\"method\":\"initialize\",\"params\":"
            + "{\"protocolVersion\":\"2025-03-26\",\"capabilities\":{},\"clientInfo\":{\"name\":\"test\",\"version\":\"1\"}}}";

    /**
     * The same mapper is given to the ResourceExtension, to RpcResource's JsonRpcServer and to the
     * injector, so requests and answers are read and written one way throughout.
     */
    private final ObjectMapper mapper = Jackson.newObjectMapper();
    /**
     * Port 0 lets the operating system pick a free port. The injector reads that port back through
     * getAddress() to build the licence server URL.
     */
    private final HttpServer licenseServer = RefusingLicenseServer.start(0);
    /**
     * JUnit builds a new instance per test, so each test gets its own randomly named, freshly
     * migrated database and sees no installation or licence rows from the others.
     */
    private final Injector injector = injector(migratedDatabase());
    /**
     * The extension is an instance field, so it is set up for each test. LicenseFilter is
     * registered as a provider and runs before every /rpc/{service} request, while RpcResource
     * dispatches to the service map built by the injector.
     */
    private final ResourceExtension resources = ResourceExtension.builder()
            .setMapper(mapper)
            .addResource(new RpcResource(JsonRpcServer.withMapper(mapper),
                    injector.getInstance(Key.get(new TypeLiteral<Map<String, AbstractJsonRpcService>>() { }))))
            .addProvider(new LicenseFilter(injector.getInstance(LicenseApplicationService.class)))
            .build();

    /**
     * The field initializers call migratedDatabase, which throws checked exceptions, and Java then
     * requires every constructor to declare them; this constructor exists only for that throws
     * clause.
     */
    LicenseJobsTest() throws Exception {
    }

    @AfterEach
    void stopLicenseServer() {
        // Each test instance starts its own licence server, so it is stopped here with no delay to
        // free the port and thread.
        licenseServer.stop(0);
    }

    @Test
    void freshInstallationIsUsableInItsGracePeriod() {
        // Nothing is stored yet, so the service reports the full seven days, the VALIDATION phase
        // and no licence, and usage is not restricted.
        JsonNode info = rpc("license", "license_info", "{}").path("result");

        assertEquals(7, info.path("remainingGracePeriodInDays").asInt(), info.toString());
        assertEquals("VALIDATION", info.path("validationPhase").asText());
        assertTrue(info.path("license").isNull());
        assertFalse(rpc("license", "is_usage_restricted", "{}").path("result").asBoolean());
    }

    @Test
    void enteredKeyIsRefusedByTheLicenseServerAndNotStored() {
        // The activation is forwarded to the refusing licence server. Its answer comes back as
        // status INVALID, with the server's REFUSAL text as the validation message.
        JsonNode activation = rpc("license", "activate_license",
                "{\"email\":\"owner@example.com\",\"license_key\":\"SOME-LICENSE-KEY\",\"is_new_device\":false}")
                .path("result");

        assertEquals("INVALID", activation.path("status").asText(), activation.toString());
        assertEquals(RefusingLicenseServer.REFUSAL, activation.path("additionalData").path("validationMessage").asText());
        // A null license_key afterwards shows that the refused key was not saved.
        assertTrue(rpc("license", "license_key", "{}").path("result").isNull());
    }

    @Test
    void afterTheGracePeriodOtherCallsGetTheLicenseError() {
        // The installation is dated eight days back, past the seven-day grace period, and is
        // written into this test's own database through the injector.
        injector.getInstance(JdbiInstallationInfoRepository.class)
                .insert(new InstallationInfo(UUID.randomUUID().toString(), Instant.now().minus(Duration.ofDays(8))));

        JsonNode refused = rpc("driver", "list_drivers", "{}");

        // The refusal is a JSON-RPC error carrying the licence-required code, and it still echoes
        // the request id 1 that rpc() always sends.
        assertEquals(RpcErrors.LICENSE_REQUIRED_ERROR_CODE, refused.path("error").path("code").asInt(), refused.toString());
        assertEquals(1, refused.path("id").asInt());
        // the licence service stays reachable, so a key can still be entered
        assertTrue(rpc("license", "is_usage_restricted", "{}").path("result").asBoolean());
    }

    @Test
    void storedKeyIsNotTakenOnTrustButCheckedAtStart() {
        // The key is written straight to the repository, skipping activation, so no server check
        // has happened yet.
        injector.getInstance(LicenseRepository.class).saveLicense(new License("STORED-KEY", Instant.now()));

        // This runs the start task synchronously, in place of waiting for the program to start it;
        // orElseThrow fails the test if the starter offers no task. The task checks the stored key
        // with the refusing server, which restricts usage and blocks the driver call.
        injector.getInstance(LicenseValidationStarter.class).onStartTask().orElseThrow().getRunnable().run();

        assertTrue(rpc("license", "is_usage_restricted", "{}").path("result").asBoolean());
        assertEquals(RpcErrors.LICENSE_REQUIRED_ERROR_CODE, rpc("driver", "list_drivers", "{}").path("error").path("code").asInt());
    }

    @Test
    void theStartedProgramStoresItsInstallationSoTheGracePeriodCountsFromTheFirstStart() throws Exception {
        // The started program is called over HTTP. A 200 answer shows the licence service answered
        // this request.
        var info = pro("/api/rpc/license", null, "{\"jsonrpc\":\"2.0\",\"id\":1,\"method\":\"license_info\"}");
        assertEquals(200, info.statusCode(), info.body());

        // A second connection to the same named database sees the program's rows because
        // DB_CLOSE_DELAY=-1 keeps it alive. A count above zero shows the installation was stored.
        try (var connection = DriverManager.getConnection(PRO_DATABASE, "sa", "");
             var rows = connection.createStatement().executeQuery("SELECT COUNT(*) FROM installation_info")) {
            rows.next();
            assertTrue(rows.getInt(1) > 0);
        }
    }

    @Test
    void afterTheGracePeriodTheStartedProgramsMcpServerRefusesEveryCall() throws Exception {
        // The session is opened while the grace period still runs, so it is valid when it is
        // reused after expiry.
        var session = pro("/api/mcp", null, MCP_INITIALIZE);
        assertEquals(200, session.statusCode(), session.body());
        // The started program's own injector is used, so the old installation row lands in
        // PRO_DATABASE and not in this test instance's H2 database.
        var appInjector = ((ProApp) PRO.getApplication()).getInjector();
        appInjector.getInstance(JdbiInstallationInfoRepository.class)
                .insert(new InstallationInfo(UUID.randomUUID().toString(), Instant.now().minus(Duration.ofDays(8))));
        // The program's licence state is recomputed immediately, so the next MCP requests see the
        // expired grace period without waiting for a scheduled check.
        appInjector.getInstance(LicenseApplicationService.class).validateLicense(false);

        var initialize = pro("/api/mcp", null, MCP_INITIALIZE);
        // The existing session id is sent with the tool call, showing that sessions opened before
        // expiry are refused too, not only new ones.
        var executeSql = pro("/api/mcp", session.headers().firstValue("Mcp-Session-Id").orElseThrow(),
                "{\"jsonrpc\":\"2.0\",\"id\":2,\"method\":\"tools/call\",\"params\":{\"name\":\"execute_sql\","
                        + "\"arguments\":{\"connection\":\"any\",\"sql\":\"SELECT 1\"}}}");

        for (var refused : List.of(initialize, executeSql)) {
            // The MCP servlet answers with a plain 403 and LicenseFilter's message body, not with
            // a JSON-RPC error.
            assertEquals(403, refused.statusCode(), refused.body());
            assertEquals(LicenseFilter.LICENSE_REQUIRED_MESSAGE, refused.body());
        }
        // the version and the licence service still answer, so a key can be entered
        var version = HttpClient.newHttpClient().send(HttpRequest.newBuilder(
                URI.create("http://localhost:" + PRO.getLocalPort() + "/api/version")).build(), BodyHandlers.ofString());
        assertEquals(200, version.statusCode());
        var restricted = pro("/api/rpc/license", null, "{\"jsonrpc\":\"2.0\",\"id\":3,\"method\":\"is_usage_restricted\"}");
        assertTrue(mapper.readTree(restricted.body()).path("result").asBoolean(), restricted.body());
    }

    /**
     * The Accept header lists both JSON and event-stream, as MCP streamable HTTP requires of
     * clients. The session header is added only when an id is given, so initialize requests go
     * without one.
     */
    private static HttpResponse<String> pro(String path, String mcpSession, String body) throws Exception {
        var request = HttpRequest.newBuilder(URI.create("http://localhost:" + PRO.getLocalPort() + path))
                .header("Content-Type", "application/json").header("Accept", "application/json, text/event-stream")
                .POST(HttpRequest.BodyPublishers.ofString(body));
        if (mcpSession != null) {
            request.header("Mcp-Session-Id", mcpSession);
        }
        return HttpClient.newHttpClient().send(request.build(), BodyHandlers.ofString());
    }

    private JsonNode rpc(String service, String method, String params) {
        // The body is concatenated from the parts, so params must already be valid JSON text, for
        // example "{}". The id is always 1.
        String body = "{\"jsonrpc\":\"2.0\",\"id\":1,\"method\":\"" + method + "\",\"params\":" + params + "}";
        // The POST goes through the in-memory Jersey resource, so LicenseFilter runs first. Either
        // a result or an error object comes back as the JsonNode.
        return resources.target("/rpc/" + service).request().post(Entity.json(body), JsonNode.class);
    }

    private static JdbcDataSource migratedDatabase() throws Exception {
        JdbcDataSource dataSource = new JdbcDataSource();
        // Each call gets a new random database name, so databases are never shared.
        // DATABASE_TO_LOWER lower-cases unquoted identifiers to match the changelog's names.
        dataSource.setURL("jdbc:h2:mem:" + UUID.randomUUID()
                + ";DB_CLOSE_DELAY=-1;MODE=PostgreSQL;DATABASE_TO_LOWER=TRUE;DEFAULT_NULL_ORDERING=HIGH");
        try (var connection = dataSource.getConnection()) {
            var database = DatabaseFactory.getInstance().findCorrectDatabaseImplementation(new JdbcConnection(connection));
            // The program's Liquibase changelog is run with an empty context. The connection is
            // then closed, and DB_CLOSE_DELAY=-1 keeps the migrated schema alive for the data
            // source.
            new Liquibase("db/changelog.xml", new ClassLoaderResourceAccessor(), database).update("");
        }
        return dataSource;
    }

    private Injector injector(JdbcDataSource dataSource) {
        // This injector holds only the modules the licence jobs need. The first, inline module
        // supplies the database, the mapper, product info and the licence server URL that ProApp
        // would otherwise provide.
        return Guice.createInjector(
                binder -> {
                    binder.bind(Dbms.class).toInstance(Dbms.H2);
                    binder.bind(ObjectMapper.class).toInstance(mapper);
                    // Each request for a connection opens a new one from the migrated H2 data
                    // source.
                    binder.bind(ConnectionProvider.class).toInstance(dataSource::getConnection);
                    binder.bind(ApplicationInfoService.class).toInstance(new ProductApplicationInfoService(Product.PRO));
                    // Every licence check made through this injector goes to the test's own local
                    // licence server.
                    binder.bind(String.class).annotatedWith(Names.named("licenseServerUrl"))
                            .toInstance("http://localhost:" + licenseServer.getAddress().getPort());
                },
                new JdbiModule(null, null),
                new LocalSharedModule(),
                new AsyncEventsModule(),
                new ProUserApiModule(),
                new ProActivityLogModule(),
                new TrackingModule(new TrackingConfig(Executors.newSingleThreadScheduledExecutor(Thread.ofVirtual().factory()))),
                new LicenseServiceModule("00000000-0000-0000-0000-000000000000"),
                new ProLicenseValidationSupportModule(),
                new ProLicenseValidationStarterSupportModule(),
                new CommonLicenseValidationStarterSupportModule());
    }
}
