/*
 * A Guice module found through AutoService as an McpToolsModule. Each provider method takes the
 * injected DbBrowserMcpTool and adds one of its sync tool specifications to a shared set, so the
 * MCP server receives browse, SQL and script tools.
 */
package com.quabevel.pro.dbbrowser.di;

import com.quabevel.mcp.api.McpToolsModule;
import com.quabevel.pro.dbbrowser.infrastructure.mcp.DbBrowserMcpTool;
import com.google.auto.service.AutoService;
import com.google.inject.AbstractModule;
import com.google.inject.multibindings.ProvidesIntoSet;

import io.modelcontextprotocol.server.McpServerFeatures;

@AutoService(McpToolsModule.class)
public class DbBrowserMcpModule extends AbstractModule implements McpToolsModule {

    @ProvidesIntoSet
    McpServerFeatures.SyncToolSpecification browseDb(DbBrowserMcpTool tool) {
        return tool.browseDb();
    }

    @ProvidesIntoSet
    McpServerFeatures.SyncToolSpecification executeSql(DbBrowserMcpTool tool) {
        return tool.executeSql();
    }

    @ProvidesIntoSet
    McpServerFeatures.SyncToolSpecification executeScript(DbBrowserMcpTool tool) {
        return tool.executeScript();
    }
}
