/*
 * Base of named declarations, deriving identity and location from the source code and the name
 * identifier. id joins the package id and the name with a slash. fqn builds a qualified name from
 * the package path and also carries the package and file name. position records the source's
 * scheme, id and path with the begin coordinate.
 */
package com.quabevel.script.core.lang.ast.declaration;

import com.quabevel.script.api.Coordinates;
import com.quabevel.script.api.DeclFqn;
import com.quabevel.script.api.DeclPosition;
import com.quabevel.script.core.lang.Scope;
import com.quabevel.script.core.lang.SourceCode;
import com.quabevel.script.core.lang.ast.WithNameAndId;
import com.quabevel.script.core.lang.ast.expression.IdentifierExpr;

/** A declaration with a name: code, test and macro blocks, and those that did not parse. */
public abstract class NamedDecl extends Decl implements WithNameAndId {
    protected final IdentifierExpr name;

    protected NamedDecl(SourceCode sourceCode, Scope scope, Coordinates coordinates, IdentifierExpr name) {
        super(sourceCode, scope, coordinates);
        this.name = name;
    }

    public IdentifierExpr getName() {
        return name;
    }

    @Override
    public String name() {
        return name.getValue();
    }

    /** Names are unique within a package, so package id and name identify a declaration. */
    @Override
    public String id() {
        return sourceCode.packageId() + "/" + name();
    }

    public DeclFqn fqn() {
        // With an empty package path the qualified name is the bare name, with no leading slash:
        // Foo in path a/b gives a/b/Foo, and in the root it gives just Foo.
        String pkg = sourceCode.packagePath();
        return new DeclFqn(pkg.isEmpty() ? name() : pkg + "/" + name(), pkg, sourceCode.fileName(), name());
    }

    public DeclPosition position() {
        return new DeclPosition(sourceCode.scheme(), sourceCode.id(), sourceCode.path(), coordinates.begin());
    }
}
