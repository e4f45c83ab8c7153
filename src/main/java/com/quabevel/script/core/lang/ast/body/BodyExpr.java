/*
 * Body part wrapping an embedded expression. Traversal passes straight through to the expression,
 * so the visitor is never handed this wrapper node itself.
 */
package com.quabevel.script.core.lang.ast.body;

import com.quabevel.script.api.Coordinates;
import com.quabevel.script.api.NodeInspectorVisitor;
import com.quabevel.script.core.lang.SourceCode;
import com.quabevel.script.core.lang.ast.expression.Expr;

/** {{ expr }} inside a body. */
public class BodyExpr extends BodyPart {
    private final Expr expr;

    public BodyExpr(SourceCode sourceCode, Coordinates coordinates, Expr expr) {
        super(sourceCode, coordinates);
        this.expr = expr;
    }

    public Expr getExpr() {
        return expr;
    }

    @Override
    public void visit(NodeInspectorVisitor visitor) {
        // Only the expression's own dispatch runs here; nothing is called on the visitor for the
        // wrapper.
        expr.visit(visitor);
    }
}
