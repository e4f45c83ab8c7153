/*
 * Base AST node holding its source and coordinates. The source is fixed, but setCoordinates can
 * replace the coordinates after construction.
 */
package com.quabevel.script.core.lang.ast;

import com.quabevel.script.api.Coordinates;
import com.quabevel.script.core.lang.SourceCode;

public abstract class Node implements Visitable {
    protected final SourceCode sourceCode;
    protected Coordinates coordinates;

    protected Node(SourceCode sourceCode, Coordinates coordinates) {
        this.sourceCode = sourceCode;
        this.coordinates = coordinates;
    }

    public SourceCode getSourceCode() {
        return sourceCode;
    }

    public Coordinates getCoordinates() {
        return coordinates;
    }

    public void setCoordinates(Coordinates coordinates) {
        this.coordinates = coordinates;
    }
}
