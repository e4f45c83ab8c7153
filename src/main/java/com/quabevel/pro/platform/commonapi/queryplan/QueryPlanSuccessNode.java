/*
 * Plan node that was parsed successfully. It has a fixed id, a name that can be changed, a typed
 * estimates container used by the calculations, and a list of display estimates. That list starts
 * empty and is filled through addEstimate after the node is built.
 */
package com.quabevel.pro.platform.commonapi.queryplan;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * A plan node that was read, with its estimates.
 */
@Getter
public abstract class QueryPlanSuccessNode<E extends QueryPlanEstimatesContainer> extends QueryPlanNode {
    private final String id;
    @Setter
    private String name;
    private final E estimatesContainer;
    private final List<QueryPlanNodeEstimate> estimates = new ArrayList<>();

    protected QueryPlanSuccessNode(String id, String name, E estimatesContainer, List<QueryPlanNode> children) {
        super(children);
        this.id = id;
        this.name = name;
        this.estimatesContainer = estimatesContainer;
    }

    public void addEstimate(QueryPlanNodeEstimate estimate) {
        estimates.add(estimate);
    }
}
