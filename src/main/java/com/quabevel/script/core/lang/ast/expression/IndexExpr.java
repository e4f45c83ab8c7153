/*
 * Expression for indexing into a value, holding the indexed expression and the index expression.
 * Visiting dispatches to visitIndexExpr, leaving the visitor to decide which of the two to walk.
 */
package com.quabevel.script.core.lang.ast.expression;

import com.quabevel.script.api.Coordinates;
import com.quabevel.script.api.NodeInspectorVisitor;
import com.quabevel.script.core.lang.SourceCode;

/** expr[index] */
public class IndexExpr extends Expr {
    private final Expr expr;
    private final Expr index;

    public IndexExpr(SourceCode sourceCode, Coordinates coordinates, Expr expr, Expr index) {
        super(sourceCode, coordinates);
        this.expr = expr;
        this.index = index;
    }

    public Expr getExpr() {
        return expr;
    }

    public Expr getIndex() {
        return index;
    }

    @Override
    public void visit(NodeInspectorVisitor visitor) {
        visitor.visitIndexExpr(this);
    }
}
