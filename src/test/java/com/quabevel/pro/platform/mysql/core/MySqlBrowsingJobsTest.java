/*
 * Tests refreshing of MySQL tree nodes through the plug-in, against a live server reached with the
 * MYSQL_TEST_* settings. setUp first creates the tree_shop database on that server. It then
 * migrates the platform's own storage into a fresh in-memory H2 database and builds a Guice
 * injector from the platform modules, from which it takes the registered MySQL platform. Each test
 * makes a new platform instance, reads the browser tree, and walks down by label, refreshing each
 * node to load its children. It changes the server's schema over plain JDBC with execute and then
 * checks what a refresh shows.
 */
package com.quabevel.pro.platform.mysql.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.quabevel.core.database.api.ConnectionProvider;
import com.quabevel.core.database.api.Dbms;
import com.quabevel.pro.common.Product;
import com.quabevel.pro.common.appinfo.api.ApplicationInfoService;
import com.quabevel.pro.common.appinfo.api.ProductApplicationInfoService;
import com.quabevel.pro.common.exceptions.QuabevelRuntimeException;
import com.quabevel.pro.event.reactor.di.AsyncEventsModule;
import com.quabevel.pro.jdbi.di.JdbiModule;
import com.quabevel.pro.platform.api.PlatformRegistry;
import com.quabevel.pro.platform.api.dbtree.ViewBuilderPreferences;
import com.quabevel.pro.platform.commonapi.connection.BaseConnectionParameters;
import com.quabevel.pro.platform.commonapi.connection.DriverProperties;
import com.quabevel.pro.platform.commonapi.connection.driver.PlatformDriverManager;
import com.quabevel.pro.platform.commonapi.dbtree.DbTreeType;
import com.quabevel.pro.platform.commonapi.dbtree.schemaviewmodel.TreeEntityView;
import com.quabevel.pro.platform.commonapi.tree.TreeNodeView;
import com.quabevel.pro.platform.di.PlatformModule;
import com.quabevel.pro.preference.di.PreferenceModule;
import com.quabevel.pro.user.di.ProUserApiModule;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.inject.Guice;
import com.google.inject.Injector;

import java.sql.Driver;
import java.sql.DriverManager;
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
 * Refreshing tree nodes of a MySQL connection through the plug-in as the platform module registers it,
 * against the MySQL-protocol server named by the MYSQL_TEST_* environment variables.
 */
class MySqlBrowsingJobsTest {
    /**
     * Each setting comes from the environment, and the default is used when the variable is unset.
     */
    private static final String HOST = env("MYSQL_TEST_HOST", "localhost");
    private static final String PORT = env("MYSQL_TEST_PORT", "3306");
    private static final String USER = env("MYSQL_TEST_USER", "quabevel");
    private static final String PASSWORD = env("MYSQL_TEST_PASSWORD", "quabevel");
    /**
     * Used both as the database the tests create and as the instance's default database.
     */
    private static final String SHOP = "tree_shop";
    /**
     * Default preferences, shared by every tree call.
     */
    private static final ViewBuilderPreferences PREFERENCES = ViewBuilderPreferences.builder().build();

    private static Injector injector;
    private static MySqlPlatformInfo mysql;

