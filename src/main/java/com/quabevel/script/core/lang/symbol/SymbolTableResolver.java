/*
 * Builds the symbol table in two phases. collect gathers every reachable user package once, keyed
 * by package id. Then each script's declarations are defined in their package scope and its import
 * aliases are bound to target scopes. Standard library symbols are appended last and skip the
 * isRunnable filter.
 */
package com.quabevel.script.core.lang.symbol;

import com.quabevel.script.core.lang.Scope;
import com.quabevel.script.core.lang.ast.Import;
import com.quabevel.script.core.lang.ast.Package;
import com.quabevel.script.core.lang.ast.Script;
import com.quabevel.script.core.lang.ast.declaration.ConstBlock;
import com.quabevel.script.core.lang.ast.declaration.Decl;
import com.quabevel.script.core.lang.ast.declaration.NamedDecl;
import com.quabevel.script.core.lang.runtime.ErrorPositionFactory;
import com.quabevel.script.core.lang.runtime.std.StdLibrary;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

/**
 * Declares the names of packages in their package scopes and binds each script's import qualifiers to the
 * imported package (a user package or a package of the standard library).
 */
public final class SymbolTableResolver {

    private SymbolTableResolver() {
    }

    /**
     * The given packages and the user packages they import, directly or not. A symbol that fails isRunnable is
     * left undeclared, so references to it do not resolve.
     */
    public static SymbolTable forPackages(Collection<Package> packages, Predicate<Symbol> isRunnable,
                                          StdLibrary stdLibrary, ErrorPositionFactory errorPositionFactory) {
        // Insertion-ordered, so packages are processed in discovery order, each only once.
        Map<String, Package> all = new LinkedHashMap<>();
        packages.forEach(p -> collect(p, all));
        List<Symbol> symbols = new ArrayList<>();
        for (Package pack : all.values()) {
            for (Script script : pack.getScripts()) {
                for (Decl decl : script.getDecls()) {
                    declare(decl, pack.getScope(), isRunnable, symbols);
                }
                for (Import imp : script.getValidImports()) {
                    // A user package takes precedence over a standard path; a path that matches
                    // neither is skipped silently, leaving the alias unbound.
                    Scope target = imp.getUserPackage() != null
                            ? imp.getUserPackage().getScope()
                            : stdLibrary.packageScope(imp.getPath()).orElse(null);
                    if (target != null) {
                        script.getScope().defineQualifier(imp.qualifier(), target);
                    }
                }
            }
        }
        // Library symbols are not defined in any package scope here; scripts reach them only
        // through an imported alias.
        symbols.addAll(stdLibrary.symbols());
        return new SymbolTable(symbols);
    }

    private static void collect(Package pack, Map<String, Package> all) {
        // Stops recursion at an already-seen id, so import cycles end; a different package with
        // the same id is dropped.
        if (all.putIfAbsent(pack.getPackageId(), pack) != null) {
            return;
        }
        pack.getScripts().stream()
                .flatMap(s -> s.getValidImports().stream())
                .map(Import::getUserPackage)
                .filter(p -> p != null)
                .forEach(p -> collect(p, all));
    }

    private static void declare(Decl decl, Scope packageScope, Predicate<Symbol> isRunnable, List<Symbol> symbols) {
        List<Symbol> declared = new ArrayList<>();
        // Declarations that are neither named nor const blocks produce no symbols.
        if (decl instanceof NamedDecl named) {
            declared.add(new Symbol(named.name(), named, named.getScope()));
        } else if (decl instanceof ConstBlock constBlock) {
            // Each assignment becomes its own symbol pointing at the whole block; Evaluator.name
            // later finds the matching statement by name.
            constBlock.getAssignStmts().forEach(a -> declared.add(new Symbol(a.getName().getValue(), constBlock, constBlock.getScope())));
        }
        for (Symbol symbol : declared) {
            if (isRunnable.test(symbol)) {
                packageScope.define(symbol);
                symbols.add(symbol);
            }
        }
    }
}
