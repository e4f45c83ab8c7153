/*
 * Body part holding one statement's raw text, kept unparsed. It is a leaf for visitors, so nothing
 * inside the statement text is visited.
 */
package com.quabevel.script.core.lang.ast.body;

import com.quabevel.script.api.Coordinates;
import com.quabevel.script.api.NodeInspectorVisitor;
import com.quabevel.script.core.lang.SourceCode;

/** One SQL statement of a body, as the platform's lexer splits it. */
public class BodySqlStatement extends BodyPart {
    /**
     * Stored exactly as passed in; no trimming or splitting happens here.
     */
    private final String rawText;

    public BodySqlStatement(SourceCode sourceCode, Coordinates coordinates, String rawText) {
        super(sourceCode, coordinates);
        this.rawText = rawText;
    }

    public String rawText() {
        return rawText;
    }

    @Override
    public void visit(NodeInspectorVisitor visitor) {
        // a leaf
    }
}
