/*
 * Expression for a true or false literal, holding the parsed value, which isValue returns.
 * Visiting does nothing, as the literal has no children.
 */
package com.quabevel.script.core.lang.ast.expression;

import com.quabevel.script.api.Coordinates;
import com.quabevel.script.api.NodeInspectorVisitor;
import com.quabevel.script.core.lang.SourceCode;

public class BooleanLiteralExpr extends Expr {
    private final boolean value;

    public BooleanLiteralExpr(SourceCode sourceCode, Coordinates coordinates, boolean value) {
        super(sourceCode, coordinates);
        this.value = value;
    }

    public boolean isValue() {
        return value;
    }

    @Override
    public void visit(NodeInspectorVisitor visitor) {
        // a leaf
    }
}
