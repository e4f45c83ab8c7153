/*
 * Expression for one key and value pair of a map literal. Visiting walks the key, then the value,
 * without a visitor method of its own, so a visitor sees the pair only through its parts.
 */
package com.quabevel.script.core.lang.ast.expression;

import com.quabevel.script.api.Coordinates;
import com.quabevel.script.api.NodeInspectorVisitor;
import com.quabevel.script.core.lang.SourceCode;

/** One entry of a map literal. */
public class KeyValueExpr extends Expr {
    private final Expr key;
    private final Expr value;

    public KeyValueExpr(SourceCode sourceCode, Coordinates coordinates, Expr key, Expr value) {
        super(sourceCode, coordinates);
        this.key = key;
        this.value = value;
    }

    public Expr getKey() {
        return key;
    }

    public Expr getValue() {
        return value;
    }

    @Override
    public void visit(NodeInspectorVisitor visitor) {
        key.visit(visitor);
        value.visit(visitor);
    }
}
