package com.quabevel.pro.execution.client.api;

import java.util.Map;

/** Overrides applied to the connection a script runs on, for example another database. */
public record ConnectionSettings(Map<String, Object> connectionPropertiesOverrides) {
}
