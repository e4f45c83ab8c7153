/*
 * Integration tests of the MySQL platform plug-in, reached through a Guice injector that holds the
 * platform modules; the application's own tables live in an in-memory H2 database. setUp builds
 * the injector once and looks up the registry and the MySQL PlatformInfo. Each call of instance
 * creates a separate platform instance with its own random connection id, and connect opens a
 * provider on a new instance. Each test works on its own provider or instance, so the tests don't
 * depend on one another.
 */
package com.quabevel.pro.platform.di;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quabevel.core.database.api.ConnectionProvider;
import com.quabevel.core.database.api.Dbms;
import com.quabevel.lexer.api.sql.SqlParserOptions;
import com.quabevel.lexer.api.sql.SqlStatement;
import com.quabevel.pro.common.Product;
import com.quabevel.pro.common.appinfo.api.ApplicationInfoService;
import com.quabevel.pro.common.appinfo.api.ProductApplicationInfoService;
import com.quabevel.pro.common.exceptions.QuabevelAbortedException;
import com.quabevel.pro.common.exceptions.QuabevelRuntimeException;
import com.quabevel.pro.event.reactor.di.AsyncEventsModule;
import com.quabevel.pro.jdbi.di.JdbiModule;
import com.quabevel.pro.platform.api.PlatformRegistry;
import com.quabevel.pro.platform.commonapi.CommonPlatformInstance;
import com.quabevel.pro.platform.commonapi.PlatformInfo;
import com.quabevel.pro.platform.commonapi.abort.AbortTracker;
import com.quabevel.pro.platform.commonapi.connection.BaseConnectionParameters;
import com.quabevel.pro.platform.commonapi.connection.ConnectionService;
import com.quabevel.pro.platform.commonapi.connection.DriverProperties;
import com.quabevel.pro.platform.commonapi.connection.driver.PlatformDriverManager;
import com.quabevel.pro.platform.commonapi.connection.info.ConnectionChange;
import com.quabevel.pro.platform.commonapi.query.execution.DataProvider;
import com.quabevel.pro.platform.commonapi.query.execution.DataProviderCreationOptions;
import com.quabevel.pro.platform.commonapi.query.execution.DataProviderException;
import com.quabevel.pro.platform.commonapi.query.execution.MessageKind;
import com.quabevel.pro.platform.commonapi.query.execution.QueryExecutionOptions;
import com.quabevel.pro.platform.commonapi.query.execution.model.ProviderBaseResult;
import com.quabevel.pro.platform.commonapi.query.execution.model.ProviderResultSet;
import com.quabevel.pro.platform.mysql.core.MySqlPlatformInfo;
import com.quabevel.pro.platform.mysql.core.jdbc.MySqlDataProvider;
import com.quabevel.pro.preference.di.PreferenceModule;
import com.quabevel.pro.user.di.ProUserApiModule;
import com.quabevel.pro.validation.ValidationException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.inject.Guice;
import com.google.inject.Injector;

import java.sql.Driver;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import liquibase.Liquibase;
import liquibase.database.DatabaseFactory;
import liquibase.database.jvm.JdbcConnection;
import liquibase.resource.ClassLoaderResourceAccessor;

import org.h2.jdbcx.JdbcDataSource;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The MySQL plug-in as the platform module registers it, against the MySQL-protocol server named by the
 * MYSQL_TEST_* environment variables.
 */
class MySqlPlatformJobsTest {
    /**
     * Each value falls back to its default when the variable is unset, and is read once when the
     * class loads.
     */
    private static final String HOST = env("MYSQL_TEST_HOST", "localhost");
    private static final String PORT = env("MYSQL_TEST_PORT", "3306");
    private static final String USER = env("MYSQL_TEST_USER", "quabevel");
    private static final String PASSWORD = env("MYSQL_TEST_PASSWORD", "quabevel");
    private static final String DATABASE = env("MYSQL_TEST_DATABASE", "quabevel_test");

    /**
     * Kept after setUp so the cache test can get ConnectionService from it.
     */
    private static Injector injector;
    private static PlatformRegistry registry;
    private static PlatformInfo mysql;

