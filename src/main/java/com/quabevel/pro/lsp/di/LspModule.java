/*
 * Configures the Guice bindings of the language server. The client-aware interface resolves to
 * ProLanguageServer, and diagnostics run on a pool of their own. Linter preferences and the table
 * hover provider are added to sets that other modules can also fill. The diagnostics service and
 * the catalog event handlers are created when the injector starts, not on first use.
 */
package com.quabevel.pro.lsp.di;

import com.quabevel.pro.lsp.api.DiagnosticExecutor;
import com.quabevel.pro.lsp.api.ProLanguageClientAware;
import com.quabevel.pro.lsp.core.ProLanguageServer;
import com.quabevel.pro.lsp.core.textservice.DiagnosticsService;
import com.quabevel.pro.lsp.core.textservice.hovers.HoverProvider;
import com.quabevel.pro.lsp.core.textservice.hovers.TableHoverProvider;
import com.quabevel.pro.lsp.core.textservice.linter.LinterConfigGlobalStore;
import com.quabevel.pro.lsp.core.textservice.linter.LinterConfigPreferenceContribution;
import com.quabevel.pro.lsp.core.utils.Debouncer;
import com.quabevel.pro.lsp.infrastructure.events.DocumentCatalogEventsHandler;
import com.quabevel.pro.lsp.infrastructure.events.LinterCatalogEventsHandler;
import com.quabevel.pro.preference.api.PreferenceContribution;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.google.inject.AbstractModule;
import com.google.inject.Scopes;
import com.google.inject.multibindings.Multibinder;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The language server of the {@code /lsp} websocket: one server for all connections, diagnostics linted on
 * their own threads, the hover providers, the Linter preferences and the catalog event handlers.
 */
public class LspModule extends AbstractModule {
    /**
     * Size of the diagnostics pool, handed to Executors.newFixedThreadPool, which throws
     * IllegalArgumentException during configure when the value is below one.
     */
    private final int diagnosticExecutorThreadCount;

    public LspModule(final int diagnosticExecutorThreadCount) {
        this.diagnosticExecutorThreadCount = diagnosticExecutorThreadCount;
    }

    @Override
    protected void configure() {
        bind(ProLanguageClientAware.class).to(ProLanguageServer.class);
        // The pool is created once, while the module is configured, and every injection of the
        // annotated ExecutorService gets that same instance. Its threads are daemons, so they do
        // not keep the JVM running, and they are named lsp-diagnostics-0, lsp-diagnostics-1 and so
        // on.
        bind(ExecutorService.class).annotatedWith(DiagnosticExecutor.class)
                .toInstance(Executors.newFixedThreadPool(diagnosticExecutorThreadCount, new ThreadFactoryBuilder()
                        .setNameFormat("lsp-diagnostics-%d")
                        .setDaemon(true)
                        .build()));
        bind(Debouncer.class).in(Scopes.SINGLETON);
        bind(LinterConfigGlobalStore.class).in(Scopes.SINGLETON);
        // Because this class is scoped as a singleton, the set binding below, which links to it,
        // yields the same instance as direct injection.
        bind(LinterConfigPreferenceContribution.class).in(Scopes.SINGLETON);
        Multibinder.newSetBinder(binder(), PreferenceContribution.class).addBinding()
                .to(LinterConfigPreferenceContribution.class);
        Multibinder.newSetBinder(binder(), HoverProvider.class).addBinding().to(TableHoverProvider.class);

        // Built at start so their @Subscriber methods are registered before any catalog change.
        bind(DiagnosticsService.class).asEagerSingleton();
        bind(DocumentCatalogEventsHandler.class).asEagerSingleton();
        bind(LinterCatalogEventsHandler.class).asEagerSingleton();
    }
}
