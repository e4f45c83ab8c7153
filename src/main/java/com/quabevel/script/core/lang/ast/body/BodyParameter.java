/*
 * Body part holding a parameter reference inside body text. It is treated as a leaf: visiting it
 * does not descend into its ParameterExpr, so visitors see nothing of the parameter unless they
 * read getExpr themselves.
 */
package com.quabevel.script.core.lang.ast.body;

import com.quabevel.script.api.Coordinates;
import com.quabevel.script.api.NodeInspectorVisitor;
import com.quabevel.script.core.lang.SourceCode;
import com.quabevel.script.core.lang.ast.expression.ParameterExpr;

public class BodyParameter extends BodyPart {
    private final ParameterExpr expr;

    public BodyParameter(SourceCode sourceCode, Coordinates coordinates, ParameterExpr expr) {
        super(sourceCode, coordinates);
        this.expr = expr;
    }

    public ParameterExpr getExpr() {
        return expr;
    }

    @Override
    public void visit(NodeInspectorVisitor visitor) {
        // a leaf
    }
}
