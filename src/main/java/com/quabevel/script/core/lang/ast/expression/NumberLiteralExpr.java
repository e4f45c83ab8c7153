/*
 * Expression for a numeric literal, held as a BigDecimal, which represents decimal values exactly
 * rather than as binary floating point. Visiting does nothing, as the literal has no children.
 */
package com.quabevel.script.core.lang.ast.expression;

import com.quabevel.script.api.Coordinates;
import com.quabevel.script.api.NodeInspectorVisitor;
import com.quabevel.script.core.lang.SourceCode;

import java.math.BigDecimal;

public class NumberLiteralExpr extends Expr {
    private final BigDecimal value;

    public NumberLiteralExpr(SourceCode sourceCode, Coordinates coordinates, BigDecimal value) {
        super(sourceCode, coordinates);
        this.value = value;
    }

    public BigDecimal getValue() {
        return value;
    }

    @Override
    public void visit(NodeInspectorVisitor visitor) {
        // a leaf
    }
}
