package com.quabevel.mcp.api;

import com.google.inject.Module;

/**
 * Marks a Guice module that contributes MCP tools.
 */
public interface McpToolsModule extends Module {
}
