/*
 * Expression for a map literal, stored as an ordered list of key and value pairs. Visiting walks
 * each pair in order, which in turn walks its key, then its value; an empty map visits nothing.
 */
package com.quabevel.script.core.lang.ast.expression;

import com.quabevel.script.api.Coordinates;
import com.quabevel.script.api.NodeInspectorVisitor;
import com.quabevel.script.core.lang.SourceCode;

import java.util.List;

/** {:key value, ...} */
public class MapLiteral extends Expr {
    private final List<KeyValueExpr> pairs;

    public MapLiteral(SourceCode sourceCode, Coordinates coordinates, List<KeyValueExpr> pairs) {
        super(sourceCode, coordinates);
        this.pairs = pairs;
    }

    public List<KeyValueExpr> getPairs() {
        return pairs;
    }

    @Override
    public void visit(NodeInspectorVisitor visitor) {
        pairs.forEach(p -> p.visit(visitor));
    }
}
