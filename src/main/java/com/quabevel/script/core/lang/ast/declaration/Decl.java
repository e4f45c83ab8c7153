/*
 * Base of all top-level declarations. It adds the scope each one was declared in to a Node's
 * source and position; the scope is fixed at construction and readable by subclasses.
 */
package com.quabevel.script.core.lang.ast.declaration;

import com.quabevel.script.api.Coordinates;
import com.quabevel.script.core.lang.Scope;
import com.quabevel.script.core.lang.SourceCode;
import com.quabevel.script.core.lang.ast.Node;

/** A top-level declaration of a script, declared in the script's scope. */
public abstract class Decl extends Node {
    protected final Scope scope;

    protected Decl(SourceCode sourceCode, Scope scope, Coordinates coordinates) {
        super(sourceCode, coordinates);
        this.scope = scope;
    }

    public Scope getScope() {
        return scope;
    }
}
