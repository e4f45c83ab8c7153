/*
 * Top-level declaration holding an ordered list of constant assignments. Unlike a block's own
 * const section, it has no name and dispatches to visitConstBlock, so the visitor decides whether
 * to walk the assignments.
 */
package com.quabevel.script.core.lang.ast.declaration;

import com.quabevel.script.api.Coordinates;
import com.quabevel.script.api.NodeInspectorVisitor;
import com.quabevel.script.core.lang.Scope;
import com.quabevel.script.core.lang.SourceCode;
import com.quabevel.script.core.lang.ast.statement.AssignStmt;

import java.util.List;

/** A top-level #+const block: constants of the package. */
public class ConstBlock extends Decl {
    private final List<AssignStmt> assignStmts;

    public ConstBlock(SourceCode sourceCode, Scope scope, Coordinates coordinates, List<AssignStmt> assignStmts) {
        super(sourceCode, scope, coordinates);
        this.assignStmts = assignStmts;
    }

    public List<AssignStmt> getAssignStmts() {
        return assignStmts;
    }

    @Override
    public void visit(NodeInspectorVisitor visitor) {
        visitor.visitConstBlock(this);
    }
}
