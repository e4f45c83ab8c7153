/*
 * Integration test that reaches the MySQL platform through a Guice injector built from the
 * platform modules; the application's own tables live in an in-memory H2 database. setUp runs
 * once: it builds the injector, creates one platform instance for the MySQL server and recreates
 * gen_shop. Each test then opens providers with the database override and generates or runs
 * scripts. The results are checked by querying gen_shop through rows. All tests share gen_shop, so
 * each one uses its own table names.
 */
package com.quabevel.pro.platform.commonapi.sql.sqlgenerator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quabevel.core.database.api.ConnectionProvider;
import com.quabevel.core.database.api.Dbms;
import com.quabevel.pro.common.Product;
import com.quabevel.pro.common.appinfo.api.ApplicationInfoService;
import com.quabevel.pro.common.appinfo.api.ProductApplicationInfoService;
import com.quabevel.pro.common.exceptions.QuabevelRuntimeException;
import com.quabevel.pro.event.reactor.di.AsyncEventsModule;
import com.quabevel.pro.id.core.UuidIdGenerator;
import com.quabevel.pro.jdbi.di.JdbiModule;
import com.quabevel.pro.platform.api.PlatformRegistry;
import com.quabevel.pro.platform.api.dataimport.datainsert.DataInsertException;
import com.quabevel.pro.platform.api.dataimport.datainsert.DataInsertParams;
import com.quabevel.pro.platform.commonapi.MetadataReaderCall;
import com.quabevel.pro.platform.commonapi.MetadataReaderMode;
import com.quabevel.pro.platform.commonapi.abort.AbortTracker;
import com.quabevel.pro.platform.commonapi.aginityscript.EntityCreator.EntityCreatorService;
import com.quabevel.pro.platform.commonapi.aginityscript.RelationProperties;
import com.quabevel.pro.platform.commonapi.aginityscript.TableColumnsProvider;
import com.quabevel.pro.platform.commonapi.aginityscript.sqlgenerator.QueryRange;
import com.quabevel.pro.platform.commonapi.connection.BaseConnectionParameters;
import com.quabevel.pro.platform.commonapi.connection.DriverProperties;
import com.quabevel.pro.platform.commonapi.connection.driver.PlatformDriverManager;
import com.quabevel.pro.platform.commonapi.dataimport.ExistingTableAction;
import com.quabevel.pro.platform.commonapi.dataimport.datainsert.sqlgenerator.option.DateTimeOptions;
import com.quabevel.pro.platform.commonapi.datatype.descriptor.PlatformFieldRepresentation;
import com.quabevel.pro.platform.commonapi.identifier.DbObjectName;
import com.quabevel.pro.platform.commonapi.identifier.DbObjectNameUtil;
import com.quabevel.pro.platform.commonapi.identifier.SqlQuoter;
import com.quabevel.pro.platform.commonapi.identifier.SqlQuoterContainer;
import com.quabevel.pro.platform.commonapi.model.EntityCategory;
import com.quabevel.pro.platform.commonapi.query.execution.DataProvider;
import com.quabevel.pro.platform.commonapi.query.execution.DataProviderCreationOptions;
import com.quabevel.pro.platform.commonapi.query.execution.QueryExecutionOptions;
import com.quabevel.pro.platform.commonapi.query.execution.model.ProviderResultSet.ProviderResultRow;
import com.quabevel.pro.platform.di.PlatformModule;
import com.quabevel.pro.platform.mysql.core.MySqlPlatformInfo;
import com.quabevel.pro.platform.mysql.core.MySqlPlatformInstance;
import com.quabevel.pro.platform.mysql.core.identifier.MySqlSqlQuoter;
import com.quabevel.pro.platform.mysql.core.model.MySqlDatabase;
import com.quabevel.pro.platform.mysql.core.model.MySqlDbObjectWithColumns;
import com.quabevel.pro.platform.mysql.core.model.objectwithcolumns.MySqlTable;
import com.quabevel.pro.preference.di.PreferenceModule;
import com.quabevel.pro.user.di.ProUserApiModule;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.inject.Guice;

import java.sql.Driver;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import liquibase.Liquibase;
import liquibase.database.DatabaseFactory;
import liquibase.database.jvm.JdbcConnection;
import liquibase.resource.ClassLoaderResourceAccessor;

