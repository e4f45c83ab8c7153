/*
 * Expression for one call argument, with an optional name and a value. A null name marks a
 * positional argument, so isNamed and isPositional always give opposite answers. Visiting
 * dispatches to visitArgumentExpr.
 */
package com.quabevel.script.core.lang.ast.expression;

import com.quabevel.script.api.Coordinates;
import com.quabevel.script.api.NodeInspectorVisitor;
import com.quabevel.script.core.lang.SourceCode;

import javax.annotation.Nullable;

/** An argument of a call, named (name=value) or positional. */
public class ArgumentExpr extends Expr {
    /**
     * Null for positional arguments: in f(x) it is null, in f(n=x) it is n.
     */
    @Nullable
    private final IdentifierExpr name;
    private final Expr value;

    public ArgumentExpr(SourceCode sourceCode, Coordinates coordinates, @Nullable IdentifierExpr name, Expr value) {
        super(sourceCode, coordinates);
        this.name = name;
        this.value = value;
    }

    @Nullable
    public IdentifierExpr getName() {
        return name;
    }

    public Expr getValue() {
        return value;
    }

    public boolean isNamed() {
        return name != null;
    }

    public boolean isPositional() {
        return name == null;
    }

    @Override
    public void visit(NodeInspectorVisitor visitor) {
        visitor.visitArgumentExpr(this);
    }
}
