/*
 * Part of the Flight SQL stand-in (see FlightSqlStandIn): answers the Flight SQL calls a JDBC client makes from an
 * H2 database whose schemas are project paths and whose tables are dataset paths. Queries run on H2 and come back
 * as Arrow batches; everything it does not answer (updates among them: the service is read-only) stays unimplemented.
 */
package stubs.flightsql;

import com.google.protobuf.Any;
import com.google.protobuf.ByteString;
import com.google.protobuf.Message;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.channels.Channels;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.arrow.adapter.jdbc.JdbcToArrow;
import org.apache.arrow.adapter.jdbc.JdbcToArrowConfig;
import org.apache.arrow.adapter.jdbc.JdbcToArrowConfigBuilder;
import org.apache.arrow.adapter.jdbc.JdbcToArrowUtils;
import org.apache.arrow.flight.CallStatus;
import org.apache.arrow.flight.FlightDescriptor;
import org.apache.arrow.flight.FlightEndpoint;
import org.apache.arrow.flight.FlightInfo;
import org.apache.arrow.flight.Result;
import org.apache.arrow.flight.Ticket;
import org.apache.arrow.flight.sql.NoOpFlightSqlProducer;
import org.apache.arrow.flight.sql.SqlInfoBuilder;
import org.apache.arrow.flight.sql.impl.FlightSql;
import org.apache.arrow.memory.BufferAllocator;
import org.apache.arrow.vector.BaseVariableWidthVector;
import org.apache.arrow.vector.VectorLoader;
import org.apache.arrow.vector.VectorSchemaRoot;
import org.apache.arrow.vector.VectorUnloader;
import org.apache.arrow.vector.ipc.WriteChannel;
import org.apache.arrow.vector.ipc.message.MessageSerializer;
import org.apache.arrow.vector.types.pojo.Schema;

final class H2FlightSqlProducer extends NoOpFlightSqlProducer {
    static final String SERVER_NAME = "Flight SQL stand-in";

    // H2's own schemas are no projects
    private static final Set<String> SYSTEM_SCHEMAS = Set.of("information_schema", "public");

    private final BufferAllocator allocator;
    private final String url;
    private final String searchPath;
    private final JdbcToArrowConfig arrowConfig;
    private final Map<ByteString, String> preparedQueries = new ConcurrentHashMap<>();
    private final SqlInfoBuilder sqlInfo = new SqlInfoBuilder()
            .withFlightSqlServerName(SERVER_NAME)
            .withFlightSqlServerVersion("1.0")
            .withFlightSqlServerReadOnly(true);

    H2FlightSqlProducer(BufferAllocator allocator, String url) throws SQLException {
        this.allocator = allocator;
        this.url = url;
        this.arrowConfig = new JdbcToArrowConfigBuilder(allocator, null).build();
        var schemas = new ArrayList<String>();
        try (var connection = DriverManager.getConnection(url);
             var rows = connection.getMetaData().getSchemas()) {
            while (rows.next()) {
                if (!isSystemSchema(rows.getString("TABLE_SCHEM"))) {
                    schemas.add(quote(rows.getString("TABLE_SCHEM")));
                }
            }
        }
        this.searchPath = String.join(", ", schemas);
    }

    /** Queries name a dataset by its path alone, so every project schema is searched. */
    private Connection connect() throws SQLException {
        var connection = DriverManager.getConnection(url);
        try (var statement = connection.createStatement()) {
            statement.execute("SET SCHEMA_SEARCH_PATH " + searchPath);
        } catch (SQLException e) {
            connection.close();
            throw e;
        }
        return connection;
    }

    @Override
    public void createPreparedStatement(FlightSql.ActionCreatePreparedStatementRequest request, CallContext context,
                                        StreamListener<Result> listener) {
        try (var connection = connect(); var statement = connection.prepareStatement(request.getQuery())) {
            var handle = ByteString.copyFromUtf8(UUID.randomUUID().toString());
            var result = FlightSql.ActionCreatePreparedStatementResult.newBuilder().setPreparedStatementHandle(handle);
            // no result columns: the client takes it for an update, which this read-only service refuses
            ResultSetMetaData columns = statement.getMetaData();
            if (columns != null) {
                result.setDatasetSchema(ByteString.copyFrom(serialize(schemaOf(columns))));
            }
            preparedQueries.put(handle, request.getQuery());
            listener.onNext(new Result(Any.pack(result.build()).toByteArray()));
            listener.onCompleted();
        } catch (SQLException e) {
            listener.onError(failure(e));
        }
    }

