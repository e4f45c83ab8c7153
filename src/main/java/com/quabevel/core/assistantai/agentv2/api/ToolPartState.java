/*
 * Because states are stored by name, renaming a constant changes what is persisted.
 */
package com.quabevel.core.assistantai.agentv2.api;

/** Lifecycle of one tool call part; stored by name. */
public enum ToolPartState {
    PENDING,
    RUNNING,
    COMPLETED,
    DENIED,
    ERROR
}
