/*
 * Carries one parsed Trino node for display. The shared base class keeps the id, type, estimates
 * and children, and this class adds the text parts that TrinoDetailsExtractor derives.
 */
package platform.trino.queryplan;

import com.quabevel.pro.platform.commonapi.queryplan.QueryPlanNode;
import com.quabevel.pro.platform.commonapi.queryplan.QueryPlanSuccessNode;

import java.util.List;

import lombok.Getter;

/**
 * A Trino plan node: its operator name (the node name), descriptor, operator line, details and raw JSON.
 */
@Getter
public class TrinoQueryPlanSuccessNode extends QueryPlanSuccessNode<TrinoNodeEstimatesContainer> {
    private final String info;
    /**
     * Holds the name followed by the descriptor in brackets, or the bare name when the descriptor
     * is empty.
     */
    private final String operator;
    private final List<String> details;
    /**
     * Holds the node's own JSON with its children left out.
     */
    private final String raw;

    public TrinoQueryPlanSuccessNode(String id, String type, String info, String operator,
            TrinoNodeEstimatesContainer estimatesContainer, List<QueryPlanNode> children, List<String> details,
            String raw) {
        super(id, type, estimatesContainer, children);
        this.info = info;
        this.operator = operator;
        this.details = details;
        this.raw = raw;
    }
}