import org.h2.jdbcx.JdbcDataSource;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Scripts for tables, data import and script publication through the MySQL plug-in as the platform
 * module registers it, against the server named by the MYSQL_TEST_* environment variables.
 */
class MySqlGenerationJobsTest {
    /**
     * Database that setUp drops and creates afresh; every table the tests make lives in it.
     */
    private static final String SHOP = "gen_shop";
    /**
     * Override map that points a provider, or an import, at gen_shop instead of the connection's
     * default database.
     */
    private static final Map<String, Object> IN_SHOP = Map.of("database", SHOP);

    /**
     * Set once in setUp and shared by every test.
     */
    private static MySqlPlatformInfo mysql;
    private static MySqlPlatformInstance instance;

    @BeforeAll
    static void setUp() throws Exception {
        var dataSource = new JdbcDataSource();
        // The random name gives each run its own in-memory H2 database. DB_CLOSE_DELAY=-1 keeps
        // its content after the connection below closes, so the tables Liquibase writes remain for
        // later connections.
        dataSource.setURL("jdbc:h2:mem:" + UUID.randomUUID() + ";MODE=PostgreSQL;DB_CLOSE_DELAY=-1");
        try (var connection = dataSource.getConnection()) {
            var database = DatabaseFactory.getInstance().findCorrectDatabaseImplementation(new JdbcConnection(connection));
            // Liquibase applies the application changelog to H2 before the injector is created.
            new Liquibase("db/changelog.xml", new ClassLoaderResourceAccessor(), database).update("");
        }
        // JdbiModule gets two nulls. The lambda module binds the H2 data source as the connection
        // provider, together with a fresh ObjectMapper and the PRO product information.
        var injector = Guice.createInjector(new PlatformModule(), new AsyncEventsModule(), new PreferenceModule(),
                new JdbiModule(null, null), new ProUserApiModule(), b -> {
                    b.bind(Dbms.class).toInstance(Dbms.H2);
                    b.bind(ObjectMapper.class).toInstance(new ObjectMapper());
                    b.bind(ConnectionProvider.class).toInstance(dataSource::getConnection);
                    b.bind(ApplicationInfoService.class).toInstance(new ProductApplicationInfoService(Product.PRO));
                    // No stored drivers: the driver on the class path is used.
                    b.bind(PlatformDriverManager.class).toInstance(new PlatformDriverManager() {
                        @Override
                        public DriverProperties getDriverProperties(String driverId) {
                            return null;
                        }

                        @Override
                        public Driver getExistingDriverById(String driverId) {
                            // Any request for a stored driver by id fails, with the id in the
                            // message.
                            throw new QuabevelRuntimeException("Driver " + driverId + " is not stored");
                        }
                    });
                });
        // The cast fails with ClassCastException if the MySQL entry is another PlatformInfo type;
        // getEntityCreator and getTableColumnsProvider are used through this type below.
        mysql = (MySqlPlatformInfo) injector.getInstance(PlatformRegistry.class).getExistingById("MySQL");
        // Each MYSQL_TEST_* variable falls back to its default, and ssl_mode DISABLED is fixed.
        // Map.of gives an immutable map, so the values are copied into a mutable HashMap.
        var parameters = new HashMap<String, Object>(Map.of("host", env("MYSQL_TEST_HOST", "localhost"),
                "port", env("MYSQL_TEST_PORT", "3306"), "user", env("MYSQL_TEST_USER", "quabevel"),
                "password", env("MYSQL_TEST_PASSWORD", "quabevel"),
                "database", env("MYSQL_TEST_DATABASE", "quabevel_test"), "ssl_mode", "DISABLED"));
        // Arguments are a random connection id, user id "u1", empty advanced parameters and no
        // start script.
        instance = mysql.createPlatformInstance(UUID.randomUUID().toString(), "u1",
                new BaseConnectionParameters("test", null, parameters, Map.of(), null));
        // No override here, so the provider works in the connection's default database while
        // gen_shop is dropped and created.
        try (var provider = connect(Map.of())) {
            // Dropping first clears tables from an earlier run, so the import of people with ABORT
            // can create its table again.
            execute(provider, "DROP DATABASE IF EXISTS " + SHOP, "CREATE DATABASE " + SHOP);
        }
    }

    private static String env(String name, String defaultValue) {
        // Only an unset variable uses the default; a variable set to an empty value is kept as
        // given.
        return Optional.ofNullable(System.getenv(name)).orElse(defaultValue);
    }

