/*
 * Node pairing an operator with coordinates of its own, separate from those of the expression it
 * belongs to. It is a leaf, so visiting it does nothing.
 */
package com.quabevel.script.core.lang.ast.expression;

import com.quabevel.script.api.Coordinates;
import com.quabevel.script.api.NodeInspectorVisitor;
import com.quabevel.script.core.lang.SourceCode;
import com.quabevel.script.core.lang.ast.Node;

/** The operator of a binary expression, with its own place. */
public class BinaryOpNode extends Node {
    private final BinaryOp op;

    public BinaryOpNode(SourceCode sourceCode, Coordinates coordinates, BinaryOp op) {
        super(sourceCode, coordinates);
        this.op = op;
    }

    public BinaryOp getOp() {
        return op;
    }

    @Override
    public void visit(NodeInspectorVisitor visitor) {
        // a leaf
    }
}
