/*
 * Node holding the ordered parts of a block body. The constructor copies the given list into a new
 * ArrayList, so later changes to the caller's list do not reach the body. getParts, however,
 * returns that internal, mutable list itself, and visiting dispatches to visitCodeBlockBody.
 */
package com.quabevel.script.core.lang.ast.declaration;

import com.quabevel.script.api.Coordinates;
import com.quabevel.script.api.NodeInspectorVisitor;
import com.quabevel.script.core.lang.SourceCode;
import com.quabevel.script.core.lang.ast.Node;
import com.quabevel.script.core.lang.ast.body.BodyPart;

import java.util.ArrayList;
import java.util.List;

public class CodeBlockBody extends Node {
    private final List<BodyPart> parts;

    public CodeBlockBody(SourceCode sourceCode, Coordinates coordinates, List<BodyPart> parts) {
        super(sourceCode, coordinates);
        this.parts = new ArrayList<>(parts);
    }

    public boolean isEmpty() {
        return parts.isEmpty();
    }

    public List<BodyPart> getParts() {
        return parts;
    }

    @Override
    public void visit(NodeInspectorVisitor visitor) {
        visitor.visitCodeBlockBody(this);
    }
}
