/*
 * Holds a possibly qualified name as two identifier children. The evaluator reads the qualifier's
 * value (null when absent) and the name's value, then resolves the pair through a scope or the
 * reserved runtime qualifier.
 */
package com.quabevel.script.core.lang.ast.expression;

import com.quabevel.script.api.Coordinates;
import com.quabevel.script.api.NodeInspectorVisitor;
import com.quabevel.script.core.lang.SourceCode;

import javax.annotation.Nullable;

/** A name with an optional qualifier: Name or alias.Name. */
public class QualidentExpr extends Expr {
    /**
     * Null for a bare name, and only then does the evaluator check its variables before the scope.
     */
    @Nullable
    private final IdentifierExpr qualifier;
    private final IdentifierExpr name;

    public QualidentExpr(SourceCode sourceCode, Coordinates coordinates, @Nullable IdentifierExpr qualifier, IdentifierExpr name) {
        super(sourceCode, coordinates);
        this.qualifier = qualifier;
        this.name = name;
    }

    @Nullable
    public IdentifierExpr getQualifier() {
        return qualifier;
    }

    public IdentifierExpr getName() {
        return name;
    }

    @Override
    public void visit(NodeInspectorVisitor visitor) {
        // a leaf
    }
}
