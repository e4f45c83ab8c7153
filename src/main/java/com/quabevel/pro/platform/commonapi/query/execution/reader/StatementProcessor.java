/*
 * Contract that BaseStatementProcessor implements: run one SQL text and return its result sets and
 * update counts in order.
 */
package com.quabevel.pro.platform.commonapi.query.execution.reader;

import com.quabevel.pro.platform.commonapi.query.execution.model.ProviderBaseResult;

import java.util.List;

/**
 * Runs SQL on one statement and reads every result it returns.
 */
public interface StatementProcessor {

    List<ProviderBaseResult> process(String sql);
}
