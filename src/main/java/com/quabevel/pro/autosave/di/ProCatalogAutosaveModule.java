package com.quabevel.pro.autosave.di;

import com.google.inject.AbstractModule;

/** Autosave of catalog assets in the Pro edition. */
public class ProCatalogAutosaveModule extends AbstractModule {
}
