package com.quabevel.core.assistantai.agentv2.api;

import com.quabevel.pro.common.exceptions.QuabevelRuntimeException;
import com.fasterxml.jackson.dataformat.csv.CsvMapper;
import com.fasterxml.jackson.dataformat.csv.CsvSchema;
import com.fasterxml.jackson.dataformat.yaml.YAMLGenerator;
import com.fasterxml.jackson.dataformat.yaml.YAMLMapper;

import java.io.StringWriter;
import java.lang.reflect.RecordComponent;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Built-in serialization for tool return values.
 *
 * <p>Plain {@code String} returns the model sees as is. Any other return
 * values are serialized: records are rendered either as YAML (nested or scalar
 * structures, via {@link #yaml}) and lists as CSV (the most token-efficient
 * representation for list data, via {@link #csv}).
 *
 * <p>Methods throw {@link QuabevelRuntimeException} on serialization failure;
 * a tool can catch these errors and turn them into valid tool results.
 *
 */
public final class ToolOutputFormat {

    /**
     * Static helpers only; never instantiated.
     */
    private ToolOutputFormat() {}

    /**
     * Serializes the object graph to YAML, without the leading document
     * marker. Nested records, lists and maps nest as indented blocks;
     * scalars stringify.
     */
    public static String yaml(Object data) {
        try {
            // A new mapper is built on each call with the "---" document marker turned off.
            YAMLMapper yaml =
                    YAMLMapper.builder().disable(YAMLGenerator.Feature.WRITE_DOC_START_MARKER)
                            .build();
            return yaml.writeValueAsString(data);
        } catch (Exception e) {
            throw new QuabevelRuntimeException("Failed to serialize to YAML", e);
        }
    }

    /**
     * Serializes record rows to CSV: a header row from the component names,
     * one line per row. Column values come from the record accessors
     * (null -> empty); a component that fails to read becomes an empty column,
     * never an error.
     */
    public static <T extends Record> String csv(List<T> rows) {
        if (rows.isEmpty()) {
            // Empty input gives "" with no header line, since there is no record to take column
            // names from.
            return "";
        }

        // Columns come from the first row's class only. If a later row is another record type,
        // each accessor call fails and is caught, so that row is all empty cells. Example: rows
        // A(x,y), B(z) give header x,y and an empty second row.
        RecordComponent[] components = rows.getFirst().getClass().getRecordComponents();
        String[] columns =
                Arrays.stream(components).map(RecordComponent::getName).toArray(String[]::new);
        List<Map<String, String>> maps = rows.stream().map(row -> {
            Map<String, String> map = new LinkedHashMap<>();
            for (RecordComponent component : components) {
                try {
                    Object value = component.getAccessor().invoke(row);
                    // String.valueOf renders any value through toString, e.g. 3.5 as "3.5" and a
                    // nested record as its toString text.
                    map.put(component.getName(), value == null ? "" : String.valueOf(value));
                } catch (Exception e) {
                    map.put(component.getName(), "");
                }
            }
            return map;
        }).toList();
        // Column order follows record component declaration order.
        return csv(maps, columns);
    }

    /**
     * Serializes maps to CSV under the given columns (which fixes the
     * order): a header line, then one row per map. Missing and null
     * values render empty.
     */
    public static String csv(List<Map<String, String>> rows, String... columns) {
        // setUseHeader(true) writes the column names as the first line.
        CsvSchema.Builder schemaBuilder = CsvSchema.builder().setUseHeader(true);
        for (String col : columns) {
            schemaBuilder.addColumn(col);
        }
        CsvSchema schema = schemaBuilder.build();

        try {
            StringWriter sw = new StringWriter();
            CsvMapper csv = new CsvMapper();
            // close() flushes into the StringWriter, so sw holds the full text only after it
            // returns.
            csv.writer(schema)
                    .writeValues(sw) // Writes csv
                    .writeAll(rows)  // Add rows
                    .close();        // Flush buffer

            return sw.toString();
        } catch (Exception e) {
            throw new QuabevelRuntimeException("Failed to serialize to CSV", e);
        }
    }
}
