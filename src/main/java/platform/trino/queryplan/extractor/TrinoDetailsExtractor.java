/*
 * Turns one deserialized Trino node into the values a plan node needs. The id and name are
 * required, the descriptor becomes text and an operator label, the first estimate becomes the
 * estimates container, and the node's JSON without children becomes the raw text. All the work
 * happens in the constructor, so the getters only return fields. The second createRaw works on the
 * whole output and falls back to the given text instead of failing.
 */
package platform.trino.queryplan.extractor;

import com.quabevel.pro.platform.commonapi.queryplan.QuabevelExplainPlanParserException;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.Getter;
import platform.trino.queryplan.TrinoNodeEstimatesContainer;
import platform.trino.queryplan.json.TrinoNodeRepresentation;

/**
 * Reads the parts of one Trino node that the plan shows. A node without id or name can't be placed in
 * the plan and fails with QuabevelExplainPlanParserException.
 */
@Getter
public class TrinoDetailsExtractor {
    private final String idDetail;
    private final String typeDetail;
    private final String infoDetail;
    private final String operator;
    private final TrinoNodeEstimatesContainer estimatesContainer;
    private final List<String> details;
    private final String rawDetail;

    public TrinoDetailsExtractor(TrinoNodeRepresentation node, ObjectMapper objectMapper) {
        if (node.id() == null || node.name() == null) {
            throw new QuabevelExplainPlanParserException("Plan node without id or name");
        }
        idDetail = node.id();
        typeDetail = node.name();
        // Each entry becomes "key = value", and the entries are joined by ", " in the map's
        // iteration order. For example, {table=orders, limit=10} gives "table = orders, limit =
        // 10", and with the name TableScan the operator becomes "TableScan[table = orders, limit =
        // 10]". A missing descriptor gives "".
        infoDetail = node.descriptor() == null ? "" : node.descriptor().entrySet().stream()
                .map(e -> e.getKey() + " = " + e.getValue())
                .collect(Collectors.joining(", "));
        // Trino's text plan writes an operator as Name[descriptor].
        operator = infoDetail.isEmpty() ? typeDetail : typeDetail + "[" + infoDetail + "]";
        estimatesContainer = readEstimates(node.estimates());
        // Absent details become an empty immutable list, so getDetails never returns null.
        details = node.details() == null ? List.of() : node.details();
        rawDetail = createRaw(node, objectMapper);
    }

    /**
     * The node's own JSON without its children.
     */
    public static String createRaw(TrinoNodeRepresentation node, ObjectMapper objectMapper) {
        // The copy keeps every field except children, so the JSON describes this node alone and
        // not its whole subtree. A serialization failure surfaces as
        // QuabevelExplainPlanParserException.
        return write(new TrinoNodeRepresentation(node.id(), node.name(), node.descriptor(), node.outputs(),
                node.details(), node.estimates(), null), objectMapper);
    }

    /**
     * The whole output re-indented; the text as given when it can't be written back.
     */
    public static String createRaw(Map<String, TrinoNodeRepresentation> fragments, String explainOutput) {
        try {
            // Uses a fresh ObjectMapper with default settings, not the one the other overload
            // receives. Each map entry becomes a top-level field of the pretty-printed object.
            return new ObjectMapper().writerWithDefaultPrettyPrinter().writeValueAsString(fragments);
        } catch (JsonProcessingException e) {
            // Falling back to the caller's text keeps the plan viewable even when re-indenting
            // fails.
            return explainOutput;
        }
    }

    /**
     * Turns Jackson's checked exception into the parser's exception, so a node that can't be
     * written fails the whole parse.
     */
    private static String write(Object value, ObjectMapper objectMapper) {
        try {
            return objectMapper.writeValueAsString(value);
        } catch (JsonProcessingException e) {
            throw new QuabevelExplainPlanParserException(e);
        }
    }

    private static TrinoNodeEstimatesContainer readEstimates(List<TrinoNodeRepresentation.Estimate> estimates) {
        // Null or empty estimates give all-zero values, the same result as a node whose estimates
        // are all unknown.
        if (estimates == null || estimates.isEmpty()) {
            return new TrinoNodeEstimatesContainer(BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO,
                    BigDecimal.ZERO);
        }
        // Only the first estimate is read; any further entries are ignored.
        TrinoNodeRepresentation.Estimate estimate = estimates.get(0);
        // BigDecimal.valueOf(double) throws NumberFormatException for NaN and infinities, so those
        // values, and absent ones, map to zero; 1234.0 maps to 1234.0.
        Function<Double, BigDecimal> toDecimal = value -> value == null || value.isNaN() || value.isInfinite()
                ? BigDecimal.ZERO : BigDecimal.valueOf(value);
        return new TrinoNodeEstimatesContainer(toDecimal.apply(estimate.outputRowCount()),
                toDecimal.apply(estimate.cpuCost()), toDecimal.apply(estimate.outputSizeInBytes()),
                toDecimal.apply(estimate.memoryCost()), toDecimal.apply(estimate.networkCost()));
    }
}
