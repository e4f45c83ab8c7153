/*
 * Guice module, found through AutoService as an McpToolsModule, that adds the connection-listing
 * tool to the multibound set of MCP tool specifications by calling
 * ConnectionInfoMcpTool.listConnections().
 */
package com.quabevel.pro.connectioninfo.di;

import com.quabevel.mcp.api.McpToolsModule;
import com.quabevel.pro.connectioninfo.infrastructure.mcp.ConnectionInfoMcpTool;
import com.google.auto.service.AutoService;
import com.google.inject.AbstractModule;
import com.google.inject.multibindings.ProvidesIntoSet;

import io.modelcontextprotocol.server.McpServerFeatures;

@AutoService(McpToolsModule.class)
public class ConnectionInfoMcpModule extends AbstractModule implements McpToolsModule {

    /**
     * Each McpToolsModule can add entries to the same set, so other modules' tools sit beside this
     * one.
     */
    @ProvidesIntoSet
    McpServerFeatures.SyncToolSpecification listConnections(ConnectionInfoMcpTool tool) {
        return tool.listConnections();
    }
}
