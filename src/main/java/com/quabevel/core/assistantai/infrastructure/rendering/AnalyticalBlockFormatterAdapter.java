package com.quabevel.core.assistantai.infrastructure.rendering;

import com.quabevel.core.assistantai.core.rendering.BlockSpec;
import com.quabevel.team.semantic.api.AnalyticalBlock;
import com.quabevel.team.semantic.api.AnalyticalBlockFormatter;

import java.util.List;
import java.util.stream.Stream;

import javax.annotation.Nullable;

/**
 * Adapts a semantic-search {@link AnalyticalBlock} to the markdown data-block format produced by
 * {@link MarkdownDataBlockRenderer}: a query renders as a {@code query-result} grid, a KPI as a
 * {@code query-result} block wrapped in a {@code kpi} fence, a conclusion as a {@code conclusion}
 * fence, and pending or failed blocks as standing blocks.
 *
 * <p>{@link #document} wraps the rendered parts in a {@code playbook} container.</p>
 */
public class AnalyticalBlockFormatterAdapter implements AnalyticalBlockFormatter {

    /** The {@code playbook} container's opening/closing fence — five colons. */
    private static final String DOCUMENT_FENCE = ":::::";

    @Override
    public String format(AnalyticalBlock block) {
        // Only a query carries a schema and its statistics. A KPI reuses query-result framing but
        // is not token-limited and has no footer values.
        return switch (block) {
            case AnalyticalBlock.Query query -> MarkdownDataBlockRenderer.render(rows(query));

            // With BlockSpec.KPI the body is written without a token limit and the header omits
            // the schema. The NONE footer leaves only tokenOverflow in the footer line.
            case AnalyticalBlock.Kpi kpi -> MarkdownDataBlockRenderer.kpi(MarkdownDataBlockRenderer.render(new DataBlock(
                            new DataRow.DataHeader(kpi.id(), columnsOf(kpi.columns()), BlockSpec.KPI),
                            kpi.rows(), DataRow.DataFooter.NONE)));

            // A conclusion is always reported as answered. If all its prose is blank, the fence
            // holds only the header.
            case AnalyticalBlock.Conclusion conclusion -> MarkdownDataBlockRenderer.conclusion(
                    conclusion.id(), DataRow.State.ANSWERED, concluding(conclusion));

            // The null message is what makes standing render this as pending, not failed.
            case AnalyticalBlock.Pending pending -> standing(pending.id(), pending.shape(), stateOf(pending.state()), null);

            // If the failure has a null message, it renders like a pending block but keeps the
            // FAILED state in its header.
            case AnalyticalBlock.Failed failed -> standing(failed.id(), failed.shape(), DataRow.State.FAILED, failed.message());
        };
    }

    @Override
    public String document(List<String> parts) {
        // Example: parts ["a", "b"] give ":::::playbook\na\nb\n:::::". An empty list gives
        // ":::::playbook\n:::::".
        StringBuilder out = new StringBuilder(DOCUMENT_FENCE).append("playbook");
        parts.forEach(part -> out.append('\n').append(part));
        return out.append('\n').append(DOCUMENT_FENCE).toString();
    }

    /**
     * A pending or failed block: its header line and, for a failure, the message. A
     * {@link AnalyticalBlock.Shape#CONCLUSION} shape instead renders a {@code conclusion} fence, and a
     * {@link AnalyticalBlock.Shape#KPI} shape is wrapped in the {@code kpi} fence.
     */
    private static String standing(String id, AnalyticalBlock.Shape shape, DataRow.State state, @Nullable String message) {
        if (shape == AnalyticalBlock.Shape.CONCLUSION) {
            return MarkdownDataBlockRenderer.conclusion(id, state, message);
        }
        // A standing header has no columns. If a pending query's state maps to ANSWERED, its
        // header carries an empty schema array.
        var header = new DataRow.DataHeader(id, List.of(), specOf(shape), state);
        String fenced = message == null
                ? MarkdownDataBlockRenderer.pending(header)
                : MarkdownDataBlockRenderer.failed(header, message);
        return shape == AnalyticalBlock.Shape.KPI ? MarkdownDataBlockRenderer.kpi(fenced) : fenced;
    }

    /** A conclusion's non-blank prose in order: headline, subtext, then body. */
    private static String concluding(AnalyticalBlock.Conclusion conclusion) {
        // Example: headline "Up", blank subtext and body "Details" give "Up\n\nDetails". All blank
        // gives "".
        return Stream.of(conclusion.headline(), conclusion.subtext(), conclusion.body())
                .filter(text -> text != null && !text.isBlank())
                .collect(java.util.stream.Collectors.joining("\n\n"));
    }

    private static DataBlock rows(AnalyticalBlock.Query query) {
        return new DataBlock(
                new DataRow.DataHeader(query.id(), columnsOf(query.columns()), BlockSpec.QUERY),
                query.rows(), statisticsFooter(query.statistics()));
    }

    private static DataRow.State stateOf(AnalyticalBlock.State state) {
        return switch (state) {
            case PLANNED -> DataRow.State.PLANNED;
            case RUNNING -> DataRow.State.RUNNING;
            case ANSWERED -> DataRow.State.ANSWERED;
            case FAILED -> DataRow.State.FAILED;
        };
    }

    private static List<DataRow.Column> columnsOf(List<AnalyticalBlock.Column> columns) {
        return columns.stream().map(column -> new DataRow.Column(column.name(), column.type())).toList();
    }

    private static BlockSpec specOf(AnalyticalBlock.Shape shape) {
        return switch (shape) {
            case QUERY -> BlockSpec.QUERY;
            case KPI -> BlockSpec.KPI;
            case CONCLUSION -> BlockSpec.CONCLUSION;
        };
    }

    /** Carries real statistics into the footer; negative "unknown" values become absent. */
    private static DataRow.DataFooter statisticsFooter(AnalyticalBlock.Statistics stats) {
        // Negative values mean unknown and are left out of the footer. Zero is a real value and is
        // kept.
        return new DataRow.DataFooter(
                stats.totalRows() >= 0 ? stats.totalRows() : null,
                stats.durationMs() >= 0 ? stats.durationMs() : null,
                stats.truncated());
    }
}
