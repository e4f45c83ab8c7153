/*
 * Registers the CSL script services with Guice. The lineage and block inspection services are
 * singletons. The application service is reachable by its concrete class and by its interface. One
 * JSON-RPC service goes into the shared map of services by name, and one lineage domain goes into
 * the shared set of domains.
 */
package com.quabevel.script.di;

import com.quabevel.core.lineage.api.LineageDomain;
import com.quabevel.pro.dbbrowser.api.QuabevelScriptApplicationService;
import com.quabevel.pro.dbbrowser.core.service.aginityscript.CslLineageDomain;
import com.quabevel.pro.dbbrowser.core.service.aginityscript.DefaultQuabevelScriptApplicationService;
import com.quabevel.pro.dbbrowser.infrastructure.resource.CslService;
import com.quabevel.pro.rpc.AbstractJsonRpcService;
import com.quabevel.script.api.QuabevelScriptBlockInspectionService;
import com.quabevel.script.api.QuabevelScriptLineageService;
import com.quabevel.script.core.DefaultQuabevelScriptBlockInspectionService;
import com.quabevel.script.core.DefaultQuabevelScriptLineageService;
import com.google.inject.AbstractModule;
import com.google.inject.Scopes;
import com.google.inject.multibindings.MapBinder;
import com.google.inject.multibindings.Multibinder;

/** The CSL runtime: its services, the JSON-RPC service "csl" and the lineage domain "csl". */
public class QuabevelScriptModule extends AbstractModule {

    @Override
    protected void configure() {
        bind(QuabevelScriptLineageService.class).to(DefaultQuabevelScriptLineageService.class).in(Scopes.SINGLETON);
        bind(QuabevelScriptBlockInspectionService.class).to(DefaultQuabevelScriptBlockInspectionService.class).in(Scopes.SINGLETON);
        // The scope sits on the concrete class and the interface binding below links to it, so
        // injecting either type yields the same single instance.
        bind(DefaultQuabevelScriptApplicationService.class).in(Scopes.SINGLETON);
        bind(QuabevelScriptApplicationService.class).to(DefaultQuabevelScriptApplicationService.class);

        // Adds one entry to a map that other modules also fill; a second module binding the key
        // "csl" would clash with this one.
        MapBinder.newMapBinder(binder(), String.class, AbstractJsonRpcService.class)
                .addBinding("csl").to(CslService.class);
        Multibinder.newSetBinder(binder(), LineageDomain.class)
                .addBinding().to(CslLineageDomain.class).in(Scopes.SINGLETON);
    }
}
