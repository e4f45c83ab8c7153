/*
 * Renders import rows as Teradata INSERT statements through the shared base class, which asks this
 * class which types are quoted, numeric or boolean and how cell values are converted. The size
 * check reports over the limit for any batch of more than one row, whatever its size. The
 * apostrophe serves as both the literal quote and the escape, so quotes inside values are doubled.
 */
package com.quabevel.pro.platform.teradata.core.dataimport.datainsert.sqlgenerator;

import com.quabevel.pro.platform.api.model.Column;
import com.quabevel.pro.platform.api.sql.sqlgenerator.AbstractInsertWithRowsScriptGenerator;
import com.quabevel.pro.platform.commonapi.dataimport.datainsert.sqlgenerator.option.AdvancedQueryGeneratorOptions;
import com.quabevel.pro.platform.commonapi.datatype.DataType;
import com.quabevel.pro.platform.teradata.core.datatype.TeradataDataTypes;

import java.util.List;
import java.util.function.Function;

import javax.annotation.Nonnull;

/**
 * Teradata takes one row per INSERT ... VALUES, so every row is a statement of its own. Dates and
 * timestamps are converted with the import's formats where given.
 */
class TeradataInsertWithRowsScriptGenerator extends AbstractInsertWithRowsScriptGenerator {
    private static final char QUOTE = '\'';

    TeradataInsertWithRowsScriptGenerator(String tableSqlPath, List<Column> columns,
            AdvancedQueryGeneratorOptions queryOptions) {
        super(tableSqlPath, columns, queryOptions);
    }

    @Override
    public boolean isInsertExceedsQuerySizeLimit(int statementSize, int rowCount) {
        // Statement size is ignored: 1 row gives false, 2 rows give true.
        return rowCount > 1;
    }

    @Override
    protected boolean isEnclosingDataType(@Nonnull String dataTypeName) {
        // JSON values are quoted like text.
        return TeradataDataTypes.isOneOf(dataTypeName, TeradataDataTypes.CHAR, TeradataDataTypes.VARCHAR,
                TeradataDataTypes.CLOB, TeradataDataTypes.JSON);
    }

    @Override
    protected boolean isNumericDataType(@Nonnull String dataTypeName) {
        return TeradataDataTypes.isOneOf(dataTypeName, TeradataDataTypes.BYTEINT, TeradataDataTypes.SMALLINT,
                TeradataDataTypes.INTEGER, TeradataDataTypes.BIGINT, TeradataDataTypes.DECIMAL,
                TeradataDataTypes.FLOAT);
    }

    @Override
    protected boolean isBooleanDataType(@Nonnull String dataTypeName) {
        // No type is ever treated as boolean.
        return false;
    }

    @Override
    protected List<Function<InsertCell, InsertCell>> getTypeConversionFunctions(DataType dataType,
            AdvancedQueryGeneratorOptions queryOptions) {
        String format = null;
        // Only DATE and TIMESTAMP are looked at; TIME and every other type get no conversion.
        if (TeradataDataTypes.DATE.isNamed(dataType.getName())) {
            format = queryOptions.dateTimeOptions().dateFormat();
        } else if (TeradataDataTypes.TIMESTAMP.isNamed(dataType.getName())) {
            format = queryOptions.dateTimeOptions().dateTimeFormat();
        }
        // With no format, or a blank one, the cell is written unchanged.
        if (format == null || format.isBlank()) {
            return List.of();
        }
        String typeName = dataType.getName();
        // Apostrophes in the format are doubled; e.g. DATE with format YYYY-MM-DD turns value v
        // into CAST(v AS DATE FORMAT 'YYYY-MM-DD').
        String formatLiteral = QUOTE + format.replace("'", "''") + QUOTE;
        return List.of(cell -> cell.withValue("CAST(%s AS %s FORMAT %s)".formatted(cell.value, typeName,
                formatLiteral)));
    }

    @Override
    protected char getLiteralQuoteChar() {
        return QUOTE;
    }

    @Override
    protected char getEscapeChar() {
        return QUOTE;
    }
}
