/*
 * Adapts the shared converter to MySQL by supplying its primitive types. For TIME, DATETIME and
 * TIMESTAMP names, it turns a reported precision into a fractional seconds value. Any other name,
 * or a null precision, makes getCustomInfo return null.
 */
package com.quabevel.pro.platform.mysql.core.datatype;

import static com.quabevel.pro.platform.mysql.core.datatype.MySqlDataTypeChecker.MYSQL_DATA_TYPE_CHECKER;

import com.quabevel.pro.platform.commonapi.datatype.AbstractDataTypeConverter;
import com.quabevel.pro.platform.commonapi.datatype.BaseDataType;

public final class MySqlDataTypeConverter extends AbstractDataTypeConverter {
    public static final MySqlDataTypeConverter DATA_TYPE_CONVERTER = new MySqlDataTypeConverter();

    private static final long TIME_PRECISION_WITHOUT_FSP = 10;
    private static final long DATETIME_PRECISION_WITHOUT_FSP = 19;

    private MySqlDataTypeConverter() {
        super(MySqlDataTypes.PRIMITIVE_DATA_TYPES);
    }

    @Override
    protected BaseDataType getCustomInfo(String name, Long precision, Integer scale) {
        if (precision == null) {
            return null;
        }

        if (MYSQL_DATA_TYPE_CHECKER.isTimeDataType(name)) {
            // Example: a TIME precision of 14 gives 14 - 10 - 1 = 3, while 10 or 11 gives 0.
            return withFsp(name, precision, TIME_PRECISION_WITHOUT_FSP);
        } else if (MYSQL_DATA_TYPE_CHECKER.isDatetimeDataType(name)
                || MYSQL_DATA_TYPE_CHECKER.isTimestampDataType(name)) {
            // Example: a DATETIME or TIMESTAMP precision of 26 gives 26 - 19 - 1 = 6.
            return withFsp(name, precision, DATETIME_PRECISION_WITHOUT_FSP);
        }

        return null;
    }

    private static BaseDataType withFsp(String name, long precision, long precisionWithoutFsp) {
        // The second argument is null, so only the name and the derived value are carried.
        return new BaseDataType(name, null, toFsp(precision, precisionWithoutFsp));
    }

    // Fractional seconds precision: digits beyond the base length, minus the decimal point.
    private static int toFsp(long precision, long precisionWithoutFsp) {
        return precision <= precisionWithoutFsp ? 0 : (int) (precision - precisionWithoutFsp - 1);
    }
}
