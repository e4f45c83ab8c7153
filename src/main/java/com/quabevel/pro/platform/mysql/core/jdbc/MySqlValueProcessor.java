/*
 * Converts MySQL result values for display on top of the shared value processor. The numeric and
 * boolean checks, and the binary, bit and spatial checks, all use the MySQL data type checker on
 * type names. Binary, bit and spatial values become hex text, and every other type falls back to
 * the base conversion.
 */
package com.quabevel.pro.platform.mysql.core.jdbc;

import com.quabevel.pro.platform.commonapi.datatype.BaseDataType;
import com.quabevel.pro.platform.commonapi.query.execution.reader.AbstractValueProcessor;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.HexFormat;

import static com.quabevel.pro.platform.mysql.core.datatype.MySqlDataTypeChecker.MYSQL_DATA_TYPE_CHECKER;

public class MySqlValueProcessor extends AbstractValueProcessor {
    /**
     * Upper-case hex with no separators; for example, bytes 0x0A and 0xFF format as 0AFF.
     */
    private static final HexFormat HEX = HexFormat.of().withUpperCase();

    public MySqlValueProcessor(boolean valueAsString) {
        super(valueAsString);
    }

    /**
     * Only the original MySQL type name decides; the JDBC type name is ignored here and in
     * isBooleanDataType.
     */
    @Override
    protected boolean isNumericDataType(String jdbcDataType, String originalDataType) {
        return MYSQL_DATA_TYPE_CHECKER.isNumericDataType(originalDataType);
    }

    @Override
    protected boolean isBooleanDataType(String jdbcDataType, String originalDataType) {
        return MYSQL_DATA_TYPE_CHECKER.isBooleanDataType(originalDataType);
    }

    /**
     * Displays binary, bit and spatial values as upper-case hex text. Fixed binary
     * columns are right-padded with zero bytes, so that trailing padding is dropped
     * while inner zero bytes are kept.
     */
    @Override
    protected String getStringValue(ResultSet resultSet, int idx, BaseDataType dataType) throws SQLException {
        String name = dataType.getName();
        if (MYSQL_DATA_TYPE_CHECKER.isBinaryDataType(name)
            || MYSQL_DATA_TYPE_CHECKER.isBitDataType(name)
            || MYSQL_DATA_TYPE_CHECKER.isSpatialDataType(name)) {
            byte[] bytes = resultSet.getBytes(idx);
            // SQL NULL stays null rather than becoming hex text.
            if (bytes == null) {
                return null;
            }
            if (MYSQL_DATA_TYPE_CHECKER.isFixedBinaryDataType(name)) {
                bytes = trimTrailingZeroBytes(bytes);
            }
            return HEX.formatHex(bytes);
        }
        return super.getStringValue(resultSet, idx, dataType);
    }

    /**
     * Scans back from the end while bytes are zero. For 41 00 42 00 00, end stops at 3, giving 41
     * 00 42 and hex 410042; an all-zero value trims to no bytes.
     */
    private static byte[] trimTrailingZeroBytes(byte[] bytes) {
        int end = bytes.length;
        while (end > 0 && bytes[end - 1] == 0) {
            end--;
        }
        // The array is copied only when something was trimmed; otherwise the input array is
        // returned as is.
        return end == bytes.length ? bytes : Arrays.copyOf(bytes, end);
    }
}
