/*
 * Runs one parameterized catalog query and maps each row through a RowReader, collecting rows in
 * result order.
 */
package com.quabevel.pro.platform.mysql.infrastructure.reader;

import com.quabevel.pro.platform.api.infrastructure.MetadataReaderContext;
import com.quabevel.pro.platform.commonapi.identifier.DbObjectName;
import com.quabevel.pro.platform.commonapi.metadatareader.ScriptBuilder;
import com.quabevel.pro.platform.commonapi.query.execution.DataProviderException;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Runs a catalog query on the provider's JDBC connection with its values bound as parameters, since the
 * data provider runs SQL text only.
 */
final class MySqlCatalogQuery {

    @FunctionalInterface
    interface RowReader<T> {
        T read(ResultSet row) throws SQLException;
    }

    private MySqlCatalogQuery() {
    }

    static <T> List<T> query(String sql, List<String> values, MetadataReaderContext context, RowReader<T> reader) {
        // An abort is checked once, before the query; a running query is not interrupted here.
        var abortedSource = context.getAbortedSource();
        if (abortedSource != null) {
            abortedSource.checkAborted();
        }
        var rows = new ArrayList<T>();
        // Only the statement and result set are closed; the connection belongs to the provider and
        // stays open.
        try (var statement = context.getProvider().getMetadata().getConnection().prepareStatement(sql)) {
            for (int i = 0; i < values.size(); i++) {
                // JDBC parameters count from 1, so values must follow the order of the ? marks in
                // sql.
                statement.setString(i + 1, values.get(i));
            }
            try (var resultSet = statement.executeQuery()) {
                while (resultSet.next()) {
                    rows.add(reader.read(resultSet));
                }
            }
        } catch (SQLException e) {
            // An SQLException from the driver or from the row reader becomes a
            // DataProviderException with the same message.
            throw new DataProviderException(e.getMessage(), e);
        }
        return rows;
    }

    /**
     * Appends "column = ?" for one name and "column IN (?, ?)" for more, adding the unquoted names to values.
     */
    static void appendNameFilter(ScriptBuilder sb, String column, List<DbObjectName> names, List<String> values) {
        // Three names give "column IN (?, ?, ?)"; an empty list makes repeat(-1) throw
        // IllegalArgumentException.
        sb.append(column + (names.size() == 1 ? " = ?" : " IN (?" + ", ?".repeat(names.size() - 1) + ")"));
        names.forEach(name -> values.add(name.getUnquotedName()));
    }
}
