/*
 * Stands in the plan tree for a node whose text could not be parsed. It keeps the node's id, raw
 * text and error, and its children stay in the tree, so getSubtreeSuccessNodes still reaches them.
 */
package com.quabevel.pro.platform.commonapi.queryplan;

import java.util.List;

import lombok.Getter;

/**
 * A node that could not be read; it keeps its raw text and its parsed children.
 */
@Getter
public class QueryPlanErrorNode extends QueryPlanNode {
    private final String id;
    private final String raw;
    private final QueryPlanNodeError error;

    public QueryPlanErrorNode(String id, String raw, QueryPlanNodeError error, List<QueryPlanNode> children) {
        super(children);
        this.id = id;
        this.raw = raw;
        this.error = error;
    }
}