    @BeforeAll
    static void setUp() throws Exception {
        // Dropping first means leftovers from an earlier run cannot make CREATE fail.
        execute("DROP DATABASE IF EXISTS " + SHOP, "CREATE DATABASE " + SHOP, "CREATE TABLE tree_shop.refreshed (id INT)");
        var dataSource = new JdbcDataSource();
        // The random name gives each run its own database, and DB_CLOSE_DELAY=-1 keeps it alive
        // after this connection closes, so later connections from ConnectionProvider still see the
        // migrated tables.
        dataSource.setURL("jdbc:h2:mem:" + UUID.randomUUID() + ";MODE=PostgreSQL;DB_CLOSE_DELAY=-1");
        try (var connection = dataSource.getConnection()) {
            var database = DatabaseFactory.getInstance().findCorrectDatabaseImplementation(new JdbcConnection(connection));
            // An empty contexts string applies every change set in the changelog.
            new Liquibase("db/changelog.xml", new ClassLoaderResourceAccessor(), database).update("");
        }
        // The last module binds what the platform modules need from outside: the storage dialect,
        // the data source and the product info.
        injector = Guice.createInjector(new PlatformModule(), new AsyncEventsModule(), new PreferenceModule(),
                new JdbiModule(null, null), new ProUserApiModule(), b -> {
                    b.bind(Dbms.class).toInstance(Dbms.H2);
                    b.bind(ObjectMapper.class).toInstance(new ObjectMapper());
                    // Each call opens a new connection to the same in-memory database.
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
                            throw new QuabevelRuntimeException("Driver " + driverId + " is not stored");
                        }
                    });
                });
        // The registry looks the platform up by its id; the cast gives access to
        // createPlatformInstance with its MySQL types.
        mysql = (MySqlPlatformInfo) injector.getInstance(PlatformRegistry.class).getExistingById("MySQL");
    }

    @Test
    void refreshingATableNodeShowsItsNewColumnUnderTheSameNodeId() throws Exception {
        var instance = instance();
        // The second top-level node is the one that lists databases, as the lookup of SHOP under
        // it shows.
        var tree = instance.getDbTreeView(PREFERENCES, DbTreeType.BROWSER);
        // A node only has its children once it has been refreshed, so every step down refreshes
        // first.
        var tables = child(refresh(instance, child(tree.nodes().get(1), SHOP)), "Tables");
        var table = child(refresh(instance, tables), "refreshed");
        assertEquals(List.of("id"), labels(child(refresh(instance, table), "Columns")));

        execute("ALTER TABLE tree_shop.refreshed ADD COLUMN added VARCHAR(5)");
        try {
            // Refreshing after the ALTER returns a node with the same id, and its Columns group
            // now lists the added column after id.
            var refreshed = instance.refreshNode(table.getId(), PREFERENCES, false, DbTreeType.BROWSER);
            assertEquals(table.getId(), refreshed.getId());
            assertEquals(List.of("id", "added"), labels(child(refreshed, "Columns")));
        } finally {
            // In finally, so the table is back to its single id column even when an assertion
            // fails.
            execute("ALTER TABLE tree_shop.refreshed DROP COLUMN added");
        }
    }

    @Test
    void aDatabaseDroppedSinceTheTreeWasBuiltRefreshesToNoNode() throws Exception {
        // Created before the tree is built, so that the tree has a node for it.
        execute("DROP DATABASE IF EXISTS tree_gone", "CREATE DATABASE tree_gone");
        var instance = instance();
        var gone = child(instance.getDbTreeView(PREFERENCES, DbTreeType.BROWSER).nodes().get(1), "tree_gone");
        // Dropped only after its node exists in the tree.
        execute("DROP DATABASE tree_gone");

        // Refreshing a node whose database has gone returns null rather than throwing.
        assertNull(instance.refreshNode(gone.getId(), PREFERENCES, false, DbTreeType.BROWSER));
    }

    /**
     * A random instance id means no tree state is carried over from another test; SSL is disabled,
     * as in execute's URL.
     */
    private static MySqlPlatformInstance instance() {
        var parameters = new HashMap<String, Object>(Map.of("host", HOST, "port", PORT, "user", USER,
                "password", PASSWORD, "database", SHOP, "ssl_mode", "DISABLED"));
        return mysql.createPlatformInstance(UUID.randomUUID().toString(), "u1",
                new BaseConnectionParameters("test", null, parameters, Map.of(), null));
    }

    private static TreeNodeView<TreeEntityView, Long> refresh(MySqlPlatformInstance instance,
            TreeNodeView<TreeEntityView, Long> node) {
        // The node's label is the failure message, so a missing node is named when the assertion
        // fails.
        var refreshed = instance.refreshNode(node.getId(), PREFERENCES, true, DbTreeType.BROWSER);
        assertNotNull(refreshed, node.getValue().getLabel());
        return refreshed;
    }

    private static TreeNodeView<TreeEntityView, Long> child(TreeNodeView<TreeEntityView, Long> node, String label) {
        // When no child has the label, the error lists the labels that are there.
        return node.getChildren().stream()
                .filter(child -> child.getValue().getLabel().equals(label))
                .findFirst()
                .orElseThrow(() -> new AssertionError("No " + label + " under " + node.getValue().getLabel()
                        + " but " + labels(node)));
    }

    private static List<String> labels(TreeNodeView<TreeEntityView, Long> node) {
        return node.getChildren().stream().map(child -> child.getValue().getLabel()).toList();
    }

    private static void execute(String... statements) throws Exception {
        // The URL names no database, so the statements must qualify their names, as
        // tree_shop.refreshed does; the statements run in order on one connection.
        try (var connection = DriverManager.getConnection(
                "jdbc:mysql://%s:%s/?allowPublicKeyRetrieval=true&sslMode=DISABLED".formatted(HOST, PORT), USER, PASSWORD);
                var statement = connection.createStatement()) {
            for (String sql : statements) {
                statement.execute(sql);
            }
        }
    }

    private static String env(String name, String defaultValue) {
        // System.getenv gives null for an unset variable, which selects the default.
        return Optional.ofNullable(System.getenv(name)).orElse(defaultValue);
    }
}
