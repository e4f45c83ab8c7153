package com.quabevel.core.assistantai.infrastructure.rendering;

import com.quabevel.core.assistantai.agentv2.api.ApproximateTokenCounter;
import com.quabevel.pro.common.exceptions.QuabevelRuntimeException;
import com.fasterxml.jackson.databind.SequenceWriter;
import com.fasterxml.jackson.dataformat.csv.CsvMapper;
import com.fasterxml.jackson.dataformat.csv.CsvSchema;

import java.io.StringWriter;
import java.util.List;

/**
 * Serializes rows into a CSV body, measuring tokens as each row is written so the body can stop at
 * a token limit.
 */
final class CsvBody {

    /** The serialized body plus whether the token limit cut off the rows. */
    record Written(String csv, boolean tokenOverflow) {}

    private static final CsvMapper CSV = new CsvMapper();

    private CsvBody() {}

    /**
     * Serializes the rows to CSV while counting tokens; once a row pushes past the limit the body is
     * rolled back to the last row within the limit and the rest of the rows are left unread.
     *
     * @param maxTokens the token limit, or {@code 0} (or less) for no limit
     */
    static Written write(List<DataRow.Column> columns, Iterable<List<String>> rows, long maxTokens) {
        var schema = CsvSchema.builder().setUseHeader(true);
        columns.forEach(column -> schema.addColumn(column.name(), CsvSchema.ColumnType.STRING));
        var out = new StringWriter();
        var counter = new ApproximateTokenCounter();
        boolean overflow = false;
        // The "\n" row separator keeps the body consistent with the "\n"-terminated section
        // markers the renderer wraps around it.
        try (SequenceWriter writer = CSV.writer(schema.build().withLineSeparator("\n")).writeValues(out)) {
            for (List<String> row : rows) {
                // The buffer length here marks the end of the last row that fitted, which is the
                // point any rollback returns to.
                int boundary = out.getBuffer().length();
                // Written by position so columns that share a name each keep their own value; a
                // shorter row still throws, and extra values are still ignored.
                writer.write(row.subList(0, columns.size()));
                writer.flush(); // bring this row's chars into the buffer before measuring them
                if (maxTokens > 0) {
                    // The counter is cumulative, so only this row's new characters are added.
                    // Example: with a limit of 100 and rows costing 60 and 50 tokens, the second
                    // row reaches 110. That row is dropped, one row remains, and overflow is true.
                    counter.add(out.getBuffer().substring(boundary));
                    if (counter.count() > maxTokens) {
                        out.getBuffer().setLength(boundary); // drop the row that crossed the limit
                        overflow = true;
                        break; // leaves the rest of the rows unread
                    }
                }
            }
        } catch (Exception e) {
            throw new QuabevelRuntimeException("dataBlock serialization failed", e);
        }
        return new Written(out.toString(), overflow);
    }
}
