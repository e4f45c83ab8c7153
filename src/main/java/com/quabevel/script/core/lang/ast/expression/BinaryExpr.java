/*
 * Expression for an operator applied to two operands. The operator is kept as its own node, so its
 * position is held apart from the whole expression's. Visiting dispatches to visitBinaryExpr, and
 * the visitor chooses whether to walk left, operator and right.
 */
package com.quabevel.script.core.lang.ast.expression;

import com.quabevel.script.api.Coordinates;
import com.quabevel.script.api.NodeInspectorVisitor;
import com.quabevel.script.core.lang.SourceCode;

public class BinaryExpr extends Expr {
    private final Expr left;
    private final BinaryOpNode op;
    private final Expr right;

    public BinaryExpr(SourceCode sourceCode, Coordinates coordinates, Expr left, BinaryOpNode op, Expr right) {
        super(sourceCode, coordinates);
        this.left = left;
        this.op = op;
        this.right = right;
    }

    public Expr getLeft() {
        return left;
    }

    public BinaryOpNode getOp() {
        return op;
    }

    public Expr getRight() {
        return right;
    }

    @Override
    public void visit(NodeInspectorVisitor visitor) {
        visitor.visitBinaryExpr(this);
    }
}