    @Override
    public void closePreparedStatement(FlightSql.ActionClosePreparedStatementRequest request, CallContext context,
                                       StreamListener<Result> listener) {
        preparedQueries.remove(request.getPreparedStatementHandle());
        listener.onCompleted();
    }

    @Override
    public FlightInfo getFlightInfoPreparedStatement(FlightSql.CommandPreparedStatementQuery command,
                                                     CallContext context, FlightDescriptor descriptor) {
        var query = preparedQuery(command.getPreparedStatementHandle());
        try (var connection = connect(); var statement = connection.prepareStatement(query)) {
            return flightInfo(schemaOf(statement.getMetaData()), descriptor, command);
        } catch (SQLException e) {
            throw failure(e);
        }
    }

    @Override
    public void getStreamPreparedStatement(FlightSql.CommandPreparedStatementQuery command, CallContext context,
                                           ServerStreamListener listener) {
        // The stored text runs as a plain statement, so no parameter values are bound here,
        // whereas a Flight SQL server binds the values a client sends for a prepared statement.
        var query = preparedQuery(command.getPreparedStatementHandle());
        try (var connection = connect(); var statement = connection.createStatement();
             var rows = statement.executeQuery(query);
             var batches = JdbcToArrow.sqlToArrowVectorIterator(rows, arrowConfig);
             var root = VectorSchemaRoot.create(schemaOf(rows.getMetaData()), allocator)) {
            // one root goes out for the whole stream; each batch read from H2 is loaded into it in turn
            var loader = new VectorLoader(root);
            listener.start(root);
            while (batches.hasNext()) {
                try (var batch = batches.next(); var record = new VectorUnloader(batch).getRecordBatch()) {
                    loader.load(record);
                    listener.putNext();
                }
            }
            listener.completed();
        } catch (SQLException | IOException e) {
            listener.error(failure(e));
        }
    }

    @Override
    public FlightInfo getFlightInfoSqlInfo(FlightSql.CommandGetSqlInfo request, CallContext context,
                                           FlightDescriptor descriptor) {
        return flightInfo(Schemas.GET_SQL_INFO_SCHEMA, descriptor, request);
    }

    @Override
    public void getStreamSqlInfo(FlightSql.CommandGetSqlInfo command, CallContext context,
                                 ServerStreamListener listener) {
        sqlInfo.send(command.getInfoList(), listener);
    }

    @Override
    public FlightInfo getFlightInfoCatalogs(FlightSql.CommandGetCatalogs request, CallContext context,
                                            FlightDescriptor descriptor) {
        return flightInfo(Schemas.GET_CATALOGS_SCHEMA, descriptor, request);
    }

    @Override
    public void getStreamCatalogs(CallContext context, ServerStreamListener listener) {
        send(Schemas.GET_CATALOGS_SCHEMA, listener, connection -> rows(connection.getMetaData().getCatalogs(),
                row -> new Object[] {row.getString("TABLE_CAT")}));
    }

    @Override
    public FlightInfo getFlightInfoSchemas(FlightSql.CommandGetDbSchemas request, CallContext context,
                                           FlightDescriptor descriptor) {
        return flightInfo(Schemas.GET_SCHEMAS_SCHEMA, descriptor, request);
    }

    @Override
    public void getStreamSchemas(FlightSql.CommandGetDbSchemas command, CallContext context,
                                 ServerStreamListener listener) {
        var catalog = command.hasCatalog() ? command.getCatalog() : null;
        var pattern = command.hasDbSchemaFilterPattern() ? command.getDbSchemaFilterPattern() : null;
        send(Schemas.GET_SCHEMAS_SCHEMA, listener, connection -> rows(connection.getMetaData().getSchemas(catalog, pattern),
                row -> isSystemSchema(row.getString("TABLE_SCHEM")) ? null
                        : new Object[] {row.getString("TABLE_CATALOG"), row.getString("TABLE_SCHEM")}));
    }

    @Override
    public FlightInfo getFlightInfoTables(FlightSql.CommandGetTables request, CallContext context,
                                          FlightDescriptor descriptor) {
        return flightInfo(request.getIncludeSchema() ? Schemas.GET_TABLES_SCHEMA : Schemas.GET_TABLES_SCHEMA_NO_SCHEMA,
                descriptor, request);
    }

