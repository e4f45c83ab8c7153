/*
 * Adds the search tool's sync specification to the Guice set of MCP tool specifications, and the
 * AutoService registration lets the service loader find it as an MCP tools module.
 */
package com.quabevel.pro.search.di;

import com.quabevel.mcp.api.McpToolsModule;
import com.quabevel.pro.search.infrastructure.mcp.SearchMcpTool;
import com.google.auto.service.AutoService;
import com.google.inject.AbstractModule;
import com.google.inject.multibindings.ProvidesIntoSet;

import io.modelcontextprotocol.server.McpServerFeatures;

@AutoService(McpToolsModule.class)
public class SearchMcpModule extends AbstractModule implements McpToolsModule {

    @ProvidesIntoSet
    McpServerFeatures.SyncToolSpecification search(SearchMcpTool tool) {
        return tool.search();
    }
}
