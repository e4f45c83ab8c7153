/*
 * Turns an iterator of text rows into multi-row INSERT statements for one table and hands each
 * finished statement to a consumer. generate composes each column's conversions once and builds
 * the shared head. It then renders each row through toRow and toValue, which pick NULL, a bare
 * number or boolean, or a literal quoted by AbstractObjectExistsGenerator.toLiteral. Rows join the
 * current statement until the size check rejects the next one. Subclasses supply the type tests,
 * the conversions and the quote and escape characters.
 */
package com.quabevel.pro.platform.api.sql.sqlgenerator;

import com.quabevel.pro.platform.api.model.Column;
import com.quabevel.pro.platform.commonapi.dataimport.datainsert.sqlgenerator.InsertWithRowsScriptGenerator;
import com.quabevel.pro.platform.commonapi.dataimport.datainsert.sqlgenerator.option.AdvancedQueryGeneratorOptions;
import com.quabevel.pro.platform.commonapi.datatype.DataType;

import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

/**
 * Writes "INSERT INTO t (a, b) VALUES (..), (..);" statements from rows of text. Numbers and
 * booleans that parse as such are written bare, everything else as a quoted literal, which the
 * platform's conversions may then wrap.
 */
public abstract class AbstractInsertWithRowsScriptGenerator implements InsertWithRowsScriptGenerator {
    /**
     * An optional sign, then digits with an optional point or a leading point, then an optional
     * exponent: 12, -3.5, .5, 5. and 1e10 match, and an empty string does not.
     */
    private static final Pattern NUMBER = Pattern.compile("[+-]?(\\d+\\.?\\d*|\\.\\d+)([eE][+-]?\\d+)?");
    private static final String NULL = "NULL";

    private final String tableSqlPath;
    private final List<Column> columns;
    private final AdvancedQueryGeneratorOptions queryOptions;

    protected AbstractInsertWithRowsScriptGenerator(String tableSqlPath, List<Column> columns,
            AdvancedQueryGeneratorOptions queryOptions) {
        this.tableSqlPath = tableSqlPath;
        // An immutable copy, so later changes to the caller's list can't shift the order used for
        // names, types and conversions.
        this.columns = List.copyOf(columns);
        this.queryOptions = queryOptions;
    }

    /** A value as it stands in the statement. */
    public static final class InsertCell {
        public final String value;

        public InsertCell(String value) {
            this.value = value;
        }

        public InsertCell withValue(String newValue) {
            return new InsertCell(newValue);
        }
    }

    /**
     * True where an empty string must stay an empty quoted literal instead of becoming NULL.
     */
    protected abstract boolean isEnclosingDataType(@Nonnull String dataTypeName);

    protected abstract boolean isNumericDataType(@Nonnull String dataTypeName);

    protected abstract boolean isBooleanDataType(@Nonnull String dataTypeName);

    /** Applied in order to every value but NULL. */
    protected abstract List<Function<InsertCell, InsertCell>> getTypeConversionFunctions(DataType dataType,
            AdvancedQueryGeneratorOptions queryOptions);

    protected abstract char getLiteralQuoteChar();

    protected abstract char getEscapeChar();

    @Override
    public void generate(Iterator<? extends List<String>> rows, Consumer<String> statementConsumer) {
        // One composed conversion per column, index-aligned with columns and reused for every row.
        List<Function<InsertCell, InsertCell>> conversions = columns.stream()
                .map(column -> compose(getTypeConversionFunctions(column.getDataType(), queryOptions)))
                .toList();
        // Column names go in exactly as getName returns them, so columns a and b on table t give
        // INSERT INTO t (a, b) VALUES followed by a newline.
        String head = "INSERT INTO " + tableSqlPath
                + columns.stream().map(Column::getName).collect(Collectors.joining(", ", " (", ")"))
                + " VALUES\n";
        StringBuilder statement = new StringBuilder(head);
        int rowCount = 0;
        while (rows.hasNext()) {
            String row = toRow(rows.next(), conversions);
            // A row that alone exceeds the limit still gets a statement of its own.
            if (rowCount > 0 && isInsertExceedsQuerySizeLimit(statement.length() + row.length() + 2, rowCount + 1)) {
                statementConsumer.accept(statement.append(';').toString());
                statement = new StringBuilder(head);
                rowCount = 0;
            }
            statement.append(rowCount == 0 ? "" : ",\n").append(row);
            rowCount++;
        }
        // Flushes the last batch; an empty iterator produces no statement at all.
        if (rowCount > 0) {
            statementConsumer.accept(statement.append(';').toString());
        }
    }

    /**
     * Chains the functions left to right starting from identity, so an empty list leaves the cell
     * unchanged.
     */
    private static Function<InsertCell, InsertCell> compose(List<Function<InsertCell, InsertCell>> functions) {
        Function<InsertCell, InsertCell> composed = Function.identity();
        for (Function<InsertCell, InsertCell> function : functions) {
            composed = composed.andThen(function);
        }
        return composed;
    }

    private String toRow(List<String> values, List<Function<InsertCell, InsertCell>> conversions) {
        StringBuilder sb = new StringBuilder("(");
        for (int i = 0; i < columns.size(); i++) {
            // Missing trailing values become NULL, and values beyond the column count are ignored.
            String value = i < values.size() ? values.get(i) : null;
            String typeName = columns.get(i).getDataType().getName();
            String literal = toValue(value, typeName);
            // toValue returns NULL only for absent values, so the text NULL is quoted and
            // converted like any other value.
            sb.append(i == 0 ? "" : ", ")
                    .append(NULL.equals(literal) ? literal : conversions.get(i).apply(new InsertCell(literal)).value);
        }
        return sb.append(')').toString();
    }

    private String toValue(String value, String typeName) {
        // An empty string becomes NULL unless the type is enclosing, in which case it becomes an
        // empty quoted literal.
        if (value == null || (value.isEmpty() && !isEnclosingDataType(typeName))) {
            return NULL;
        }
        if (isBooleanDataType(typeName) && (value.equalsIgnoreCase("true") || value.equalsIgnoreCase("false"))) {
            return value.toUpperCase(Locale.ROOT);
        }
        // Boolean types accept numbers too, so 1 stays 1; abc for a numeric type falls through and
        // is quoted.
        if ((isNumericDataType(typeName) || isBooleanDataType(typeName)) && NUMBER.matcher(value).matches()) {
            return value;
        }
        // With quote and escape both set to ', O'Brien becomes 'O''Brien'.
        return AbstractObjectExistsGenerator.toLiteral(value, getLiteralQuoteChar(), getEscapeChar());
    }
}
