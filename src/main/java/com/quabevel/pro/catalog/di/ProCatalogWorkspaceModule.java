/*
 * Registers the Pro edition's catalog workspace implementations with Guice as multibound sets,
 * which consumers inject as whole sets. Each of the four FQN workspace services is bound once as a
 * singleton and then added to two sets: the FQN services and the personalized FQN generators. The
 * tree builders form a third set in the same order. An annotated BooleanSupplier answers the
 * admin-ownership question with a constant true.
 */
package com.quabevel.pro.catalog.di;

import com.quabevel.pro.catalog.api.CatalogAdminOwnershipHolder;
import com.quabevel.pro.catalog.api.CatalogFqnWorkspaceService;
import com.quabevel.pro.catalog.api.CatalogPersonalizedWorkspaceFqnGenerator;
import com.quabevel.pro.catalog.api.CatalogTreeWorkspaceBuilder;
import com.quabevel.pro.catalog.core.service.CatalogFqnLegacyWorkspaceService;
import com.quabevel.pro.catalog.core.service.CatalogFqnPersonalWorkspaceService;
import com.quabevel.pro.catalog.core.service.CatalogFqnProjectHubWorkspaceService;
import com.quabevel.pro.catalog.core.service.CatalogFqnSharedWorkspaceService;
import com.quabevel.pro.catalog.core.service.LegacyCatalogTreeWorkspaceBuilder;
import com.quabevel.pro.catalog.core.service.PersonalCatalogTreeWorkspaceBuilder;
import com.quabevel.pro.catalog.core.service.ProjectHubCatalogTreeWorkspaceBuilder;
import com.quabevel.pro.catalog.core.service.SharedCatalogTreeWorkspaceBuilder;
import com.google.inject.AbstractModule;
import com.google.inject.Scopes;
import com.google.inject.multibindings.Multibinder;

import java.util.List;
import java.util.function.BooleanSupplier;

/** The catalog workspaces of the Pro edition. */
public class ProCatalogWorkspaceModule extends AbstractModule {

    @Override
    protected void configure() {
        final Multibinder<CatalogFqnWorkspaceService> fqnServices =
                Multibinder.newSetBinder(binder(), CatalogFqnWorkspaceService.class);
        final Multibinder<CatalogPersonalizedWorkspaceFqnGenerator> fqnGenerators =
                Multibinder.newSetBinder(binder(), CatalogPersonalizedWorkspaceFqnGenerator.class);
        // The legacy service is the default of both sets: plain catalog paths.
        for (Class<? extends CatalogFqnWorkspaceService> service : List.of(CatalogFqnPersonalWorkspaceService.class,
                CatalogFqnSharedWorkspaceService.class, CatalogFqnProjectHubWorkspaceService.class,
                CatalogFqnLegacyWorkspaceService.class)) {
            // The singleton scope on the class key makes the entries in both sets below resolve to
            // one shared instance of each service; without it each set would get an instance of
            // its own.
            bind(service).in(Scopes.SINGLETON);
            fqnServices.addBinding().to(service);
            // asSubclass checks, while the module is configured, that the service class also
            // implements the generator interface, and throws ClassCastException if it does not.
            fqnGenerators.addBinding().to(service.asSubclass(CatalogPersonalizedWorkspaceFqnGenerator.class));
        }

        final Multibinder<CatalogTreeWorkspaceBuilder> treeBuilders =
                Multibinder.newSetBinder(binder(), CatalogTreeWorkspaceBuilder.class);
        // Multibinder iterates its elements in binding order, so the builders come out in the same
        // order as the services above, with legacy last.
        treeBuilders.addBinding().to(PersonalCatalogTreeWorkspaceBuilder.class);
        treeBuilders.addBinding().to(SharedCatalogTreeWorkspaceBuilder.class);
        treeBuilders.addBinding().to(ProjectHubCatalogTreeWorkspaceBuilder.class);
        treeBuilders.addBinding().to(LegacyCatalogTreeWorkspaceBuilder.class);

        // The Pro edition has one local user, an administrator, who owns the whole catalog.
        bind(BooleanSupplier.class).annotatedWith(CatalogAdminOwnershipHolder.class).toInstance(() -> true);
    }
}
