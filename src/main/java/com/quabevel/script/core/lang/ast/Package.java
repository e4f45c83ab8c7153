/*
 * A parsed package: its scripts and their shared scope, plus lookups of named declarations. The
 * lookups search this package and the packages its scripts import, so they rely on
 * ImportNodeVisitor having set each import's user package first.
 */
package com.quabevel.script.core.lang.ast;

import com.quabevel.script.api.DeclFqn;
import com.quabevel.script.api.NodeInspectorVisitor;
import com.quabevel.script.core.lang.Scope;
import com.quabevel.script.core.lang.ast.declaration.NamedDecl;

import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Stream;

import javax.annotation.Nullable;

/** The parsed scripts of one package, sharing one scope. */
public class Package implements Visitable {
    private final String packageId;
    /**
     * The same list QuabevelScriptLanguage fills while parsing, so it can be partly filled during
     * an import cycle.
     */
    private final List<Script> scripts;
    private final Scope scope;

    public Package(String packageId, List<Script> scripts, Scope scope) {
        this.packageId = packageId;
        this.scripts = scripts;
        this.scope = scope;
    }

    public String getPackageId() {
        return packageId;
    }

    public List<Script> getScripts() {
        return scripts;
    }

    public Scope getScope() {
        return scope;
    }

    /**
     * Keeps only NamedDecl declarations, in script order and then declaration order.
     */
    public Stream<NamedDecl> namedDecls() {
        return scripts.stream().flatMap(s -> s.getDecls().stream())
                .filter(NamedDecl.class::isInstance).map(NamedDecl.class::cast);
    }

    /**
     * A declaration of this package by name; with a qualifier, of the package a script of this package imports
     * under it.
     */
    public Optional<NamedDecl> findNamedBlock(@Nullable String qualifier, String name) {
        if (qualifier == null) {
            // When two scripts declare the same name, the one from the earlier script wins.
            return namedDecls().filter(d -> d.name().equals(name)).findFirst();
        }
        // The first import with this qualifier and a resolved package wins, and that package is
        // searched unqualified only, so its own imports are not followed; unlike Scope.lookup,
        // there is no export check.
        return scripts.stream().flatMap(s -> s.getValidImports().stream())
                .filter(i -> qualifier.equals(i.qualifier()) && i.getUserPackage() != null)
                .findFirst()
                .flatMap(i -> i.getUserPackage().findNamedBlock(null, name));
    }

    /**
     * A declaration by name, in the package the fqn names when it names one: this package or one its scripts
     * import.
     */
    public Optional<NamedDecl> findNamedBlockByFqn(DeclFqn fqn) {
        // distinct drops a package imported by several scripts, so its declarations are listed
        // once.
        Stream<NamedDecl> imported = scripts.stream().flatMap(s -> s.getValidImports().stream())
                .map(Import::getUserPackage).filter(Objects::nonNull).distinct().flatMap(Package::namedDecls);
        // Own declarations come first, so they shadow imported ones of the same name; a null or
        // blank pkg matches any package.
        return Stream.concat(namedDecls(), imported)
                .filter(d -> d.name().equals(fqn.name()))
                .filter(d -> fqn.pkg() == null || fqn.pkg().isBlank() || Objects.equals(fqn.pkg(), d.fqn().pkg()))
                .findFirst();
    }

    @Override
    public void visit(NodeInspectorVisitor visitor) {
        scripts.forEach(s -> s.visit(visitor));
    }
}
