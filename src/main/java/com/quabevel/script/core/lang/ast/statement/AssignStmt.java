/*
 * Holds one constant definition: the name, the value expression and the scope its value is
 * evaluated in. The resolver turns each name in a const block into a symbol. The evaluator
 * computes these values in order while rendering, or finds a statement by name when a constant is
 * referenced.
 */
package com.quabevel.script.core.lang.ast.statement;

import com.quabevel.script.api.Coordinates;
import com.quabevel.script.api.NodeInspectorVisitor;
import com.quabevel.script.core.lang.Scope;
import com.quabevel.script.core.lang.SourceCode;
import com.quabevel.script.core.lang.ast.Node;
import com.quabevel.script.core.lang.ast.expression.Expr;
import com.quabevel.script.core.lang.ast.expression.IdentifierExpr;

/** name = value; in a #+const section. */
public class AssignStmt extends Node {
    private final Scope scope;
    private final AssignType type;
    private final IdentifierExpr name;
    private final Expr value;

    public AssignStmt(SourceCode sourceCode, Scope scope, AssignType type, Coordinates coordinates,
                      IdentifierExpr name, Expr value) {
        super(sourceCode, coordinates);
        this.scope = scope;
        this.type = type;
        this.name = name;
        this.value = value;
    }

    public Scope getScope() {
        return scope;
    }

    public AssignType getType() {
        return type;
    }

    public IdentifierExpr getName() {
        return name;
    }

    public Expr getValue() {
        return value;
    }

    @Override
    public void visit(NodeInspectorVisitor visitor) {
        // Only the value is visited; the name is a definition, not a reference.
        value.visit(visitor);
    }

    /** Where the constant is visible: the whole package, or one block. */
    public enum AssignType {
        PACKAGE_CONST,
        BLOCK_CONST
    }
}
