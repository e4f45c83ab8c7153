/*
 * An import that failed to parse, kept as a node with its exception so the script still has an
 * entry for it. Script.getValidImports filters it out, so it is never resolved against the package
 * system.
 */
package com.quabevel.script.core.lang.ast;

import com.quabevel.script.api.Coordinates;
import com.quabevel.script.api.NodeInspectorVisitor;
import com.quabevel.script.api.QuabevelScriptException;
import com.quabevel.script.core.lang.SourceCode;

public class BadImport extends AbstractImport {
    private final QuabevelScriptException exception;

    public BadImport(SourceCode sourceCode, Coordinates coordinates, QuabevelScriptException exception) {
        super(sourceCode, coordinates);
        this.exception = exception;
    }

    public QuabevelScriptException getException() {
        return exception;
    }

    /**
     * Visitors learn nothing from it; the error is reachable only through getException.
     */
    @Override
    public void visit(NodeInspectorVisitor visitor) {
        // nothing inside to inspect
    }
}
