package com.quabevel.pro.platform.commonapi.query.execution;

/**
 * Text a query produced besides its rows, for example a plan.
 */
public record DataProviderMessage(MessageKind kind, String text) {
}
