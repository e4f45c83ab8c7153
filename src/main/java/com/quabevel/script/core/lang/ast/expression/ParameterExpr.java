/*
 * Holds one $parameter occurrence from a block body as a leaf node. The evaluator copies the
 * stored text, prefix included, straight into the rendered SQL.
 */
package com.quabevel.script.core.lang.ast.expression;

import com.quabevel.script.api.Coordinates;
import com.quabevel.script.api.NodeInspectorVisitor;
import com.quabevel.script.core.lang.SourceCode;

/** A $parameter in a body; the value keeps its prefix. */
public class ParameterExpr extends Expr {
    private final String parameter;

    public ParameterExpr(SourceCode sourceCode, Coordinates coordinates, String parameter) {
        super(sourceCode, coordinates);
        this.parameter = parameter;
    }

    public String getParameter() {
        return parameter;
    }

    /**
     * Visiting does nothing, so inspectors never reach a parameter through this node.
     */
    @Override
    public void visit(NodeInspectorVisitor visitor) {
        // a leaf
    }
}
