package com.quabevel.core.assistantai.infrastructure.rendering;

import com.quabevel.core.assistantai.core.rendering.BlockSpec;
import com.quabevel.pro.common.exceptions.QuabevelRuntimeException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import javax.annotation.Nullable;

/**
 * Renders data blocks into fenced markdown.
 *
 * <p>{@link #render(DataTable)} frames one complete table; {@link #render(Iterable)} frames any
 * {@link DataRow} stream, splitting it into one block per header via {@link #render(DataBlock)}.
 * Standing blocks ({@link #pending}, {@link #failed}), the {@link #kpi} wrapper and
 * {@link #conclusion} fences are framed here as well.
 *
 * <p>An answered block looks like this — the optional {@code "schema"} array, a CSV body, and a
 * footer:
 * <pre>
 * ```query-result
 * {"id":"r2","spec":"QUERY","state":"ANSWERED","schema":[{"name":"id","type":"NUMBER"},{"name":"label","type":"STRING"}]}
 * --- header end ---
 * id,label
 * 1,first
 * 2,second
 * --- data end ---
 * {"totalRows":2,"durationMs":1820,"dataTruncated":false,"tokenOverflow":false}
 * --- footer end ---
 * ```
 * </pre>
 *
 * <p>Header and footer are one-line JSON; the CSV body lies between the terminators. {@code "schema"}
 * is carried only for an answered {@code QUERY} block. The footer always carries
 * {@code tokenOverflow}; its other fields appear only when known.</p>
 */
public final class MarkdownDataBlockRenderer {

    /** Token limit for a CSV body; rows past it are dropped and the footer reports {@code tokenOverflow}. */
    public static final long DEFAULT_TOKEN_LIMIT = 50_000;

    /** Token limit value meaning no limit. */
    private static final long UNLIMITED = 0;

    private static final String QUERY_RESULT = "query-result";
    private static final String KPI = "kpi";
    private static final String CONCLUSION = "conclusion";

    private static final int OUTER_FENCE = 4;
    private static final int FENCE = 3;
    private static final Pattern BACKTICKS = Pattern.compile("`+");

    private MarkdownDataBlockRenderer() {}

    /** One complete table, framed — a {@link #render(Iterable) render} of a stream holding exactly one. */
    public static String render(DataTable table) {
        // The cast selects the stream overload. Without it, this call would resolve to itself and
        // recurse.
        return render((Iterable<DataRow>) table);
    }

    /**
     * Frames a stream into blocks: each {@link DataRow.DataHeader} frames the table before it and
     * starts a new one, each {@link DataRow.DataFooter} frames the current table, and whatever remains
     * frames without a footer, so a stream with no footers still renders all of its rows.
     */
    public static String render(Iterable<DataRow> stream) {
        StringBuilder out = new StringBuilder();
        DataRow.DataHeader header = null;
        var rows = new ArrayList<List<String>>();
        for (DataRow event : stream) {
            switch (event) {
                // A new header closes any open table without footer values before the new table
                // starts.
                case DataRow.DataHeader next -> {
                    if (header != null) {
                        append(out, render(new DataBlock(header, rows, DataRow.DataFooter.NONE)));
                    }
                    header = next;
                    rows = new ArrayList<>();
                }
                case DataRow.Data row -> {
                    // Rows before the first header or after a footer have no table and are
                    // dropped.
                    if (header != null) {
                        rows.add(row.values());
                    }
                }
                case DataRow.DataFooter footer -> {
                    // A footer with no open table is ignored, and the next rows are dropped until
                    // a new header arrives.
                    if (header != null) {
                        append(out, render(new DataBlock(header, rows, footer)));
                        header = null;
                        rows = new ArrayList<>();
                    }
                }
            }
        }
        // A table still open at the end of the stream is framed with no footer values. An empty
        // stream renders as "".
        if (header != null) {
            append(out, render(new DataBlock(header, rows, DataRow.DataFooter.NONE)));
        }
        return out.toString();
    }

    /**
     * A complete {@code query-result} fence: header line, CSV body capped at the token limit, and
     * footer line.
     *
     * @param block the body to frame
     */
    public static String render(DataBlock block) {
        var header = block.header();
        // KPI bodies are not token-limited.
        long limit = header.spec() == BlockSpec.KPI ? UNLIMITED : DEFAULT_TOKEN_LIMIT;

        var written = CsvBody.write(header.columns(), block.rows(), limit);
        // The CSV body ends each row with "\n", so the data marker starts its own line. An empty
        // body puts it directly after the header marker.
        return fenced(QUERY_RESULT, FENCE,
                serializeHeaderLine(header) + "\n--- header end ---\n" + written.csv() + "--- data end ---\n"
                        + serializeFooterLine(block.footer(), written.tokenOverflow()) + "\n--- footer end ---");
    }

    /**
     * A standing block without a message: the header line followed by empty data and footer
     * sections.
     *
     * @param header the header to serialize
     */
    public static String pending(DataRow.DataHeader header) {
        // An empty message adds no lines, so the data and footer markers follow the header marker
        // directly.
        return standing(header, "");
    }

    /**
     * A standing failure: the header line, then the message as plain text before the data
     * terminator.
     *
     * @param header the header to serialize
     */
    public static String failed(DataRow.DataHeader header, String message) {
        return standing(header, message);
    }

