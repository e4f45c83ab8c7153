/*
 * Builds a fixed map from each standard package path to its own scope, each holding one symbol
 * named Run with no node. Imports find these scopes by path, and symbols() feeds the Run symbols
 * into the symbol table.
 */
package com.quabevel.script.core.lang.runtime.std;

import com.quabevel.script.api.execution.sql.PlatformPluginPlatformServiceAdapter;
import com.quabevel.script.core.lang.Scope;
import com.quabevel.script.core.lang.symbol.Symbol;

import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * The packages every script can import: std/test (Run: runs test blocks) and std/publication (Run: publishes
 * blocks). Their blocks are built in, so their symbols have no declaring node.
 */
public final class StdLibrary {
    public static final String TEST = "std/test";
    public static final String PUBLICATION = "std/publication";
    private static final String RUN = "Run";

    private final PlatformPluginPlatformServiceAdapter platformService;
    private final Map<String, Scope> packages;

    private StdLibrary(PlatformPluginPlatformServiceAdapter platformService) {
        this.platformService = platformService;
        // Each package gets its own scope and Symbol instance, so the two Run symbols are distinct
        // objects that share a name.
        this.packages = Map.of(TEST, packageWith(RUN), PUBLICATION, packageWith(RUN));
    }

    public static StdLibrary create(PlatformPluginPlatformServiceAdapter platformService) {
        return new StdLibrary(platformService);
    }

    public PlatformPluginPlatformServiceAdapter getPlatformService() {
        return platformService;
    }

    public boolean isStdPath(String path) {
        return packages.containsKey(path);
    }

    public Optional<Scope> packageScope(String path) {
        return Optional.ofNullable(packages.get(path));
    }

    public List<Symbol> symbols() {
        // Map.of has no defined iteration order, so the order of these symbols can vary between
        // runs.
        return packages.values().stream().flatMap(s -> s.getSymbols().values().stream()).toList();
    }

    private static Scope packageWith(String... names) {
        Scope scope = new Scope(null);
        for (String name : names) {
            // Each symbol's scope is the package scope that holds it.
            scope.define(new Symbol(name, null, scope));
        }
        return scope;
    }
}
