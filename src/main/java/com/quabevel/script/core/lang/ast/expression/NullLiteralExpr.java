/*
 * Expression for the null literal. It carries only its source and position and is a leaf, so
 * visiting it does nothing.
 */
package com.quabevel.script.core.lang.ast.expression;

import com.quabevel.script.api.Coordinates;
import com.quabevel.script.api.NodeInspectorVisitor;
import com.quabevel.script.core.lang.SourceCode;

public class NullLiteralExpr extends Expr {

    public NullLiteralExpr(SourceCode sourceCode, Coordinates coordinates) {
        super(sourceCode, coordinates);
    }

    @Override
    public void visit(NodeInspectorVisitor visitor) {
        // a leaf
    }
}
