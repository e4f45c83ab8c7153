package com.quabevel.pro.platform.commonapi.query.plan.representation;

import com.quabevel.pro.platform.commonapi.query.execution.DataProviderMessage;

import java.util.List;

/**
 * An explain plan as the platform returned it, one message per explained statement.
 */
public record QueryPlanDataProviderResultRepresentation(List<DataProviderMessage> messages) {
}
