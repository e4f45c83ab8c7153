/*
 * Named declaration for a test block, holding its type identifier and an optional meta section and
 * body, all fixed at construction. Unlike CodeBlock it has no parameters, const section or return
 * type. It dispatches to visitTestCodeBlock.
 */
package com.quabevel.script.core.lang.ast.declaration;

import com.quabevel.script.api.Coordinates;
import com.quabevel.script.api.NodeInspectorVisitor;
import com.quabevel.script.core.lang.Scope;
import com.quabevel.script.core.lang.SourceCode;
import com.quabevel.script.core.lang.ast.expression.IdentifierExpr;

import javax.annotation.Nullable;

/** #+test Name(): a block that std/test runs. */
public class TestCodeBlock extends NamedDecl {
    private final IdentifierExpr type;
    /**
     * Null when the test has no meta section.
     */
    @Nullable
    private final CodeBlockMeta meta;
    /**
     * Null when no body was parsed.
     */
    @Nullable
    private final CodeBlockBody body;

    public TestCodeBlock(SourceCode sourceCode, Scope scope, Coordinates coordinates, IdentifierExpr type,
                         IdentifierExpr name, @Nullable CodeBlockMeta meta, @Nullable CodeBlockBody body) {
        super(sourceCode, scope, coordinates, name);
        this.type = type;
        this.meta = meta;
        this.body = body;
    }

    public IdentifierExpr getType() {
        return type;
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
        visitor.visitTestCodeBlock(this);
    }
}
