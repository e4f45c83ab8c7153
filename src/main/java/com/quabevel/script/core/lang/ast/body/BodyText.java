/*
 * Body part for literal text between directives and embedded expressions. Visiting it does
 * nothing; a visitor that needs the text reads it through getText.
 */
package com.quabevel.script.core.lang.ast.body;

import com.quabevel.script.api.Coordinates;
import com.quabevel.script.api.NodeInspectorVisitor;
import com.quabevel.script.core.lang.SourceCode;

public class BodyText extends BodyPart {
    private final String text;

    public BodyText(SourceCode sourceCode, Coordinates coordinates, String text) {
        super(sourceCode, coordinates);
        this.text = text;
    }

    public String getText() {
        return text;
    }

    @Override
    public void visit(NodeInspectorVisitor visitor) {
        // a leaf
    }
}
