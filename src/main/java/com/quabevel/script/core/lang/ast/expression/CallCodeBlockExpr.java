/*
 * Expression for a call of a block, holding the possibly qualified name and the arguments in
 * written order. Visiting dispatches to visitCallCodeBlockExpr, so resolving the name and walking
 * the arguments are up to the visitor.
 */
package com.quabevel.script.core.lang.ast.expression;

import com.quabevel.script.api.Coordinates;
import com.quabevel.script.api.NodeInspectorVisitor;
import com.quabevel.script.core.lang.SourceCode;

import java.util.List;

/** A call of a code block: Name(args) or alias.Name(args). */
public class CallCodeBlockExpr extends Expr {
    private final QualidentExpr qualident;
    /**
     * Kept in written order, with positional and named arguments mixed.
     */
    private final List<ArgumentExpr> arguments;

    public CallCodeBlockExpr(SourceCode sourceCode, Coordinates coordinates, QualidentExpr qualident, List<ArgumentExpr> arguments) {
        super(sourceCode, coordinates);
        this.qualident = qualident;
        this.arguments = arguments;
    }

    public QualidentExpr getQualident() {
        return qualident;
    }

    public List<ArgumentExpr> getArguments() {
        return arguments;
    }

    @Override
    public void visit(NodeInspectorVisitor visitor) {
        visitor.visitCallCodeBlockExpr(this);
    }
}
