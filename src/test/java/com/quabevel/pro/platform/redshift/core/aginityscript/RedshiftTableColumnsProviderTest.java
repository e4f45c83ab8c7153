/*
 * Runs the Redshift column provider's catalog query on PostgreSQL and checks which columns it
 * returns for a table named People. Each test gets a fresh schema holding a people table with one
 * dropped column, and sets search_path on its connection so that unqualified names land in that
 * schema. The provider runs its query through a function that uses this same connection, so
 * session state such as search_path and temporary tables is visible to it.
 */
package com.quabevel.pro.platform.redshift.core.aginityscript;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.quabevel.pro.platform.commonapi.aginityscript.TableColumnsProvider;
import com.quabevel.pro.platform.commonapi.identifier.DbObjectName;
import com.quabevel.pro.platform.commonapi.identifier.SqlQuoterContainer;
import com.quabevel.pro.platform.commonapi.model.EntityCategory;
import com.quabevel.pro.platform.redshift.core.identifier.RedshiftUserInputSqlQuoter;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The catalog query runs on the PostgreSQL server named by PG_TEST_* (Redshift's catalog keeps these tables).
 */
class RedshiftTableColumnsProviderTest {
    private static final String SCHEMA = "rs_columns_test";
    /**
     * One connection per test, opened in createTables and closed in dropTables.
     */
    private Connection connection;

    /**
     * Package-private and static, so other classes in this package can connect the same way.
     */
    static Connection connectToPostgres() throws SQLException {
        return DriverManager.getConnection("jdbc:postgresql://%s:%s/%s".formatted(env("PG_TEST_HOST", "127.0.0.1"),
                        env("PG_TEST_PORT", "5432"), env("PG_TEST_DATABASE", "quabevel_test")),
                env("PG_TEST_USER", "quabevel"), env("PG_TEST_PASSWORD", "quabevel"));
    }

    private static String env(String name, String fallback) {
        // Unlike a blank check, an empty variable is used as it is.
        return System.getenv().getOrDefault(name, fallback);
    }

    @BeforeEach
    void createTables() throws SQLException {
        connection = connectToPostgres();
        try (Statement statement = connection.createStatement()) {
            statement.execute("DROP SCHEMA IF EXISTS " + SCHEMA + " CASCADE");
            statement.execute("CREATE SCHEMA " + SCHEMA);
            statement.execute("CREATE TABLE " + SCHEMA + ".people (id int, gone int, name text)");
            // Leaves a dropped column between id and name, so the query must skip it.
            statement.execute("ALTER TABLE " + SCHEMA + ".people DROP COLUMN gone");
            // A session setting; the provider's queries see it only because they run on this
            // connection.
            statement.execute("SET search_path TO " + SCHEMA);
        }
    }

    /**
     * The temporary table goes away with the connection; the schema is dropped explicitly.
     */
    @AfterEach
    void dropTables() throws SQLException {
        try (Statement statement = connection.createStatement()) {
            statement.execute("DROP SCHEMA " + SCHEMA + " CASCADE");
        }
        connection.close();
    }

    private TableColumnsProvider provider() {
        var quoter = RedshiftUserInputSqlQuoter.REDSHIFT_INPUT_SQL_QUOTER;
        // Runs each query on the test connection and keeps the first two columns of every row as
        // strings.
        return new RedshiftTableColumnsProvider((query, columnTypes) -> {
            List<List<String>> rows = new ArrayList<>();
            try (Statement statement = connection.createStatement(); ResultSet rs = statement.executeQuery(query)) {
                while (rs.next()) {
                    rows.add(List.of(rs.getString(1), rs.getString(2)));
                }
            }
            return rows;
        }, new SqlQuoterContainer(quoter, quoter), value -> value.replace("'", "''"));
    }

    private List<String> columns(Map<EntityCategory, DbObjectName> parents) throws SQLException {
        // Asks for the columns of People; only the names are compared.
        return provider().getColumns(parents, new DbObjectName("People", "People")).stream()
                .map(column -> column.name().getName())
                .toList();
    }

    @Test
    void columnsInOrderWithoutDroppedOnesAndTemporaryTablesFirst() throws SQLException {
        // The dropped column gone is left out, and the order follows the table.
        assertEquals(List.of("id", "name"), columns(Map.of()));

        try (Statement statement = connection.createStatement()) {
            // A temporary table with the same name, in this session only.
            statement.execute("CREATE TEMPORARY TABLE people (tmp_id int)");
        }
        // Without a schema, the temporary table wins over rs_columns_test.people.
        assertEquals(List.of("tmp_id"), columns(Map.of()));
        // Naming the schema reaches the permanent table again.
        assertEquals(List.of("id", "name"), columns(Map.of(EntityCategory.SCHEMAS, new DbObjectName(SCHEMA))));
        // An unknown schema gives an empty list rather than an error.
        assertEquals(List.of(), columns(Map.of(EntityCategory.SCHEMAS, new DbObjectName("no_such_schema"))));
    }
}