    private static DataProvider connect(Map<String, Object> overrides) throws SQLException {
        // The override map goes with each provider request, and IN_SHOP makes the statements run
        // in gen_shop.
        return instance.createDataProvider(overrides, DataProviderCreationOptions.RUN_SCRIPT_WITH_ABORT_WITH_QUERY);
    }

    private static void execute(DataProvider provider, String... statements) {
        for (String sql : statements) {
            // Results are discarded and no abort tracker is passed; a failing statement throws and
            // the remaining ones are not run.
            provider.getProviderResults(sql, null, QueryExecutionOptions.EMPTY);
        }
    }

    private static List<List<String>> rows(String query) throws SQLException {
        try (var provider = connect(IN_SHOP)) {
            // Values come back as text, so counts and ids compare as strings such as "2501", and
            // SQL NULL comes back as null.
            return provider.getSingleResultRows(query, null).stream().map(ProviderResultRow::getValues).toList();
        }
    }

    private static List<String> row(String... values) {
        // Arrays.asList accepts null elements, which List.of would reject, so row can stand for a
        // row with NULL columns.
        return Arrays.asList(values);
    }

    @Test
    void tableScriptsRunInTheTablesDatabaseAndTemplatesNameItsColumns() throws Exception {
        try (var provider = connect(IN_SHOP)) {
            // The space in the table name and the reserved word select force quoting in every
            // generated script. Ids 1 and 2 share 'a', so the distinct and duplicate queries have
            // something to find.
            execute(provider, "CREATE TABLE `order lines` (id INT, `select` VARCHAR(10))",
                    "INSERT INTO `order lines` VALUES (1, 'a'), (2, 'a'), (3, 'b')");
        }
        var quoter = new MySqlSqlQuoter();
        // Names are read through the MySQL quoter, and the table FQN is nested under its database
        // FQN so the reader can find the table.
        var fqn = MySqlTable.fqn(MySqlDatabase.fqn(DbObjectNameUtil.readDbObjectName(SHOP, quoter)),
                DbObjectNameUtil.readDbObjectName("order lines", quoter));
        // One-column list for the scripts that target columns.
        var selectColumn = List.of(DbObjectNameUtil.readDbObjectName("select", quoter));
        // scripts are generated inside a connect call of the reader and run with the table's overrides
        List<String> scripts = instance.getMetadataReader(null, MetadataReaderMode.DIRECT, MetadataReaderCall.DB_TREE)
                .connectWithThrowingAnyExceptionAndRead(reader -> {
                    // The cast fails if the object read is not a table with columns, and
                    // orElseThrow fails if nothing is found at the FQN.
                    var table = (MySqlDbObjectWithColumns) reader.readByFqn(fqn).orElseThrow();
                    // The table's overrides equal IN_SHOP, which is why the generated scripts are
                    // run through connect(IN_SHOP) below.
                    assertEquals(IN_SHOP, table.getOverrides(reader));
                    // The select script is marked as runnable as it stands.
                    assertTrue(table.generateSelectNRows(List.of(), reader).executable());
                    // The order of this list fixes the indexes asserted below: 0 select, 1
                    // distinct, 2 duplicates, 3 insert, 4 update, 5 rename, 6 drop.
                    return List.of(table.generateSelectNRows(List.of(), reader).sql(),
                            table.generateSelectDistinctNRows(selectColumn, reader).sql(),
                            table.generateSelectDuplicatedNRows(selectColumn, reader).sql(),
                            table.generateInsert(List.of(), reader), table.generateUpdate(selectColumn, reader),
                            table.generateRename(reader), table.generateDrop(reader));
                });

        // All three inserted rows come back.
        assertEquals(3, rows(scripts.get(0)).size());
        // Distinct over select collapses the 'a' of ids 1 and 2, leaving a and b.
        assertEquals(List.of(row("a"), row("b")), rows(scripts.get(1)));
        // Only 'a' is duplicated, and the second value is its count, 2.
        assertEquals(List.of(row("a", "2")), rows(scripts.get(2)));
        // Only names that need it are back-quoted: id stays plain, while `select` and `order
        // lines` are quoted; there is one ? per column.
        assertEquals("INSERT INTO `order lines` (\n    id,\n    `select`\n)\nVALUES (\n    ?,\n    ?\n);", scripts.get(3));
        assertEquals("UPDATE `order lines`\nSET\n    `select` = ?\nWHERE ?;", scripts.get(4));
        assertEquals("RENAME TABLE `order lines` TO gen_shop.;", scripts.get(5));
        try (var provider = connect(IN_SHOP)) {
            // The generated drop script is run, and information_schema then confirms the table is
            // gone.
            execute(provider, scripts.get(6));
        }
        // No row at all means no table of that name is left.
        assertEquals(List.of(), rows("SELECT 1 FROM information_schema.tables WHERE table_name = 'order lines'"));
    }

