/*
 * Generates multi-row INSERT scripts for a MySQL table by supplying MySQL rules to a shared insert
 * generator: which type names are enclosed, numeric or boolean, which quote and escape characters
 * literals use, and when a statement is too large. The qualified target path is resolved once in
 * the constructor. For each column type it supplies rewrites applied to cell values: binary and
 * bit values get a hex prefix, and date, datetime and timestamp values are wrapped in STR_TO_DATE
 * when a matching format is configured.
 */
package com.quabevel.pro.platform.mysql.core.sql.sqlgenerator.datainsert;

import static com.quabevel.pro.platform.mysql.core.datatype.MySqlDataTypeChecker.MYSQL_DATA_TYPE_CHECKER;

import com.quabevel.pro.common.utils.CommonStringUtils;
import com.quabevel.pro.platform.api.model.Column;
import com.quabevel.pro.platform.api.model.fqn.DbObjectFqn;
import com.quabevel.pro.platform.api.sql.sqlgenerator.AbstractInsertWithRowsScriptGenerator;
import com.quabevel.pro.platform.commonapi.dataimport.datainsert.sqlgenerator.option.AdvancedQueryGeneratorOptions;
import com.quabevel.pro.platform.commonapi.datatype.DataType;
import com.quabevel.pro.platform.mysql.core.sql.MySqlSqlPathAndOverridesGenerator;

import java.util.List;
import java.util.function.Function;

import javax.annotation.Nonnull;

public class MySqlInsertWithRowsScriptGenerator extends AbstractInsertWithRowsScriptGenerator {

    /**
     * 1024 * 1024 = 1,048,576, compared against the statement size passed to
     * isInsertExceedsQuerySizeLimit.
     */
    public static final int QUERY_SIZE_LIMIT = 1024 * 1024;

    /**
     * The same quote serves for literals and for the STR_TO_DATE format.
     */
    private static final char SQL_LITERAL_QUOTE = '\'';

    public MySqlInsertWithRowsScriptGenerator(DbObjectFqn tableFqn, List<Column> columns, AdvancedQueryGeneratorOptions queryOptions) {
        super(MySqlSqlPathAndOverridesGenerator.getMySqlDbObjectInDatabaseQualifiedSqlPath(tableFqn), columns, queryOptions);
    }

    @Override
    protected boolean isEnclosingDataType(@Nonnull String dataTypeName) {
        return MYSQL_DATA_TYPE_CHECKER.isEnclosingDataType(dataTypeName);
    }

    @Override
    protected boolean isNumericDataType(@Nonnull String dataTypeName) {
        return MYSQL_DATA_TYPE_CHECKER.isNumericDataType(dataTypeName);
    }

    @Override
    protected boolean isBooleanDataType(@Nonnull String dataTypeName) {
        return MYSQL_DATA_TYPE_CHECKER.isBooleanDataType(dataTypeName);
    }

    @Override
    protected List<Function<InsertCell, InsertCell>> getTypeConversionFunctions(DataType dataType, AdvancedQueryGeneratorOptions queryOptions) {
        String typeName = dataType.getName();
        // Binary and bit checks come first, so such a type never gets a date conversion even when
        // a date format is set.
        if (MYSQL_DATA_TYPE_CHECKER.isBinaryDataType(typeName) || MYSQL_DATA_TYPE_CHECKER.isBitDataType(typeName)) {
            return List.of(hexIntroducerFunction());
        } else {
            String dateFormat = queryOptions.dateTimeOptions().dateFormat();
            String dateTimeFormat = queryOptions.dateTimeOptions().dateTimeFormat();
            // A blank format means no conversion, so the cell value stays as the base class
            // produced it. DATE uses the date format, while DATETIME and TIMESTAMP share the
            // date-time format.
            if (MYSQL_DATA_TYPE_CHECKER.isDateDataType(typeName) && !CommonStringUtils.isBlank(dateFormat)) {
                return List.of(strToDateFunction(dateFormat));
            } else if (isDatetimeLikeDataType(typeName) && !CommonStringUtils.isBlank(dateTimeFormat)) {
                return List.of(strToDateFunction(dateTimeFormat));
            } else {
                return List.of();
            }
        }
    }

    private static boolean isDatetimeLikeDataType(String typeName) {
        return MYSQL_DATA_TYPE_CHECKER.isDatetimeDataType(typeName) || MYSQL_DATA_TYPE_CHECKER.isTimestampDataType(typeName);
    }

    @Override
    protected char getLiteralQuoteChar() {
        return SQL_LITERAL_QUOTE;
    }

    private static Function<InsertCell, InsertCell> hexIntroducerFunction() {
        // For a value rendered as '0A' this yields X'0A', MySQL's hexadecimal literal form.
        return cell -> cell.withValue("X" + cell.value);
    }

    private static Function<InsertCell, InsertCell> strToDateFunction(String format) {
        // The format is embedded as a quoted literal with each single quote doubled: format %d'%m
        // gives STR_TO_DATE(value, '%d''%m').
        return cell -> cell.withValue("STR_TO_DATE(%s, %s%s%s)"
                .formatted(cell.value, SQL_LITERAL_QUOTE, format.replace(String.valueOf(SQL_LITERAL_QUOTE), "''"), SQL_LITERAL_QUOTE));
    }

    @Override
    protected char getEscapeChar() {
        // backslash escapes under the default sql_mode, so it escapes quotes and itself
        return '\\';
    }

    @Override
    public boolean isInsertExceedsQuerySizeLimit(int statementSize, int rowCount) {
        // Only the statement size is checked and rowCount plays no part; a statement of exactly
        // QUERY_SIZE_LIMIT still counts as within the limit.
        return statementSize > QUERY_SIZE_LIMIT;
    }
}
