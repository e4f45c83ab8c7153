/*
 * Named declaration that stands in for one that failed to parse. It carries the exception, so
 * later lookups by name can reach the parse error. It dispatches to the visitor's visitBadDecl,
 * letting inspectors report or skip it.
 */
package com.quabevel.script.core.lang.ast.declaration;

import com.quabevel.script.api.Coordinates;
import com.quabevel.script.api.NodeInspectorVisitor;
import com.quabevel.script.api.QuabevelScriptException;
import com.quabevel.script.core.lang.Scope;
import com.quabevel.script.core.lang.SourceCode;
import com.quabevel.script.core.lang.ast.expression.IdentifierExpr;

/** A declaration that did not parse; it keeps its name so calls of it report its error. */
public class BadDecl extends NamedDecl {
    /**
     * The parse failure; it is only returned as-is, never thrown from this class.
     */
    private final QuabevelScriptException exception;

    public BadDecl(SourceCode sourceCode, Scope scope, Coordinates coordinates, QuabevelScriptException exception,
                   IdentifierExpr name) {
        super(sourceCode, scope, coordinates, name);
        this.exception = exception;
    }

    public QuabevelScriptException getException() {
        return exception;
    }

    @Override
    public void visit(NodeInspectorVisitor visitor) {
        visitor.visitBadDecl(this);
    }
}
