/*
 * Turns a JSON explain output, a map from fragment id to a tree of plan nodes, into a QueryPlan
 * with a summary and raw text. parsePlan reads the whole string, converts each fragment tree
 * recursively into success or error nodes, adds the fragment id to each fragment's top node name,
 * and puts all fragments under one new root node. It then stores the success nodes returned by
 * rootNode.getSubtreeSuccessNodes in the successNodes field, fills in row and cost percentages and
 * the costliest and largest flags, and builds the summary from that same list. successNodes is set
 * only inside parsePlan, so the percentage step must run after it is assigned.
 */
package platform.trino.queryplan;

import com.quabevel.pro.platform.commonapi.queryplan.QuabevelExplainPlanParserException;
import com.quabevel.pro.platform.commonapi.queryplan.QueryPlan;
import com.quabevel.pro.platform.commonapi.queryplan.QueryPlanErrorNode;
import com.quabevel.pro.platform.commonapi.queryplan.QueryPlanNode;
import com.quabevel.pro.platform.commonapi.queryplan.QueryPlanNodeError;
import com.quabevel.pro.platform.commonapi.queryplan.QueryPlanNodeEstimate;
import com.quabevel.pro.platform.commonapi.queryplan.parsing.QueryPlanCalculationProcessor;
import com.quabevel.pro.platform.commonapi.queryplan.summary.QueryPlanSummary;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import platform.trino.queryplan.extractor.TrinoDetailsExtractor;
import platform.trino.queryplan.json.TrinoNodeRepresentation;

public class TrinoQueryPlanParser {
    private static final Logger log = LoggerFactory.getLogger(TrinoQueryPlanParser.class);

    private static final String PARENT_NODE_NAME_FORMAT = "%s (Fragment %s)";

    /**
     * Keeps the full generic type so Jackson maps each top-level JSON key to a
     * TrinoNodeRepresentation; with a plain Map.class the values would come back as untyped maps.
     */
    private static final TypeReference<Map<String, TrinoNodeRepresentation>> TRINO_TYPE_REFERENCE = new TypeReference<>() {
    };

    private final String explainOutput;

    private final ObjectMapper objectMapper;

    private final QueryPlanCalculationProcessor<TrinoQueryPlanSuccessNode, TrinoNodeEstimatesContainer> calculationProcessor;

    /**
     * Null until parsePlan assigns it, and then read by calculateAndPopulatePercentages and the
     * summary step, so neither may run before that assignment.
     */
    private List<TrinoQueryPlanSuccessNode> successNodes;