    /**
     * Wraps an already rendered block in an outer {@code kpi} fence.
     *
     * @param dataBlock the rendered KPI block
     */
    public static String kpi(String dataBlock) {
        // The outer fence starts one backtick longer than an inner block's. Example: an inner ```
        // fence gives a longest run of 3, so the outer fence is max(4, 4) = 4 backticks.
        return fenced(KPI, OUTER_FENCE, dataBlock);
    }

    /**
     * A {@code conclusion} fence: the header line, then the answer text, if any.
     *
     * @param state the block's state, serialized into the header
     */
    public static String conclusion(String id, DataRow.State state, @Nullable String answer) {
        String header = serializeHeaderLine(new DataRow.DataHeader(id, List.of(), BlockSpec.CONCLUSION, state));
        String body = said(answer);
        // With no answer text, the fence closes right after the header marker with no trailing
        // newline.
        return fenced(CONCLUSION, FENCE,
                header + "\n--- header end ---" + (body.isEmpty() ? "" : "\n" + body.stripTrailing()));
    }

    private static String standing(DataRow.DataHeader header, String message) {
        return fenced(QUERY_RESULT, FENCE,
                serializeHeaderLine(header) + "\n--- header end ---\n" + said(message)
                        + "--- data end ---\n--- footer end ---");
    }

    /** Plain text before a terminator: stripped and newline-terminated, or empty when blank. */
    private static String said(@Nullable String text) {
        return text == null || text.isBlank() ? "" : text.strip() + "\n";
    }

    /**
     * Wraps {@code content} in a fence longer than any backtick run inside it, so no run in the
     * content can close the fence. {@code shortest} is the fence length used when the content has no
     * longer run.
     */
    private static String fenced(String info, int shortest, String content) {
        // Example: content holding a run of 5 backticks gets a 6-backtick fence. Content with none
        // gets the shortest length.
        int longest = BACKTICKS.matcher(content).results()
                .mapToInt(run -> run.group().length()).max().orElse(0);
        String fence = "`".repeat(Math.max(shortest, longest + 1));
        return fence + info + "\n" + content + "\n" + fence;
    }

    /**
     * Appends one block to the document under construction, separated from any block before it by a
     * newline.
     */
    private static void append(StringBuilder out, String block) {
        // The first block gets no leading newline, so blocks are separated by exactly one newline
        // and nothing precedes the first.
        if (!out.isEmpty()) {
            out.append('\n');
        }
        out.append(block);
    }

    /**
     * The header as a single line of JSON: id, spec and state, plus a {@code "schema"} array for an
     * answered block whose spec carries one ({@link #carriesSchema}).
     */
    private static String serializeHeaderLine(DataRow.DataHeader header) {
        try {
            var mapper = new ObjectMapper();
            ObjectNode node = mapper.createObjectNode();
            node.put("id", header.id());
            node.put("spec", header.spec().name());
            node.put("state", header.state().name());
            // A pending or failed QUERY header omits the schema, and a KPI or conclusion header
            // never has one.
            if (header.state() == DataRow.State.ANSWERED && carriesSchema(header.spec())) {
                node.set("schema", schemaOf(mapper, header.columns()));
            }
            return mapper.writeValueAsString(node);
        } catch (Exception e) {
            throw new QuabevelRuntimeException("Failed to serialize header", e);
        }
    }

    /** Each column's name and canonical family; precision and scale only where the type declares them. */
    private static ArrayNode schemaOf(ObjectMapper mapper, List<DataRow.Column> columns) {
        ArrayNode schema = mapper.createArrayNode();
        for (DataRow.Column column : columns) {
            var entry = schema.addObject()
                    .put("name", column.name())
                    .put("type", DataRow.Column.canonicalize(column.type()));
            int[] declared = DataRow.Column.precisionAndScale(column.type());
            if (declared != null) {
                // Example: a column "amount" of type "NUMERIC(10,2)" gives
                // {"name":"amount","type":"DECIMAL","precision":10,"scale":2}.
                entry.put("precision", declared[0]).put("scale", declared[1]);
            }
        }
        return schema;
    }

    /** Only a {@code QUERY} block carries a schema. */
    private static boolean carriesSchema(BlockSpec spec) {
        return spec == BlockSpec.QUERY;
    }

    /**
     * The footer as one line of JSON. {@code tokenOverflow} is always present; the other fields only
     * where known.
     *
     * @param tokenOverflow whether the body was cut at the token limit
     */
    private static String serializeFooterLine(DataRow.DataFooter footer, boolean tokenOverflow) {
        try {
            var mapper = new ObjectMapper();
            ObjectNode node = mapper.createObjectNode();
            if (footer.totalRows() != null) {
                node.put("totalRows", footer.totalRows());
            }
            if (footer.durationMs() != null) {
                node.put("durationMs", footer.durationMs());
            }
            if (footer.dataTruncated() != null) {
                node.put("dataTruncated", footer.dataTruncated());
            }
            // tokenOverflow is written even when false, so every footer line has at least this one
            // field.
            node.put("tokenOverflow", tokenOverflow);
            return mapper.writeValueAsString(node);
        } catch (Exception e) {
            throw new QuabevelRuntimeException("Failed to serialize footer", e);
        }
    }
}
