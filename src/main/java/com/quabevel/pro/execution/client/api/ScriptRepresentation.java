package com.quabevel.pro.execution.client.api;

/** The text of a script to run. */
public record ScriptRepresentation(String script) {
}
