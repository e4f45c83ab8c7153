/*
 * Visits a script's valid imports, skips standard library paths, and asks the package system for
 * the rest. For each found package it records an edge in the import graph and stores the result of
 * QuabevelScriptLanguage.parsePackage on the import, using the shared map so that each package id
 * is parsed once. bind must be called before any user package import is visited.
 */
package com.quabevel.script.core.lang.ast;

import com.quabevel.pro.common.utils.Digraph;
import com.quabevel.script.api.LanguageEnvironment;
import com.quabevel.script.api.NodeInspectorVisitor;
import com.quabevel.script.core.lang.QuabevelScriptLanguage;

import java.util.Map;

/**
 * Resolves the user package of each import through the package system and parses it once: parsed packages are
 * kept in the shared map by id, and the import graph records which package imports which.
 */
public class ImportNodeVisitor implements NodeInspectorVisitor {
    private final Digraph<String> importGraph;
    private final LanguageEnvironment environment;
    private final Map<String, Package> parsedUserPackages;
    /**
     * Not final: it is set by bind after construction, and visitImport dereferences it for every
     * resolvable user import.
     */
    private QuabevelScriptLanguage language;

    public ImportNodeVisitor(Digraph<String> importGraph, LanguageEnvironment environment,
                             Map<String, Package> parsedUserPackages) {
        this.importGraph = importGraph;
        this.environment = environment;
        this.parsedUserPackages = parsedUserPackages;
    }

    public void bind(QuabevelScriptLanguage language) {
        this.language = language;
    }

    public Map<String, Package> getParsedUserPackages() {
        return parsedUserPackages;
    }

    @Override
    public Script visitScript(Script script) {
        // Only valid imports are visited; BadImport nodes are skipped.
        script.getValidImports().forEach(i -> i.visit(this));
        return script;
    }

    /** An import that names no package stays unresolved; references through it are then undefined. */
    @Override
    public Import visitImport(Import node) {
        // Standard library imports add no graph edge and get no user package.
        if (environment.stdLibrary.isStdPath(node.getPath())) {
            return node;
        }
        environment.packageSystem.packageByPath(node.getPath()).ifPresent(p -> {
            // The edge goes from the importing script's package id to the imported one and is
            // added before parsing, so it is recorded even when the target is already being
            // parsed.
            importGraph.add(node.getSourceCode().packageId(), p.id());
            // parsePackage returns the package already in the map when there is one, which is what
            // ends an import cycle here.
            node.setUserPackage(language.parsePackage(p.id(), parsedUserPackages));
        });
        return node;
    }
}
