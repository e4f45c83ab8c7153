/*
 * Node for a block's local constant section, an ordered list of assignments. Visiting it visits
 * each assignment in order rather than calling a visitor method for the section, so a visitor is
 * never handed this node itself.
 */
package com.quabevel.script.core.lang.ast.declaration;

import com.quabevel.script.api.Coordinates;
import com.quabevel.script.api.NodeInspectorVisitor;
import com.quabevel.script.core.lang.SourceCode;
import com.quabevel.script.core.lang.ast.Node;
import com.quabevel.script.core.lang.ast.statement.AssignStmt;

import java.util.List;

/** The #+const section of a block: constants local to it. */
public class CodeBlockConstBlock extends Node {
    private final List<AssignStmt> assignStmts;

    public CodeBlockConstBlock(SourceCode sourceCode, Coordinates coordinates, List<AssignStmt> assignStmts) {
        super(sourceCode, coordinates);
        this.assignStmts = assignStmts;
    }

    public List<AssignStmt> getAssignStmts() {
        return assignStmts;
    }

    @Override
    public void visit(NodeInspectorVisitor visitor) {
        assignStmts.forEach(a -> a.visit(visitor));
    }
}