    @Override
    public void getStreamTables(FlightSql.CommandGetTables command, CallContext context,
                                ServerStreamListener listener) {
        var catalog = command.hasCatalog() ? command.getCatalog() : null;
        var schemaPattern = command.hasDbSchemaFilterPattern() ? command.getDbSchemaFilterPattern() : null;
        var tablePattern = command.hasTableNameFilterPattern() ? command.getTableNameFilterPattern() : null;
        var types = command.getTableTypesCount() == 0 ? null : command.getTableTypesList().toArray(String[]::new);
        var includeSchema = command.getIncludeSchema();
        send(includeSchema ? Schemas.GET_TABLES_SCHEMA : Schemas.GET_TABLES_SCHEMA_NO_SCHEMA, listener, connection ->
                rows(connection.getMetaData().getTables(catalog, schemaPattern, tablePattern, types), row -> {
                    var schema = row.getString("TABLE_SCHEM");
                    if (isSystemSchema(schema)) {
                        return null;
                    }
                    var table = row.getString("TABLE_NAME");
                    var values = new Object[] {row.getString("TABLE_CAT"), schema, table, row.getString("TABLE_TYPE")};
                    return includeSchema ? append(values, serialize(tableSchema(connection, schema, table))) : values;
                }));
    }

    @Override
    public FlightInfo getFlightInfoTableTypes(FlightSql.CommandGetTableTypes request, CallContext context,
                                              FlightDescriptor descriptor) {
        return flightInfo(Schemas.GET_TABLE_TYPES_SCHEMA, descriptor, request);
    }

    @Override
    public void getStreamTableTypes(CallContext context, ServerStreamListener listener) {
        send(Schemas.GET_TABLE_TYPES_SCHEMA, listener, connection -> rows(connection.getMetaData().getTableTypes(),
                row -> new Object[] {row.getString("TABLE_TYPE")}));
    }

    private String preparedQuery(ByteString handle) {
        var query = preparedQueries.get(handle);
        if (query == null) {
            throw CallStatus.NOT_FOUND.withDescription("Unknown prepared statement").toRuntimeException();
        }
        return query;
    }

    private Schema tableSchema(Connection connection, String schema, String table) throws SQLException {
        try (var statement = connection.prepareStatement("SELECT * FROM " + quote(schema) + "." + quote(table))) {
            return schemaOf(statement.getMetaData());
        }
    }

    private Schema schemaOf(ResultSetMetaData columns) throws SQLException {
        return JdbcToArrowUtils.jdbcToArrowSchema(columns, arrowConfig);
    }

    /** The ticket carries the request itself, so the stream call answers it again. */
    private static FlightInfo flightInfo(Schema schema, FlightDescriptor descriptor, Message request) {
        return new FlightInfo(schema, descriptor,
                List.of(new FlightEndpoint(new Ticket(Any.pack(request).toByteArray()))), -1, -1);
    }

    /** Writes metadata rows; every column of the Flight SQL metadata schemas is text or binary. */
    private void send(Schema schema, ServerStreamListener listener, RowsReader reader) {
        try (var connection = connect(); var root = VectorSchemaRoot.create(schema, allocator)) {
            var rows = reader.read(connection);
            root.allocateNew();
            for (int row = 0; row < rows.size(); row++) {
                for (int column = 0; column < schema.getFields().size(); column++) {
                    var vector = (BaseVariableWidthVector) root.getVector(column);
                    var value = rows.get(row)[column];
                    if (value == null) {
                        vector.setNull(row);
                    } else {
                        vector.setSafe(row, value instanceof byte[] bytes ? bytes
                                : value.toString().getBytes(StandardCharsets.UTF_8));
                    }
                }
            }
            root.setRowCount(rows.size());
            listener.start(root);
            listener.putNext();
            listener.completed();
        } catch (SQLException e) {
            listener.error(failure(e));
        }
    }

    private static List<Object[]> rows(ResultSet resultSet, RowMapper mapper) throws SQLException {
        var result = new ArrayList<Object[]>();
        try (resultSet) {
            while (resultSet.next()) {
                var row = mapper.map(resultSet);
                if (row != null) {
                    result.add(row);
                }
            }
        }
        return result;
    }

    private static Object[] append(Object[] values, Object value) {
        var result = Arrays.copyOf(values, values.length + 1);
        result[values.length] = value;
        return result;
    }

    private static byte[] serialize(Schema schema) {
        try (var out = new ByteArrayOutputStream()) {
            MessageSerializer.serialize(new WriteChannel(Channels.newChannel(out)), schema);
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static boolean isSystemSchema(String schema) {
        return SYSTEM_SCHEMAS.contains(schema.toLowerCase());
    }

    private static String quote(String identifier) {
        return '"' + identifier.replace("\"", "\"\"") + '"';
    }

    private static RuntimeException failure(Exception e) {
        return CallStatus.INVALID_ARGUMENT.withDescription(e.getMessage()).withCause(e).toRuntimeException();
    }

    private interface RowsReader {
        List<Object[]> read(Connection connection) throws SQLException;
    }

    private interface RowMapper {
        Object[] map(ResultSet row) throws SQLException;
    }
}
