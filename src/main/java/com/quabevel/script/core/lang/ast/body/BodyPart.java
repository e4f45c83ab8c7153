/*
 * Common supertype of all body pieces. It adds nothing to Node beyond grouping them, so a body can
 * hold a single list type.
 */
package com.quabevel.script.core.lang.ast.body;

import com.quabevel.script.api.Coordinates;
import com.quabevel.script.core.lang.SourceCode;
import com.quabevel.script.core.lang.ast.Node;

/** A piece of a code block's body: text, an embedded expression, a parameter, a loop or a condition. */
public abstract class BodyPart extends Node {

    protected BodyPart(SourceCode sourceCode, Coordinates coordinates) {
        super(sourceCode, coordinates);
    }
}
