/*
 * An import node: a string path, an optional alias, and the user package filled in once resolution
 * finds one. qualifier() gives the name that other code matches imports by, as
 * Package.findNamedBlock does.
 */
package com.quabevel.script.core.lang.ast;

import com.quabevel.script.api.Coordinates;
import com.quabevel.script.api.NodeInspectorVisitor;
import com.quabevel.script.core.lang.SourceCode;
import com.quabevel.script.core.lang.ast.expression.IdentifierExpr;
import com.quabevel.script.core.lang.ast.expression.StringLiteralExpr;

import javax.annotation.Nullable;

/** #+import "path" [as alias]; a user package import gets its parsed package when imports are resolved. */
public class Import extends AbstractImport {
    private final StringLiteralExpr path;
    @Nullable
    private final IdentifierExpr alias;
    @Nullable
    private Package userPackage;

    public Import(SourceCode sourceCode, Coordinates coordinates, StringLiteralExpr path, @Nullable IdentifierExpr alias) {
        super(sourceCode, coordinates);
        this.path = path;
        this.alias = alias;
    }

    public String getPath() {
        return path.getValue();
    }

    @Nullable
    public IdentifierExpr getAlias() {
        return alias;
    }

    /** The alias, or else the last segment of the path. */
    public String qualifier() {
        if (alias != null) {
            return alias.getValue();
        }
        String p = getPath();
        // Example: "lib/utils" with no alias gives "utils"; a path without a slash is returned
        // whole.
        return p.substring(p.lastIndexOf('/') + 1);
    }

    @Nullable
    public Package getUserPackage() {
        return userPackage;
    }

    public void setUserPackage(@Nullable Package userPackage) {
        this.userPackage = userPackage;
    }

    @Override
    public void visit(NodeInspectorVisitor visitor) {
        visitor.visitImport(this);
    }
}
