/*
 * Names a kind of estimate by the title shown for it.
 */
package com.quabevel.pro.platform.commonapi.queryplan;

/**
 * The kind of an estimate shown on a node; each platform lists its own.
 */
public interface QueryPlanNodeEstimateType {
    String getTitle();
}
