package com.quabevel.pro.catalog.di;

import com.google.inject.AbstractModule;

/** The catalog workspaces of the Pro edition. */
public class ProCatalogWorkspaceModule extends AbstractModule {
}
