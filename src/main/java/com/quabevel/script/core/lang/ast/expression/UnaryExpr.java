/*
 * Holds an operator applied to one operand. The evaluator inverts truthiness for NOT, and for
 * MINUS it negates a decimal, failing when the operand is not a number.
 */
package com.quabevel.script.core.lang.ast.expression;

import com.quabevel.script.api.Coordinates;
import com.quabevel.script.api.NodeInspectorVisitor;
import com.quabevel.script.core.lang.SourceCode;

public class UnaryExpr extends Expr {
    private final UnaryOp op;
    private final Expr expr;

    public UnaryExpr(SourceCode sourceCode, Coordinates coordinates, UnaryOp op, Expr expr) {
        super(sourceCode, coordinates);
        this.op = op;
        this.expr = expr;
    }

    public UnaryOp getOp() {
        return op;
    }

    public Expr getExpr() {
        return expr;
    }

    @Override
    public void visit(NodeInspectorVisitor visitor) {
        // Hands itself to the visitor, which decides whether to descend into the operand.
        visitor.visitUnaryExpr(this);
    }
}
