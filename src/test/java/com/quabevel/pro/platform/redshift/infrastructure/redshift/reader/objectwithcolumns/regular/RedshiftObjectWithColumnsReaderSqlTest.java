/*
 * Runs SQL produced by RedshiftObjectWithColumnsReaderSql directly on PostgreSQL to check object
 * listing and counting. A throwaway schema gets two tables and a view. The listing query is
 * checked per category for the whole schema and for one named table, and the count query is
 * checked per object type. The schema is dropped in finally whether or not the assertions pass.
 */
package com.quabevel.pro.platform.redshift.infrastructure.redshift.reader.objectwithcolumns.regular;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.quabevel.pro.platform.api.model.fqn.DbObjectFqn;
import com.quabevel.pro.platform.api.model.fqn.FqnComponent;
import com.quabevel.pro.platform.commonapi.identifier.DbObjectName;
import com.quabevel.pro.platform.commonapi.model.EntityCategory;
import com.quabevel.pro.platform.redshift.core.model.objectwithcolumns.regular.RedshiftTable;
import com.quabevel.pro.platform.redshift.infrastructure.redshift.reader.util.RedshiftFqnList;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.UnaryOperator;

import org.junit.jupiter.api.Test;

/**
 * The pg_catalog parts of the Redshift reader, run on the PostgreSQL server named by PG_TEST_*.
 */
class RedshiftObjectWithColumnsReaderSqlTest {
    /**
     * Doubles single quotes so that names can sit inside SQL literals; it is passed to every query
     * builder.
     */
    private static final UnaryOperator<String> ESCAPE = value -> value.replace("'", "''");

    private static String env(String name, String fallback) {
        // An empty variable is used as it is.
        return System.getenv().getOrDefault(name, fallback);
    }

    @Test
    void schemaObjectsAreListedAndCountedFromTheCatalog() throws SQLException {
        String database = env("PG_TEST_DATABASE", "quabevel_test");
        try (Connection connection = DriverManager.getConnection("jdbc:postgresql://%s:%s/%s".formatted(
                env("PG_TEST_HOST", "127.0.0.1"), env("PG_TEST_PORT", "5432"), database),
                env("PG_TEST_USER", "quabevel"), env("PG_TEST_PASSWORD", "quabevel"));
             Statement statement = connection.createStatement()) {
            // Dropping first clears leftovers from a run that stopped before its finally block.
            statement.execute("DROP SCHEMA IF EXISTS rs_reader_test CASCADE");
            statement.execute("CREATE SCHEMA rs_reader_test");
            // b_orders is created before a_customers, so the expected order shows that the query
            // sorts by name rather than by creation.
            statement.execute("CREATE TABLE rs_reader_test.b_orders (id int)");
            statement.execute("CREATE TABLE rs_reader_test.a_customers (id int)");
            // A view, so that the VIEWS category and the count by type have something to find.
            statement.execute("CREATE VIEW rs_reader_test.v_open AS SELECT id FROM rs_reader_test.b_orders");
            try {
                // The database component carries the test database name, and the schema component
                // carries the throwaway schema.
                DbObjectFqn schemaFqn = new DbObjectFqn(
                        new FqnComponent(new DbObjectName(database), EntityCategory.DATABASES),
                        new FqnComponent(new DbObjectName("rs_reader_test"), EntityCategory.SCHEMAS));

                // Only tables: the view is not listed under TABLES.
                assertEquals(List.of("a_customers", "b_orders"), names(statement,
                        RedshiftObjectWithColumnsReaderSql.getNonMvSql(RedshiftFqnList.getRedshiftFqnListForSchema(
                                schemaFqn), EntityCategory.TABLES, false, false, ESCAPE)));
                // VIEWS lists just the view.
                assertEquals(List.of("v_open"), names(statement, RedshiftObjectWithColumnsReaderSql.getNonMvSql(
                        RedshiftFqnList.getRedshiftFqnListForSchema(schemaFqn), EntityCategory.VIEWS, false, false,
                        ESCAPE)));
                // A list naming a single table, built from that table's FQN under the schema.
                var named = RedshiftFqnList.getRedshiftFqnListForObjects(
                        List.of(RedshiftTable.fqn(schemaFqn, new DbObjectName("b_orders"))), "reading tables");
                // With named objects only b_orders is returned, even though a_customers is in the
                // same schema.
                assertEquals(List.of("b_orders"), names(statement, RedshiftObjectWithColumnsReaderSql.getNonMvSql(
                        named, EntityCategory.TABLES, false, false, ESCAPE)));

                var counts = new LinkedHashMap<String, Long>();
                // The count query is built from the schema FQN alone.
                try (ResultSet rs = statement.executeQuery(RedshiftObjectWithColumnsReaderSql
                        .getObjectWithColumnsCountQuery(schemaFqn, false, ESCAPE))) {
                    while (rs.next()) {
                        // One row per object type, with its count in cnt.
                        counts.put(rs.getString("object_type"), rs.getLong("cnt"));
                    }
                }
                // Two base tables and one view.
                assertEquals(Map.of("BASE TABLE", 2L, "VIEW", 1L), counts);
            } finally {
                statement.execute("DROP SCHEMA rs_reader_test CASCADE");
            }
        }
    }

    /**
     * Collects the first column of every row in result order; the statement is reused, so each
     * call closes its own result set.
     */
    private static List<String> names(Statement statement, String sql) throws SQLException {
        var names = new ArrayList<String>();
        try (ResultSet rs = statement.executeQuery(sql)) {
            while (rs.next()) {
                names.add(rs.getString(1));
            }
        }
        return names;
    }
}
