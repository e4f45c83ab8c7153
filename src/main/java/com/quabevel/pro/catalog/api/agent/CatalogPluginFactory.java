package com.quabevel.pro.catalog.api.agent;

import com.quabevel.pro.catalog.core.agent.CatalogPluginFactoryImpl;
import com.google.inject.ImplementedBy;

/** Creates the catalog plugin for an edition. */
@ImplementedBy(CatalogPluginFactoryImpl.class)
public interface CatalogPluginFactory {

    /**
     * @param supportsWorkspaces whether catalog paths start at a workspace (personal, shared,
     *                           project hub) rather than at the catalog root
     */
    CatalogPlugin create(boolean supportsWorkspaces);
}
