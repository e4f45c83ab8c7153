/*
 * Builds the Apache Arrow JDBC adapter configuration used to turn result sets into Arrow batches,
 * and supplies wrappers that make result-set metadata report every column as nullable. The config
 * uses one UTC calendar for both value reading and type mapping, the library's default batch size,
 * and a consumer getter that ignores the adapter's nullability flag. Its type converter maps
 * NUMERIC and DECIMAL to Utf8, the time-zone-bearing timestamp codes to millisecond timestamps in
 * the calendar's zone, and the two Oracle binary floating types to Arrow floats. All other JDBC
 * types fall back to the library's own mapping.
 */
package com.quabevel.pro.platform.commonapi.arrow.jdbc;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Calendar;
import java.util.function.Function;

import javax.annotation.Nonnull;

import org.apache.arrow.adapter.jdbc.JdbcFieldInfo;
import org.apache.arrow.adapter.jdbc.JdbcToArrowConfig;
import org.apache.arrow.adapter.jdbc.JdbcToArrowConfigBuilder;
import org.apache.arrow.adapter.jdbc.JdbcToArrowUtils;
import org.apache.arrow.memory.BufferAllocator;
import org.apache.arrow.vector.types.FloatingPointPrecision;
import org.apache.arrow.vector.types.TimeUnit;
import org.apache.arrow.vector.types.pojo.ArrowType;

public final class JdbcToArrowSupport {

    /**
     * Vendor JDBC type codes that java.sql.Types lacks; the converter switch matches them next to
     * the standard codes.
     */
    private static final int TIMESTAMP_WITH_OFFSET = -155;
    private static final int ORACLE_BINARY_FLOAT = 100; // OracleType.BINARY_FLOAT.id
    private static final int ORACLE_BINARY_DOUBLE = 101; // OracleType.BINARY_DOUBLE.id
    private static final int ORACLE_TIMESTAMP_WITH_TIME_ZONE = -101;
    private static final int ORACLE_TIMESTAMP_WITH_LOCAL_TIME_ZONE = -102;

    private JdbcToArrowSupport() {
    }

    /**
     * Return an instance of {@link JdbcToArrowConfig} with allocator, targetBatchSize, and calendar.
     *
     * @param allocator An instance of {@link BufferAllocator}
     * @return An instance of {@link JdbcToArrowConfig}.
     */
    public static JdbcToArrowConfig jdbcToArrowConfig(BufferAllocator allocator) {
        // The same calendar instance goes to the builder and to the converter, so a timestamp
        // column's Arrow zone ID matches the calendar used when its values are read.
        Calendar calendar = JdbcToArrowUtils.getUtcCalendar();

        // The consumer getter drops the nullable flag the adapter computes and always passes true,
        // so a column whose metadata says NOT NULL is still read by a null-checking consumer.
        return new JdbcToArrowConfigBuilder()
                .setAllocator(allocator)
                .setTargetBatchSize(JdbcToArrowConfig.DEFAULT_TARGET_BATCH_SIZE)
                .setCalendar(calendar)
                // Consumers are always created as nullable
                .setJdbcConsumerGetter((arrowType, columnIndex, nullable, vector, config) ->
                        JdbcToArrowUtils.getConsumer(arrowType, columnIndex, true, vector, config))
                // Apply JdbcToArrowTypeConverter
                .setJdbcToArrowTypeConverter(jdbcToArrowTypeConverter(calendar))
                .build();
    }

    @Nonnull
    private static Function<JdbcFieldInfo, ArrowType> jdbcToArrowTypeConverter(Calendar calendar) {
        // Called once per column with its JDBC metadata; the switch picks the Arrow type from the
        // JDBC type code alone. For example, a DECIMAL(38,10) column becomes Utf8, so its
        // precision and scale do not shape the Arrow type.
        return jfi -> {
            ArrowType type;
            switch (jfi.getJdbcType()) {
                case Types.NUMERIC:
                case Types.DECIMAL:
                    type = new ArrowType.Utf8();
                    break;

                case Types.TIMESTAMP_WITH_TIMEZONE:
                case TIMESTAMP_WITH_OFFSET:
                case ORACLE_TIMESTAMP_WITH_TIME_ZONE:
                case ORACLE_TIMESTAMP_WITH_LOCAL_TIME_ZONE:
                    // With the calendar from jdbcToArrowConfig this is a millisecond timestamp
                    // tagged with the UTC zone ID, whichever of the four zone-bearing codes
                    // matched.
                    type = new ArrowType.Timestamp(TimeUnit.MILLISECOND, calendar.getTimeZone().getID());
                    break;

                case ORACLE_BINARY_FLOAT:
                    type = new ArrowType.FloatingPoint(FloatingPointPrecision.SINGLE);
                    break;

                case ORACLE_BINARY_DOUBLE:
                    type = new ArrowType.FloatingPoint(FloatingPointPrecision.DOUBLE);
                    break;

                default:
                    // Every other code, standard or vendor, goes to the library's mapping with the
                    // same calendar.
                    type = JdbcToArrowUtils.getArrowTypeFromJdbcType(jfi, calendar);
            }

            return type;
        };
    }


    /**
     * Wrap the result set so that its metadata reports every column as nullable.
     *
     * @see #nullableColumns(ResultSetMetaData)
     */
    public static ResultSet resultSetNullableColumns(ResultSet delegate) {
        // Only getMetaData is overridden here; the metadata wrapper is built on the first call and
        // the same instance is returned on every later call.
        return new ResultSetWrapper(delegate) {
            private ResultSetMetaData metaData;

            @Override
            public ResultSetMetaData getMetaData() throws SQLException {
                if (metaData == null) {
                    metaData = nullableColumns(delegate.getMetaData());
                }

                return metaData;
            }
        };
    }

    /**
     * Force all columns to be nullable.
     *
     * @see #resultSetNullableColumns(ResultSet)
     */
    public static ResultSetMetaData nullableColumns(ResultSetMetaData delegate) {
        return new ResultSetMetaDataWrapper(delegate) {
            @Override
            public int isNullable(int column) {
                // Returns ResultSetMetaData.columnNullable for any index and never consults the
                // delegate for nullability.
                return columnNullable;
            }
        };
    }
}
