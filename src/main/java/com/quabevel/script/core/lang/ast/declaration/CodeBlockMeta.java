/*
 * Node wrapping the map literal of a block's meta section. It counts as empty when the map has no
 * pairs. Visiting passes through to the map, which visits each pair's key, then its value.
 */
package com.quabevel.script.core.lang.ast.declaration;

import com.quabevel.script.api.Coordinates;
import com.quabevel.script.api.NodeInspectorVisitor;
import com.quabevel.script.core.lang.SourceCode;
import com.quabevel.script.core.lang.ast.Node;
import com.quabevel.script.core.lang.ast.expression.MapLiteral;

/** The #+meta map of a block. */
public class CodeBlockMeta extends Node {
    private final MapLiteral meta;

    public CodeBlockMeta(SourceCode sourceCode, Coordinates coordinates, MapLiteral meta) {
        super(sourceCode, coordinates);
        this.meta = meta;
    }

    public MapLiteral getMeta() {
        return meta;
    }

    /**
     * An empty map {} gives true; a single pair gives false.
     */
    public boolean isEmpty() {
        return meta.getPairs().isEmpty();
    }

    @Override
    public void visit(NodeInspectorVisitor visitor) {
        meta.visit(visitor);
    }
}
