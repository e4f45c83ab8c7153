/*
 * Turns a source and a position into an ErrorPosition carrying the source's scheme, id and path.
 * Every forNode overload reduces its argument to the source code and the start of its coordinates.
 */
package com.quabevel.script.core.lang.runtime;

import com.quabevel.script.api.ErrorPosition;
import com.quabevel.script.api.Position;
import com.quabevel.script.core.lang.SourceCode;
import com.quabevel.script.core.lang.ast.Node;
import com.quabevel.script.core.lang.ast.WithNameAndId;
import com.quabevel.script.core.lang.ast.declaration.NamedDecl;

/** Error positions name the source the way declaration positions do. */
public class ErrorPositionFactory {

    /**
     * All overloads delegate here, so every error points at the place where its node begins, never
     * where it ends.
     */
    public ErrorPosition forSourceCode(SourceCode sourceCode, Position position) {
        return new ErrorPosition(sourceCode.scheme(), sourceCode.id(), sourceCode.path(), position);
    }

    public ErrorPosition forNode(Node node) {
        return forSourceCode(node.getSourceCode(), node.getCoordinates().begin());
    }

    public ErrorPosition forNode(WithNameAndId node) {
        return forSourceCode(node.getSourceCode(), node.getCoordinates().begin());
    }

    /** Declarations are both nodes and named; this overload keeps such calls unambiguous. */
    public ErrorPosition forNode(NamedDecl node) {
        return forSourceCode(node.getSourceCode(), node.getCoordinates().begin());
    }
}