    public TrinoQueryPlanParser(final String explainOutput) {
        this.explainOutput = explainOutput;
        this.objectMapper = new ObjectMapper();
        this.calculationProcessor = new QueryPlanCalculationProcessor<>();
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public QueryPlan parsePlan() {
        // Malformed JSON fails the whole call with QuabevelExplainPlanParserException.
        Map<String, TrinoNodeRepresentation> fragments = parseJson();

        List<QueryPlanNode> nodes = fragments.entrySet().stream()
                .map(entry -> {
                    // Only the fragment's top node is renamed here; its children keep the names
                    // that parseNode gave them. For example, a top node named "Output" under key
                    // "0" becomes "Output (Fragment 0)". Error nodes keep their names.
                    final QueryPlanNode node = parseNode(entry.getValue());
                    if (node instanceof TrinoQueryPlanSuccessNode successNode) {
                        successNode.setName(getNameWithFragmentId(successNode.getName(), entry.getKey()));
                    }
                    return node;
                })
                .toList();

        final QueryPlanNode rootNode = new QueryPlanNode(nodes);
        // The raw cast treats every success node in the tree as a Trino node, which holds because
        // parseNode creates each success node as a TrinoQueryPlanSuccessNode.
        successNodes = (List<TrinoQueryPlanSuccessNode>) (List) rootNode.getSubtreeSuccessNodes();
        calculateAndPopulatePercentages();
        final QueryPlanSummary summary = calculationProcessor.createSummary(successNodes);
        final String raw = TrinoDetailsExtractor.createRaw(fragments, explainOutput);
        return new QueryPlan(rootNode, summary, raw);
    }

    /**
     * Computes the row and cost totals once over all success nodes, then gives each node its share
     * and attaches its estimates. The node count is passed to getPercentage together with each
     * total. The costliest and largest flags are set only after every percentage is known.
     */
    private void calculateAndPopulatePercentages() {
        final BigDecimal totalRows = calculationProcessor.getTotalRows(successNodes);
        final BigDecimal totalCost = calculationProcessor.getTotalCost(successNodes);

        successNodes.forEach(node -> {
            final TrinoNodeEstimatesContainer estimatesContainer = node.getEstimatesContainer();
            final BigDecimal rowsPercentage = calculationProcessor.getPercentage(estimatesContainer.getRows(), totalRows,
                    new BigDecimal(successNodes.size()));
            final BigDecimal costPercentage = calculationProcessor.getPercentage(estimatesContainer.getCost(), totalCost,
                    new BigDecimal(successNodes.size()));
            estimatesContainer.setRowsPercentage(rowsPercentage);
            estimatesContainer.setCostPercentage(costPercentage);
            // Must follow the two setters, because addEstimates builds its cost and rows entries
            // from the percentage strings just stored.
            addEstimates(node);
        });

        calculationProcessor.getCostliestTaggedNodes(successNodes)
                .forEach(node -> node.getEstimatesContainer().setCostliest(true));

        calculationProcessor.getLargestTaggedNodes(successNodes)
                .forEach(node -> node.getEstimatesContainer().setLargest(true));
    }

    /**
     * Rows and cost are always added, with rows first. Output size, memory and network are added
     * only when their value is nonzero. The rows entry carries its percentage as the fourth
     * argument and passes null as the third.
     */
    private static void addEstimates(final TrinoQueryPlanSuccessNode node) {
        final TrinoNodeEstimatesContainer estimatesContainer = node.getEstimatesContainer();
        final QueryPlanNodeEstimate costProperty = new QueryPlanNodeEstimate(
                TrinoNodeEstimateType.COST, estimatesContainer.getCostPercentageWithPercentageSign(),
                estimatesContainer.getCostPercentageAsString());
        final QueryPlanNodeEstimate rowsProperty = new QueryPlanNodeEstimate(
                TrinoNodeEstimateType.ROWS, estimatesContainer.getRowsAsString(),
                null, estimatesContainer.getRowsPercentageWithPercentageSign());

        node.addEstimate(rowsProperty);
        node.addEstimate(costProperty);

        addEstimate(node, TrinoNodeEstimateType.OUTPUT_SIZE, estimatesContainer.getOutputSize(),
                estimatesContainer.getOutputSizeAsString());
        addEstimate(node, TrinoNodeEstimateType.MEMORY, estimatesContainer.getMemory(), estimatesContainer.getMemoryAsString());
        addEstimate(node, TrinoNodeEstimateType.NETWORK, estimatesContainer.getNetwork(), estimatesContainer.getNetworkAsString());
    }

    private static void addEstimate(final TrinoQueryPlanSuccessNode node, final TrinoNodeEstimateType type,
            final BigDecimal value, final String stringValue) {
        // compareTo is used because BigDecimal.equals also compares scale, so 0.00 would not equal
        // ZERO. value must not be null.
        if (value.compareTo(BigDecimal.ZERO) != 0) {
            final QueryPlanNodeEstimate property = new QueryPlanNodeEstimate(type, stringValue);
            node.addEstimate(property);
        }
    }

    /**
     * Children are parsed first, depth-first, so a node that fails still keeps its parsed subtree.
     * The failing node becomes a QueryPlanErrorNode holding its id, its raw JSON, the exception
     * message and those children. Only QuabevelExplainPlanParserException is caught here; any
     * other exception ends the whole parse.
     */
    private QueryPlanNode parseNode(final TrinoNodeRepresentation node) {
        final List<QueryPlanNode> children = node.children().stream()
                .map(this::parseNode)
                .toList();

        try {
            final TrinoDetailsExtractor extractor = new TrinoDetailsExtractor(node, objectMapper);

            return new TrinoQueryPlanSuccessNode(extractor.getIdDetail(), extractor.getTypeDetail(),
                    extractor.getInfoDetail(), extractor.getOperator(), extractor.getEstimatesContainer(), children,
                    extractor.getDetails(), extractor.getRawDetail());
        } catch (QuabevelExplainPlanParserException e) {
            log.error("[parseNode] could not parse node for the line '%s'.".formatted(node.name()), e);

            return new QueryPlanErrorNode(node.id(), TrinoDetailsExtractor.createRaw(node, objectMapper),
                    new QueryPlanNodeError(e.getMessage()), children);
        }
    }

    private static String getNameWithFragmentId(final String name, final String fragmentId) {
        return PARENT_NODE_NAME_FORMAT.formatted(name, fragmentId);
    }

    /**
     * Wraps Jackson's checked exception in QuabevelExplainPlanParserException, which must be
     * unchecked because this method declares no throws clause.
     */
    private Map<String, TrinoNodeRepresentation> parseJson() {
        try {
            return objectMapper.readValue(explainOutput, TRINO_TYPE_REFERENCE);
        } catch (JsonProcessingException e) {
            throw new QuabevelExplainPlanParserException(e);
        }
    }
}