    private static PlatformFieldRepresentation field(String name, String type) {
        // Only the name, nullable and the type name are filled. Every column is declared nullable,
        // and the second row of the text import relies on a null cell.
        var field = new PlatformFieldRepresentation();
        field.name = name;
        field.nullable = true;
        field.type = new PlatformFieldRepresentation.FieldType();
        field.type.name = type;
        return field;
    }

    private static long importRows(String table, ExistingTableAction action, List<List<String>> rows) {
        // Besides the gen_shop override the map holds an extra unknown key, and the import is
        // expected to succeed anyway. The columns are id INT, note TEXT and born DATE, and the
        // date texts are read in day/month/year order.
        var params = new DataInsertParams(table, Map.of("database", SHOP, "unknown", "x"),
                List.of(field("id", "INT"), field("note", "TEXT"), field("born", "DATE")), false, action,
                new DateTimeOptions("%d/%m/%Y", null), null, Map.of());
        // Each call gets a new id generator and abort tracker. insert consumes the row iterator
        // and returns how many rows it wrote, which the tests compare with the number given.
        return instance.createDataInsert(new UuidIdGenerator(), new AbortTracker()).insert(params, rows.iterator());
    }

    @Test
    void importCreatesTheTableAndKeepsQuotesAndBackslashesOfTheText() throws Exception {
        // Row 1 holds an apostrophe and literal backslashes, including backslash-n as two
        // characters; row 2 holds an empty note and a null date.
        assertEquals(2, importRows("people", ExistingTableAction.ABORT,
                List.of(row("1", "it's C:\\temp\\n", "22/04/2026"), row("2", "", null))));

        // The text comes back character for character, and the empty string stays empty rather
        // than null. The day/month/year date reads back in year-month-day form.
        assertEquals(List.of(row("1", "it's C:\\temp\\n", "2026-04-22"), row("2", "", null)),
                rows("SELECT id, note, born FROM people ORDER BY id"));
    }

    @Test
    void importIntoAnExistingTableAbortsAppendsRenamesOrRecreates() throws Exception {
        // Creates visits holding id 1.
        importRows("visits", ExistingTableAction.ABORT, List.of(row("1", "first", null)));

        // With ABORT a second import into the existing table fails, and the message names the
        // table.
        var aborted = assertThrows(DataInsertException.class,
                () -> importRows("visits", ExistingTableAction.ABORT, List.of(row("2", "second", null))));
        assertTrue(aborted.getMessage().contains("visits"), aborted.getMessage());

        // more text than one INSERT statement may hold, so the rows go in several statements
        var many = new ArrayList<List<String>>();
        // 500 characters per row times 2500 rows comes to about 1.25 million characters of text.
        String text = String.join("", Collections.nCopies(500, "x"));
        for (int i = 0; i < 2500; i++) {
            // Ids 2 to 2501 follow the existing id 1.
            many.add(row(String.valueOf(i + 2), text, null));
        }
        assertEquals(2500, importRows("visits", ExistingTableAction.APPEND, many));
        // The 1 existing row plus 2500 appended rows gives a count of 2501, and the highest id is
        // also 2501.
        assertEquals(List.of(row("2501", "2501")), rows("SELECT COUNT(*), MAX(id) FROM visits"));

        // RENAME moves the old visits aside and imports into a new visits that holds only id 7.
        importRows("visits", ExistingTableAction.RENAME, List.of(row("7", "renamed", null)));
        assertEquals(List.of(row("7")), rows("SELECT id FROM visits"));
        // In SQL the pattern reads visits\_%, where the backslash makes the underscore literal.
        // Exactly one renamed table must exist besides visits.
        assertEquals(List.of(row("1")), rows("""
                SELECT COUNT(*) FROM information_schema.tables
                WHERE table_schema = 'gen_shop' AND table_name LIKE 'visits\\_%'"""));

        // RECREATE replaces the table, so id 7 is gone and only id 8 remains.
        importRows("visits", ExistingTableAction.RECREATE, List.of(row("8", "recreated", null)));
        assertEquals(List.of(row("8")), rows("SELECT id FROM visits"));
    }

