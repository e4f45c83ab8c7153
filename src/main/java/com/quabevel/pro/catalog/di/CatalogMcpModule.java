/*
 * Registers the catalog's folder and asset operations (list, get, create, update, delete) as MCP
 * tool specifications by contributing each one to a Guice set of SyncToolSpecification. Guice
 * supplies a CatalogMcpTool to every provider method, which returns one specification built by
 * that tool.
 */
package com.quabevel.pro.catalog.di;

import com.quabevel.mcp.api.McpToolsModule;
import com.quabevel.pro.catalog.infrastructure.mcp.CatalogMcpTool;
import com.google.auto.service.AutoService;
import com.google.inject.AbstractModule;
import com.google.inject.multibindings.ProvidesIntoSet;

import io.modelcontextprotocol.server.McpServerFeatures.SyncToolSpecification;

/**
 * AutoService writes a service-loader entry for McpToolsModule, so ServiceLoader can discover this
 * module without an explicit reference.
 */
@AutoService(McpToolsModule.class)
public class CatalogMcpModule extends AbstractModule implements McpToolsModule {

  /**
   * ProvidesIntoSet adds the result to the shared multibound set instead of binding
   * SyncToolSpecification directly, so other modules can contribute tools to the same set.
   */
  @ProvidesIntoSet
  SyncToolSpecification listCatalog(CatalogMcpTool tool) {
    return tool.listCatalog();
  }

  @ProvidesIntoSet
  SyncToolSpecification getCatalogAsset(CatalogMcpTool tool) {
    return tool.getCatalogAsset();
  }

  @ProvidesIntoSet
  SyncToolSpecification createCatalogFolder(CatalogMcpTool tool) {
    return tool.createCatalogFolder();
  }

  @ProvidesIntoSet
  SyncToolSpecification createCatalogAsset(CatalogMcpTool tool) {
    return tool.createCatalogAsset();
  }

  @ProvidesIntoSet
  SyncToolSpecification updateCatalogFolder(CatalogMcpTool tool) {
    return tool.updateCatalogFolder();
  }

  @ProvidesIntoSet
  SyncToolSpecification updateCatalogAsset(CatalogMcpTool tool) {
    return tool.updateCatalogAsset();
  }

  @ProvidesIntoSet
  SyncToolSpecification deleteCatalogFolder(CatalogMcpTool tool) {
    return tool.deleteCatalogFolder();
  }

  @ProvidesIntoSet
  SyncToolSpecification deleteCatalogAsset(CatalogMcpTool tool) {
    return tool.deleteCatalogAsset();
  }
}
