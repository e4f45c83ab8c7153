/*
 * Makes live edit sessions the source of autosave collaborators in the Pro edition.
 */
package com.quabevel.pro.autosave.di;

import com.quabevel.pro.autosave.core.LiveEditAutosaveContextProvider;
import com.quabevel.pro.catalog.api.AutosaveContextProvider;
import com.google.inject.AbstractModule;

/** Autosave of catalog assets in the Pro edition. */
public class ProCatalogAutosaveModule extends AbstractModule {
    @Override
    protected void configure() {
        // Unscoped, so each injection point gets its own provider instance.
        bind(AutosaveContextProvider.class).to(LiveEditAutosaveContextProvider.class);
    }
}
