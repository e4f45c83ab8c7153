/*
 * Body part for a conditional chain, stored as an ordered list of branches. Branch is a sealed
 * node type with exactly two forms: If, which holds a condition and a body, and Else, which holds
 * only a body. Visiting the chain visits every branch in list order, and each If visits its
 * condition before its body. A visitor therefore sees all conditions and bodies, not just the one
 * that would run.
 */
package com.quabevel.script.core.lang.ast.body;

import com.quabevel.script.api.Coordinates;
import com.quabevel.script.api.NodeInspectorVisitor;
import com.quabevel.script.core.lang.SourceCode;
import com.quabevel.script.core.lang.ast.Node;
import com.quabevel.script.core.lang.ast.declaration.CodeBlockBody;
import com.quabevel.script.core.lang.ast.expression.Expr;

import java.util.List;

/** #+if ... #+elif ... #+else ... #+end: the first branch whose condition holds, or the else branch. */
public class BodyIf extends BodyPart {
    /**
     * Kept in written order; since the first If whose condition holds is chosen, reordering the
     * list changes meaning.
     */
    private final List<Branch> branches;

    public BodyIf(SourceCode sourceCode, Coordinates coordinates, List<Branch> branches) {
        super(sourceCode, coordinates);
        this.branches = branches;
    }

    public List<Branch> getBranches() {
        return branches;
    }

    @Override
    public void visit(NodeInspectorVisitor visitor) {
        branches.forEach(b -> b.visit(visitor));
    }

    /**
     * Sealed, so code that switches over branches has to handle only If and Else.
     */
    public abstract static sealed class Branch extends Node permits Branch.If, Branch.Else {
        /**
         * Protected so that both subclasses' visit methods can reach the body directly.
         */
        protected final CodeBlockBody body;

        protected Branch(SourceCode sourceCode, Coordinates coordinates, CodeBlockBody body) {
            super(sourceCode, coordinates);
            this.body = body;
        }

        public CodeBlockBody getBody() {
            return body;
        }

        public static final class If extends Branch {
            private final Expr condition;

            public If(SourceCode sourceCode, Coordinates coordinates, Expr condition, CodeBlockBody body) {
                super(sourceCode, coordinates, body);
                this.condition = condition;
            }

            public Expr getCondition() {
                return condition;
            }

            @Override
            public void visit(NodeInspectorVisitor visitor) {
                condition.visit(visitor);
                body.visit(visitor);
            }
        }

        public static final class Else extends Branch {

            public Else(SourceCode sourceCode, Coordinates coordinates, CodeBlockBody body) {
                super(sourceCode, coordinates, body);
            }

            @Override
            public void visit(NodeInspectorVisitor visitor) {
                body.visit(visitor);
            }
        }
    }
}
