/*
 * Symbol table for name resolution, chained to an optional parent scope. Unqualified names are
 * searched here and then up the parent chain; qualified names go to the scope registered for the
 * qualifier, where only exported names are visible. A scope also records the script it belongs to,
 * which Script sets in its constructor.
 */
package com.quabevel.script.core.lang;

import com.quabevel.script.core.lang.ast.NameUtil;
import com.quabevel.script.core.lang.ast.Script;
import com.quabevel.script.core.lang.symbol.Symbol;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import javax.annotation.Nullable;

/**
 * Names visible at a place. A package scope holds the declarations of all scripts of a package; each script has
 * a scope below it holding its import aliases.
 */
public class Scope {
    @Nullable
    private final Scope parent;
    /**
     * LinkedHashMap keeps declaration order for anyone iterating getSymbols.
     */
    private final Map<String, Symbol> symbols = new LinkedHashMap<>();
    /**
     * Qualifier to target scope; a qualifier not found here is looked up in the parent's map.
     */
    private final Map<String, Scope> qualifiers = new HashMap<>();
    @Nullable
    private Script script;

    public Scope(@Nullable Scope parent) {
        this.parent = parent;
    }

    /** The script this scope belongs to; null for a package scope. */
    @Nullable
    public Script getScript() {
        return script;
    }

    public void setScript(Script script) {
        this.script = script;
    }

    /** The first declaration of a name wins. */
    public void define(Symbol symbol) {
        // A later symbol with an existing name is dropped silently; no error is raised.
        symbols.putIfAbsent(symbol.name(), symbol);
    }

    public void defineQualifier(String qualifier, Scope scope) {
        qualifiers.put(qualifier, scope);
    }

    /**
     * Returns the live map, so changes by the caller change this scope.
     */
    public Map<String, Symbol> getSymbols() {
        return symbols;
    }

    /**
     * An unqualified name is looked up here and then outwards; a qualified one in the scope its qualifier names,
     * where only exported names are visible.
     */
    public Optional<Symbol> lookup(@Nullable String qualifier, String name) {
        if (qualifier == null) {
            Symbol symbol = symbols.get(name);
            if (symbol != null) {
                return Optional.of(symbol);
            }
            // Example: a script scope missing "x" asks its package scope, whose parent is null, so
            // an unknown name ends in an empty result.
            return parent == null ? Optional.empty() : parent.lookup(null, name);
        }
        Scope target = qualifiers.get(qualifier);
        if (target == null) {
            // A qualifier unknown here is searched for in the parents, so a qualifier defined
            // higher up is visible to the scopes below it.
            return parent == null ? Optional.empty() : parent.lookup(qualifier, name);
        }
        // Only the target's own symbols are checked, not its parents: lookup("q", "Foo") finds Foo
        // if defined there, while lookup("q", "foo") is empty even if foo exists.
        return NameUtil.isExported(name) ? Optional.ofNullable(target.symbols.get(name)) : Optional.empty();
    }
}
