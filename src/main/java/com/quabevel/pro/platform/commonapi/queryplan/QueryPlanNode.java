/*
 * Base of the plan tree, which success and error nodes extend; a plain node is just its list of
 * children, stored as given. getSubtreeSuccessNodes walks the tree recursively in preorder and
 * collects only success nodes. Error nodes are left out, but their descendants are still visited.
 */
package com.quabevel.pro.platform.commonapi.queryplan;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;

/**
 * A plan node with its children. Used as is for the synthetic root that holds the top-level nodes.
 */
@Getter
public class QueryPlanNode {
    private final List<QueryPlanNode> children;

    public QueryPlanNode(List<QueryPlanNode> children) {
        this.children = children;
    }

    /**
     * The success nodes of this subtree in depth-first order, this node first.
     */
    public List<QueryPlanSuccessNode<?>> getSubtreeSuccessNodes() {
        List<QueryPlanSuccessNode<?>> result = new ArrayList<>();
        collectSuccessNodes(this, result);
        return result;
    }

    private static void collectSuccessNodes(QueryPlanNode node, List<QueryPlanSuccessNode<?>> result) {
        if (node instanceof QueryPlanSuccessNode<?> successNode) {
            result.add(successNode);
        }
        node.getChildren().forEach(child -> collectSuccessNodes(child, result));
    }
}