    @BeforeAll
    static void setUp() throws Exception {
        var dataSource = new JdbcDataSource();
        // The random name keeps each run's H2 database apart, and DB_CLOSE_DELAY=-1 keeps its
        // content after the migration connection closes.
        dataSource.setURL("jdbc:h2:mem:" + UUID.randomUUID() + ";MODE=PostgreSQL;DB_CLOSE_DELAY=-1");
        try (var connection = dataSource.getConnection()) {
            var database = DatabaseFactory.getInstance()
                    .findCorrectDatabaseImplementation(new JdbcConnection(connection));
            new Liquibase("db/changelog.xml", new ClassLoaderResourceAccessor(), database).update("");
        }
        injector = Guice.createInjector(new PlatformModule(), new AsyncEventsModule(), new PreferenceModule(),
                new JdbiModule(null, null), new ProUserApiModule(), b -> {
                    b.bind(Dbms.class).toInstance(Dbms.H2);
                    b.bind(ObjectMapper.class).toInstance(new ObjectMapper());
                    b.bind(ConnectionProvider.class).toInstance(dataSource::getConnection);
                    b.bind(ApplicationInfoService.class).toInstance(new ProductApplicationInfoService(Product.PRO));
                    // No stored drivers: connections without a driver id use the driver on the class path.
                    b.bind(PlatformDriverManager.class).toInstance(new PlatformDriverManager() {
                        @Override
                        public DriverProperties getDriverProperties(String driverId) {
                            return null;
                        }

                        @Override
                        public Driver getExistingDriverById(String driverId) {
                            throw new QuabevelRuntimeException("Driver " + driverId + " is not stored");
                        }
                    });
                });
        registry = injector.getInstance(PlatformRegistry.class);
        // Throws ValidationException if no MySQL platform is registered, as the Oracle case in the
        // registration test shows.
        mysql = registry.getExistingById("MySQL");
    }

    private static String env(String name, String defaultValue) {
        return Optional.ofNullable(System.getenv(name)).orElse(defaultValue);
    }

    /**
     * The script argument is a start script that runs when a provider connects with a
     * script-running option; null means none.
     */
    private static CommonPlatformInstance instance(String password, String script) {
        var parameters = new HashMap<String, Object>(Map.of("host", HOST, "port", PORT, "user", USER,
                "password", password, "database", DATABASE, "ssl_mode", "DISABLED"));
        return mysql.createPlatformInstance(UUID.randomUUID().toString(), "u1",
                new BaseConnectionParameters("test", null, parameters, Map.of(), script));
    }

    private static DataProvider connect() throws SQLException {
        // With null overrides the provider works in DATABASE.
        return instance(PASSWORD, null).createDataProvider(null, DataProviderCreationOptions.RUN_SCRIPT_WITH_ABORT_WITH_QUERY);
    }

    private static ProviderResultSet firstResultSet(List<ProviderBaseResult> results) {
        // Skips results that carry no result set, such as DDL, and returns the first one that has
        // one; throws NoSuchElementException when there is none.
        return results.stream().flatMap(result -> result.getResultSet().stream()).findFirst().orElseThrow();
    }

    @Test
    void registersThePlugInPlatformsFromTheServiceLoader() {
        assertInstanceOf(MySqlPlatformInfo.class, mysql);
        // Foundry is registered and Oracle is not. getById gives an empty Optional for Oracle,
        // while getExistingById throws ValidationException naming the id.
        assertTrue(registry.getById("Foundry").isPresent());
        assertTrue(registry.getById("Oracle").isEmpty());
        var missing = assertThrows(ValidationException.class, () -> registry.getExistingById("Oracle"));
        assertTrue(missing.getMessage().contains("Oracle"), missing.getMessage());
    }

    @Test
    void testConnectionRunsTheStartScriptAndRefusesAWrongPassword() throws Exception {
        // The start script sets a session variable, and reading it back proves the script ran on
        // the provider's own connection.
        var instance = instance(PASSWORD, "SET @greeting = 'hello'");
        try (var provider = instance.createDataProvider(null, DataProviderCreationOptions.TRY_CONNECT_WITH_RUNNING_SCRIPT)) {
            // The server must report a product version that is not blank.
            assertFalse(provider.getProduct().getDatabaseProductVersion().isBlank());
            assertEquals(Optional.of("hello"), provider.getSingleValue("SELECT @greeting", null));
        }

        // A wrong password fails when the provider is created, with the server's Access denied
        // text in the SQLException.
        var refused = assertThrows(SQLException.class, () -> instance("wrong-" + PASSWORD, null)
                .createDataProvider(null, DataProviderCreationOptions.TRY_CONNECT_WITH_RUNNING_SCRIPT));
        assertTrue(refused.getMessage().contains("Access denied"), refused.getMessage());
    }

