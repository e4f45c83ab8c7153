/*
 * Immutable record; of its parts, the code here reads only purpose, to label the run-query log
 * line.
 */
package com.quabevel.pro.platform.commonapi.query.execution.audit;

import javax.annotation.Nullable;

/**
 * Who runs queries on a data provider and for what, written to the query log.
 */
public record QueryOrigin(String userId, String connectionId, @Nullable String requestId, Purpose purpose) {

    public enum Purpose {
        ASSISTANT_AI,
        MCP
    }
}
