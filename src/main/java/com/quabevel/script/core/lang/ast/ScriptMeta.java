/*
 * A meta declaration that parsed, holding its map literal. Visitors are sent to visitScriptMeta,
 * and Script.getMeta returns only this kind.
 */
package com.quabevel.script.core.lang.ast;

import com.quabevel.script.api.Coordinates;
import com.quabevel.script.api.NodeInspectorVisitor;
import com.quabevel.script.core.lang.SourceCode;
import com.quabevel.script.core.lang.ast.expression.MapLiteral;

public class ScriptMeta extends AbstractScriptMeta<ScriptMeta> {
    private final MapLiteral meta;

    public ScriptMeta(SourceCode sourceCode, Coordinates coordinates, MapLiteral meta) {
        super(sourceCode, coordinates);
        this.meta = meta;
    }

    public MapLiteral getMeta() {
        return meta;
    }

    @Override
    public void visit(NodeInspectorVisitor visitor) {
        visitor.visitScriptMeta(this);
    }
}
