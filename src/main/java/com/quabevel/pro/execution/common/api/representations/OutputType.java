/*
 * Callers choose the encoding of a script's result streams through this value.
 */
package com.quabevel.pro.execution.common.api.representations;

/**
 * The form result streams are written in: DEFAULT for the application's own editor (Arrow IPC),
 * EXTERNAL for callers outside it such as MCP tools (JSON).
 */
public enum OutputType {
    DEFAULT,
    EXTERNAL
}