    @Test
    void runsSqlAndReturnsTypedRowsUpToTheLimit() throws Exception {
        try (var provider = connect()) {
            provider.getProviderResults("DROP TABLE IF EXISTS run_sql", null, QueryExecutionOptions.EMPTY);
            // DDL yields a result with no result set.
            var created = provider.getProviderResults("""
                    CREATE TABLE run_sql (id INT, name VARCHAR(20), code VARBINARY(4), amount DECIMAL(6,2))""",
                    null, QueryExecutionOptions.EMPTY);
            assertTrue(created.get(0).getResultSet().isEmpty());
            var inserted = provider.getProviderResults(
                    "INSERT INTO run_sql VALUES (1, 'one', X'0A1B', 1.50), (2, NULL, NULL, NULL), (3, 'three', X'FF', 3)",
                    null, QueryExecutionOptions.EMPTY);
            // The three-row insert reports an affected row count of 3 in its single result.
            assertEquals(3, inserted.get(0).getAffectedRowCount());

            var rows = firstResultSet(provider.getProviderResults("SELECT * FROM run_sql ORDER BY id", null,
                    QueryExecutionOptions.builder().maxRows(2).build()));
            assertEquals(List.of("id", "name", "code", "amount"),
                    rows.getColumns().stream().map(column -> column.getName()).toList());
            assertEquals(2, rows.getData().size());
            assertTrue(rows.isLimitReached());
            var first = rows.getData().get(0);
            // Looking up ID finds column id, so getByName is not case-sensitive here, and numeric
            // values come back as Number.
            assertEquals(1, ((Number) first.getByName("ID")).intValue());
            assertEquals("one", first.getByName("name"));
            // Binary values come back as upper-case hex text: X'0A1B' reads as 0A1B.
            assertEquals("0A1B", first.getByName("code"));
            // compareTo ignores scale, whereas BigDecimal.equals would tell 1.50 from 1.5.
            assertEquals(0, new java.math.BigDecimal("1.50").compareTo((java.math.BigDecimal) first.getByName("amount")));
            // getValues gives the id as text and null for each NULL column.
            assertEquals(java.util.Arrays.asList("2", null, null, null), rows.getData().get(1).getValues());

            var asText = firstResultSet(provider.getProviderResults("SELECT id FROM run_sql WHERE id = 3", null,
                    QueryExecutionOptions.builder().valuesAsString(true).build()));
            assertEquals("3", asText.getData().get(0).getByIndex(0));
            assertFalse(asText.isLimitReached());
        }
    }

    @Test
    void aFailedStatementReportsWhereTheServerFoundTheError() throws Exception {
        try (var provider = connect()) {
            // The doubled FROM is the syntax error.
            String query = "SELECT 1\nFROM FROM dual";
            var failure = assertThrows(DataProviderException.class,
                    () -> provider.getProviderResults(query, null, QueryExecutionOptions.EMPTY));
            // The position is a character offset into the whole text, counting the newline. SELECT
            // 1 and the newline take 9 characters, and FROM with its space takes 5 more, so the
            // second FROM starts at offset 14.
            assertEquals(query.indexOf("FROM dual"), failure.getErrorPosition(), failure.getMessage());
        }
    }

    @Test
    void anAbortStopsALongQueryAndTheConnectionStaysUsable() throws Exception {
        try (var provider = connect()) {
            var tracker = new AbortTracker();
            // The abort fires on another thread after one second, while SLEEP(30) is running.
            CompletableFuture.delayedExecutor(1, TimeUnit.SECONDS).execute(tracker::abort);
            long start = System.nanoTime();
            assertThrows(QuabevelAbortedException.class,
                    () -> provider.getProviderResults("SELECT SLEEP(30)", tracker, QueryExecutionOptions.EMPTY));
            // The query must stop well before the 30-second sleep ends, within 15 seconds.
            assertTrue(System.nanoTime() - start < TimeUnit.SECONDS.toNanos(15));
            // The same provider answers a new query afterwards, so the abort left the connection
            // open.
            assertEquals(Optional.of("1"), provider.getSingleValue("SELECT 1", null));
        }
    }

    @Test
    void explainPlanReturnsThePlanOfEachStatement() throws Exception {
        try (var provider = (MySqlDataProvider) connect()) {
            // The SQL processor's first explain transformation turns the query into its explain
            // form.
            String query = mysql.getSqlProcessor().getExplainPlanTransformations().get(0)
                    .apply("SELECT * FROM information_schema.schemata WHERE schema_name = 'x'");
            // Two statements separated by a semicolon and a newline give one EXPLAIN message each.
            var plan = provider.explainPlan(query + ";\n" + query, null);
            assertEquals(2, plan.messages().size());
            assertEquals(MessageKind.EXPLAIN, plan.messages().get(0).kind());
            // The plan text is laid out as field: value lines, such as select_type: SIMPLE.
            assertTrue(plan.messages().get(0).text().contains("select_type: SIMPLE"), plan.messages().get(0).text());
        }
    }

