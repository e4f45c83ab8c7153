/*
 * Expression for a bare name, keeping its text and position. It is a leaf, so visitors meet
 * identifiers only through the nodes that hold them.
 */
package com.quabevel.script.core.lang.ast.expression;

import com.quabevel.script.api.Coordinates;
import com.quabevel.script.api.NodeInspectorVisitor;
import com.quabevel.script.core.lang.SourceCode;

public class IdentifierExpr extends Expr {
    private final String value;

    public IdentifierExpr(SourceCode sourceCode, Coordinates coordinates, String value) {
        super(sourceCode, coordinates);
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    @Override
    public void visit(NodeInspectorVisitor visitor) {
        // a leaf
    }
}