    /** The script's session, as the script runtime hands it to the entity creator. */
    private static EntityCreatorService<SQLException> session(DataProvider provider) {
        // Every call goes straight to the given provider, so everything the entity creator runs
        // shares one connection in gen_shop.
        return new EntityCreatorService<>() {
            @Override
            @SuppressWarnings("unchecked")
            public <T> T execute(String sql, QueryRange sourceQueryRange) {
                // The unchecked cast lets the caller choose T, but the object returned is always
                // the provider's result list.
                return (T) provider.getProviderResults(sql, null, QueryExecutionOptions.EMPTY);
            }

            @Override
            public boolean hasRows(String query) {
                // True when the query returns at least one row.
                return !provider.getSingleResultRows(query, null).isEmpty();
            }

            @Override
            public List<TableColumnsProvider.Column> getColumns(Map<EntityCategory, DbObjectName> parentNames,
                    DbObjectName tableName) throws SQLException {
                // The session's one quoter fills both slots of the container.
                return mysql.getTableColumnsProvider(provider, new SqlQuoterContainer(getSqlQuoter(), getSqlQuoter()))
                        .getColumns(parentNames, tableName);
            }

            @Override
            public SqlQuoter getSqlQuoter() {
                return provider.getOrCreateAndCacheSqlQuoter();
            }
        };
    }

    @Test
    void scriptResultsArePublishedReplacedAndMergedByUniqueKey() throws Exception {
        // Entity creator of the MySQL platform, called with the session below.
        var creator = mysql.getEntityCreator();
        // Parent names for every call: only the database level, gen_shop.
        var shop = Map.of(EntityCategory.DATABASES, DbObjectNameUtil.readDbObjectName(SHOP, new MySqlSqlQuoter()));
        try (var provider = connect(IN_SHOP)) {
            var session = session(provider);
            // First created with a single row, id 9.
            creator.createTableAs(shop, "scores", "SELECT 9 AS id, 'z' AS v", RelationProperties.EMPTY, session);
            // Creating the same name again replaces the table, which the missing id 9 in the check
            // below shows.
            creator.createTableAs(shop, "scores", "SELECT 1 AS id, 'a' AS v UNION ALL SELECT 2, 'b'",
                    RelationProperties.EMPTY, session);
            // The view reads row 1 of scores and is queried again after both merges.
            creator.createViewAs(shop, "top_scores", "SELECT v FROM scores WHERE id = 1", RelationProperties.EMPTY,
                    session);
            assertEquals(List.of(row("1", "a"), row("2", "b")), rows("SELECT id, v FROM scores ORDER BY id"));

            // Merged on key id: id 2 is updated to B, id 3 is added, and id 1 is left alone.
            creator.mergeTo(shop, "scores", "SELECT 2 AS id, 'B' AS v UNION ALL SELECT 3, 'c'",
                    RelationProperties.EMPTY, List.of("id"), List.of(), List.of(), session);
            assertEquals(List.of(row("1", "a"), row("2", "B"), row("3", "c")), rows("SELECT id, v FROM scores ORDER BY id"));

            // unchanged rows stay as they are, so the seen flag shows which rows were written again
            execute(provider, "ALTER TABLE scores ADD COLUMN seen INT DEFAULT 0", "UPDATE scores SET seen = 1");
            // Every source row has seen 0. Id 1 keeps seen 1 because its v is unchanged, so it was
            // not written. Id 3 changed from c to d and now has seen 0. Id 2 is absent from the
            // source and stays as it was.
            creator.mergeTo(shop, "scores", "SELECT 1 AS id, 'a' AS v, 0 AS seen UNION ALL SELECT 3, 'd', 0",
                    RelationProperties.EMPTY, List.of("id"), List.of("v"), List.of(), session);
            assertEquals(List.of(row("1", "a", "1"), row("2", "B", "1"), row("3", "d", "0")),
                    rows("SELECT id, v, seen FROM scores ORDER BY id"));
            // The view still returns a, so the merges kept the table the view reads.
            assertEquals(List.of(row("a")), rows("SELECT * FROM top_scores"));
        }
    }
}