    @Test
    void splittingKeepsARoutineBodyWholeAndLoggingMasksPasswords() throws Exception {
        var sqlProcessor = mysql.getSqlProcessor();
        // The semicolons inside BEGIN...END belong to the procedure and must not split it.
        String script = """
                DROP PROCEDURE IF EXISTS count_to;
                CREATE PROCEDURE count_to(n INT)
                BEGIN
                  DECLARE i INT DEFAULT 0;
                  WHILE i < n DO SET i = i + 1; END WHILE;
                  SELECT i;
                END;
                CALL count_to(3);""";
        var statements = sqlProcessor.parseWithSplit(script, true, SqlParserOptions.EMPTY_PARSER_OPTIONS)
                .getStatements().stream().map(SqlStatement::getSql).toList();
        // Three statements are expected: DROP, CREATE PROCEDURE with its whole body, and CALL.
        assertEquals(3, statements.size(), statements.toString());
        try (var provider = connect()) {
            List<ProviderBaseResult> results = List.of();
            for (String statement : statements) {
                // The statements run in order on one connection, and only the results of the last
                // one, the CALL, are kept.
                results = provider.getProviderResults(statement, null, QueryExecutionOptions.EMPTY);
            }
            // count_to(3) loops three times and selects i, which is 3.
            assertEquals(3, ((Number) firstResultSet(results).getData().get(0).getByIndex(0)).intValue());
        }

        // Passwords after IDENTIFIED BY and in SET PASSWORD are masked, but the same words inside
        // a comment are left as they are.
        String logged = sqlProcessor.processQueryForLogging(
                "/* IDENTIFIED BY 'x' */ CREATE USER u IDENTIFIED BY 'secret'; SET PASSWORD FOR u = 'other'");
        assertEquals("/* IDENTIFIED BY 'x' */ CREATE USER u IDENTIFIED BY '*****'; SET PASSWORD FOR u = '*****'",
                logged);
    }

    @Test
    void splittingKeepsARoutineWithAParenthesisedIfConditionWhole() {
        // The parenthesised IF condition, the nested BEGIN...END and the IF() function must not
        // end the routine early. Two statements are expected: the routine and SELECT 1.
        String script = """
                CREATE PROCEDURE check_range(n INT)
                BEGIN
                  IF (n > 0) AND n < 10 THEN SELECT 'in'; END IF;
                  BEGIN SELECT 'inner'; END;
                  SELECT CASE WHEN IF(n > 5, 1, 0) AND n < 8 THEN 'mid' END;
                END;
                SELECT 1;""";
        var statements = mysql.getSqlProcessor().parseWithSplit(script, true, SqlParserOptions.EMPTY_PARSER_OPTIONS)
                .getStatements().stream().map(SqlStatement::getSql).toList();
        assertEquals(2, statements.size(), statements.toString());
    }

    @Test
    void connectionStringsCarryTheUrlAndDriverProperties() {
        // The database override replaces DATABASE in the URL.
        var strings = instance(PASSWORD, null).createConnectionInfo(Map.of("database", "other_db"))
                .getConnectionStrings(null);
        // The URL carries the fixed driver options, and user and password are appended as query
        // parameters.
        assertEquals(List.of("jdbc:mysql://%s:%s/other_db?sslMode=DISABLED&connectTimeout=60000&tinyInt1isBit=false"
                .formatted(HOST, PORT) + "&yearIsDateType=false&zeroDateTimeBehavior=ROUND&allowPublicKeyRetrieval=true"
                + "&user=%s&password=%s".formatted(USER, PASSWORD)), strings.getStrings());
        // A schema override is refused with QuabevelRuntimeException.
        assertThrows(QuabevelRuntimeException.class,
                () -> instance(PASSWORD, null).createConnectionInfo(Map.of("schema", "s")));
    }

    @Test
    void cachedConnectionsAreReusedUntilTheConnectionChanges() throws Exception {
        var instance = instance(PASSWORD, null);
        String firstSession;
        // With USE_CACHED_CONNECTIONS, closing the provider leaves its server session for reuse,
        // so the second provider reports the same CONNECTION_ID.
        try (var provider = instance.createDataProvider(null, DataProviderCreationOptions.USE_CACHED_CONNECTIONS)) {
            firstSession = provider.getSingleValue("SELECT CONNECTION_ID()", null).orElseThrow();
        }
        try (var provider = instance.createDataProvider(null, DataProviderCreationOptions.USE_CACHED_CONNECTIONS)) {
            assertEquals(firstSession, provider.getSingleValue("SELECT CONNECTION_ID()", null).orElseThrow());
        }
        // Clearing the CONNECTIONS change for this connection id drops the cached session, so the
        // next provider gets a new server session.
        injector.getInstance(ConnectionService.class).clearCache(instance.getConnectionId(),
                Set.of(ConnectionChange.CONNECTIONS));
        try (var provider = instance.createDataProvider(null, DataProviderCreationOptions.USE_CACHED_CONNECTIONS)) {
            assertNotEquals(firstSession, provider.getSingleValue("SELECT CONNECTION_ID()", null).orElseThrow());
        }
    }
}
