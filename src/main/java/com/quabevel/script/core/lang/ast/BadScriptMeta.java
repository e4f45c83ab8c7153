/*
 * Holds the exception of a meta declaration that failed to parse. Script.getMeta returns null for
 * it, and visit does nothing, so visitors never see it.
 */
package com.quabevel.script.core.lang.ast;

import com.quabevel.script.api.Coordinates;
import com.quabevel.script.api.NodeInspectorVisitor;
import com.quabevel.script.api.QuabevelScriptException;
import com.quabevel.script.core.lang.SourceCode;

/** A script meta declaration that did not parse. */
public class BadScriptMeta extends AbstractScriptMeta<BadScriptMeta> {
    private final QuabevelScriptException exception;

    public BadScriptMeta(SourceCode sourceCode, Coordinates coordinates, QuabevelScriptException exception) {
        super(sourceCode, coordinates);
        this.exception = exception;
    }

    public QuabevelScriptException getException() {
        return exception;
    }

    @Override
    public void visit(NodeInspectorVisitor visitor) {
        // nothing inside to inspect
    }
}
