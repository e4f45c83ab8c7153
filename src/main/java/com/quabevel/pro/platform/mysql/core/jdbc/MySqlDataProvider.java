/*
 * Runs queries and query plans against a MySQL connection on top of the shared data provider base.
 * The constructor wires a result provider that runs statements through MySQL statement processors
 * and holds the given aborter. explainPlan splits the input into statements, runs each through
 * that provider and turns every returned result set into an EXPLAIN message. One of two renderers,
 * picked by column count, produces the plan text. Override values are compared as MySQL
 * identifiers using the cached quoter.
 */
package com.quabevel.pro.platform.mysql.core.jdbc;

import com.quabevel.lexer.api.sql.SqlStatement;
import com.quabevel.pro.platform.commonapi.abort.AbortedSource;
import com.quabevel.pro.platform.commonapi.identifier.SqlQuoter;
import com.quabevel.pro.platform.commonapi.query.execution.AbstractDataProviderWithDatabase;
import com.quabevel.pro.platform.commonapi.query.execution.BasePlatformResultProvider;
import com.quabevel.pro.platform.commonapi.query.execution.DataProvider;
import com.quabevel.pro.platform.commonapi.query.execution.DataProviderMessage;
import com.quabevel.pro.platform.commonapi.query.execution.MessageKind;
import com.quabevel.pro.platform.commonapi.query.execution.QueryAborter;
import com.quabevel.pro.platform.commonapi.query.execution.model.ProviderColumn;
import com.quabevel.pro.platform.commonapi.query.execution.model.ProviderResultSet;
import com.quabevel.pro.platform.commonapi.query.plan.representation.QueryPlanDataProviderResultRepresentation;
import com.quabevel.pro.platform.commonapi.sql.parsing.SqlProcessor;
import com.quabevel.pro.platform.mysql.core.connection.info.MySqlJdbcConnectionInfo;

import java.sql.Connection;
import java.util.List;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.IntStream;

import static com.quabevel.lexer.api.sql.SqlParserOptions.EMPTY_PARSER_OPTIONS;
import static com.quabevel.pro.platform.commonapi.query.execution.QueryExecutionOptions.EMPTY;
import static com.quabevel.pro.platform.mysql.core.identifier.MySqlIdentifierUtil.normalizeMySqlIdentifierToCompare;
import static java.util.stream.Collectors.joining;

public class MySqlDataProvider extends AbstractDataProviderWithDatabase {
    public MySqlDataProvider(MySqlJdbcConnectionInfo connectionInfo, Connection connection,
                             SqlProcessor sqlProcessor, Function<DataProvider, SqlQuoter> quoterSupplier,
                             QueryAborter queryAborter) {
        // The result provider gets MySQL statement processors and the supplied aborter, and the
        // same connection serves both this data provider and the result provider.
        super(connectionInfo, connection, sqlProcessor,
            new BasePlatformResultProvider(
                connection,
                new MySqlStatementProcessorProvider(sqlProcessor),
                queryAborter
            ),
            quoterSupplier
        );
    }

    @Override
    public MySqlJdbcConnectionInfo getConnectionInfo() {
        return (MySqlJdbcConnectionInfo) super.getConnectionInfo();
    }

    @Override
    public QueryPlanDataProviderResultRepresentation explainPlan(String query, AbortedSource abortedSource) {
        // Each split statement's SQL is executed as written with empty execution options. Results
        // without a result set produce no message, so a script with two result-returning
        // statements gives two messages in statement order.
        var messages = getSqlProcessor()
            .parseWithSplit(query, true, EMPTY_PARSER_OPTIONS)
            .getStatements()
            .stream()
            .map(SqlStatement::getSql)
            .flatMap(statement ->
                getProviderResults(statement, abortedSource, EMPTY)
                    .stream()
            )
            .flatMap(result -> result.getResultSet()
                .map(resultSet -> new DataProviderMessage(MessageKind.EXPLAIN, renderPlanText(resultSet)))
                .stream())
            .toList();
        return new QueryPlanDataProviderResultRepresentation(messages);
    }

    private static String renderPlanText(ProviderResultSet resultSet) {
        // A single column is treated as ready plan text: rows are joined by newlines, SQL NULL
        // shows as NULL, and whitespace around the whole text is trimmed.
        if (resultSet.getColumns().size() == 1) {
            return resultSet.getData().stream()
                .map(row -> Objects.toString(row.getByIndex(0), "NULL"))
                .collect(joining("\n"))
                .trim();
        } else {
            // Otherwise each row is printed vertically with a blank line between rows. For columns
            // id and table with rows (1, t1) and (2, t2), the text is id: 1 and table: t1, a blank
            // line, then id: 2 and table: t2, each pair on its own line.
            return resultSet.getData().stream()
                .map(row -> renderVerticalRow(resultSet.getColumns(), row))
                .collect(joining("\n\n"));
        }
    }

    /**
     * Pairs each column name with the value at the same index, printing NULL for null values, one
     * name: value line per column.
     */
    private static String renderVerticalRow(List<ProviderColumn> columns, ProviderResultSet.ProviderResultRow row) {
        return IntStream.range(0, columns.size())
            .mapToObj(i -> columns.get(i).getName() + ": " + Objects.toString(row.getByIndex(i), "NULL"))
            .collect(joining("\n"));
    }

    @Override
    protected boolean overrideValueEquals(String overrideName, Object newValue, Object currentValue) {
        // Both values are cast to String and normalized with the same cached quoter, so two
        // spellings that normalize alike count as equal. A value that is not a String fails with
        // ClassCastException.
        SqlQuoter quoter = getOrCreateAndCacheSqlQuoter();
        return normalizeMySqlIdentifierToCompare((String) newValue, quoter)
            .equals(normalizeMySqlIdentifierToCompare((String) currentValue, quoter));
    }
}
