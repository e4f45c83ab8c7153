/*
 * Named declaration for a macro. It holds its parameter names, an optional meta section and an
 * optional body, all set once at construction. It dispatches to visitMacro, leaving traversal of
 * parameters, meta and body to the visitor.
 */
package com.quabevel.script.core.lang.ast.declaration;

import com.quabevel.script.api.Coordinates;
import com.quabevel.script.api.NodeInspectorVisitor;
import com.quabevel.script.core.lang.Scope;
import com.quabevel.script.core.lang.SourceCode;
import com.quabevel.script.core.lang.ast.expression.IdentifierExpr;

import java.util.List;

import javax.annotation.Nullable;

/** #+macro Name(p, ...): text expanded where it is called; lineage looks through it. */
public class Macro extends NamedDecl {
    private final List<IdentifierExpr> parameters;
    /**
     * Null when the macro has no meta section.
     */
    @Nullable
    private final CodeBlockMeta meta;
    /**
     * Null when no body was parsed; callers must check for it before using the body.
     */
    @Nullable
    private final CodeBlockBody body;

    public Macro(SourceCode sourceCode, Scope scope, Coordinates coordinates, IdentifierExpr name,
                 List<IdentifierExpr> parameters, @Nullable CodeBlockMeta meta, @Nullable CodeBlockBody body) {
        super(sourceCode, scope, coordinates, name);
        this.parameters = parameters;
        this.meta = meta;
        this.body = body;
    }

    public List<IdentifierExpr> getParameters() {
        return parameters;
    }

    @Nullable
    public CodeBlockMeta getMeta() {
        return meta;
    }

    @Nullable
    public CodeBlockBody getBody() {
        return body;
    }

    @Override
    public void visit(NodeInspectorVisitor visitor) {
        visitor.visitMacro(this);
    }
}
