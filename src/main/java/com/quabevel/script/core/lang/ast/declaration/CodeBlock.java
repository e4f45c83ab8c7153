/*
 * Named declaration for a block of code, built only through two factories. createImplicit fixes an
 * empty parameter list and marks the block implicit; createExplicitWithFormalParameters takes the
 * declared parameters. Type, name, parameters and body are set once. Meta, const section and
 * return type are mutable and filled in after construction through setters, so they may be null
 * until then or for good. Visiting hands the whole block to visitCodeBlock, so walking into the
 * body and sections is the visitor's choice.
 */
package com.quabevel.script.core.lang.ast.declaration;

import com.quabevel.script.api.Coordinates;
import com.quabevel.script.api.NodeInspectorVisitor;
import com.quabevel.script.core.lang.Scope;
import com.quabevel.script.core.lang.SourceCode;
import com.quabevel.script.core.lang.ast.expression.IdentifierExpr;

import java.util.List;

import javax.annotation.Nullable;

/**
 * A block of code in a language (its type, e.g. sql or llm). Implicit blocks are the script text outside any
 * declaration; anonymous ones carry a generated name starting with '$'.
 */
public class CodeBlock extends NamedDecl {
    private final IdentifierExpr type;
    /**
     * Empty for implicit blocks, which get List.of() and therefore an unmodifiable list.
     */
    private final List<IdentifierExpr> parameters;
    private final boolean implicit;
    /**
     * May be null for explicit blocks that have no body; createImplicit always passes the body it
     * receives.
     */
    @Nullable
    private final CodeBlockBody body;
    /**
     * Meta, const block and return type all start null and are set later through their setters.
     */
    @Nullable
    private CodeBlockMeta meta;
    @Nullable
    private CodeBlockConstBlock constBlock;
    @Nullable
    private CodeBlockReturnType returnType;

    /**
     * Private, so every block is made through a factory, which is what fixes the implicit flag.
     */
    private CodeBlock(SourceCode sourceCode, Scope scope, Coordinates coordinates, IdentifierExpr type,
                      IdentifierExpr name, List<IdentifierExpr> parameters, boolean implicit,
                      @Nullable CodeBlockBody body) {
        super(sourceCode, scope, coordinates, name);
        this.type = type;
        this.parameters = parameters;
        this.implicit = implicit;
        this.body = body;
    }

    public static CodeBlock createImplicit(SourceCode sourceCode, Scope scope, Coordinates coordinates,
                                           IdentifierExpr type, IdentifierExpr name, CodeBlockBody body) {
        return new CodeBlock(sourceCode, scope, coordinates, type, name, List.of(), true, body);
    }

    public static CodeBlock createExplicitWithFormalParameters(SourceCode sourceCode, Scope scope,
                                                               Coordinates coordinates, IdentifierExpr type,
                                                               IdentifierExpr name, List<IdentifierExpr> parameters,
                                                               @Nullable CodeBlockBody body) {
        return new CodeBlock(sourceCode, scope, coordinates, type, name, parameters, false, body);
    }

    public IdentifierExpr getType() {
        return type;
    }

    /**
     * The type identifier's text, e.g. sql for a block declared in that language.
     */
    public String type() {
        return type.getValue();
    }

    public List<IdentifierExpr> getParameters() {
        return parameters;
    }

    public boolean isImplicit() {
        return implicit;
    }

    /**
     * Checks only the first character of the name: a block named $1 is anonymous, one named a$ is
     * not.
     */
    public boolean isAnonymous() {
        return name().startsWith("$");
    }

    @Nullable
    public CodeBlockBody getBody() {
        return body;
    }

    @Nullable
    public CodeBlockMeta getMeta() {
        return meta;
    }

    public void setMeta(@Nullable CodeBlockMeta meta) {
        this.meta = meta;
    }

    @Nullable
    public CodeBlockConstBlock getConstBlock() {
        return constBlock;
    }

    public void setConstBlock(@Nullable CodeBlockConstBlock constBlock) {
        this.constBlock = constBlock;
    }

    @Nullable
    public CodeBlockReturnType getReturnType() {
        return returnType;
    }

    public void setReturnType(CodeBlockReturnType returnType) {
        this.returnType = returnType;
    }

    @Override
    public void visit(NodeInspectorVisitor visitor) {
        visitor.visitCodeBlock(this);
    }
}
