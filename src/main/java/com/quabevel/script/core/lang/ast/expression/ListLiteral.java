/*
 * Expression for a list literal, holding its elements in written order. Visiting walks each
 * element in turn, with no visitor method for the list itself; an empty list visits nothing.
 */
package com.quabevel.script.core.lang.ast.expression;

import com.quabevel.script.api.Coordinates;
import com.quabevel.script.api.NodeInspectorVisitor;
import com.quabevel.script.core.lang.SourceCode;

import java.util.List;

/** [a, b, ...] */
public class ListLiteral extends Expr {
    private final List<Expr> elements;

    public ListLiteral(SourceCode sourceCode, Coordinates coordinates, List<Expr> elements) {
        super(sourceCode, coordinates);
        this.elements = elements;
    }

    public List<Expr> getElements() {
        return elements;
    }

    @Override
    public void visit(NodeInspectorVisitor visitor) {
        elements.forEach(e -> e.visit(visitor));
    }
}
