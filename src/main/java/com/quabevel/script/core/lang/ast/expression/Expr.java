/*
 * Common supertype of expression nodes. It adds nothing to Node and only gives operands and values
 * a type they can share.
 */
package com.quabevel.script.core.lang.ast.expression;

import com.quabevel.script.api.Coordinates;
import com.quabevel.script.core.lang.SourceCode;
import com.quabevel.script.core.lang.ast.Node;

public abstract class Expr extends Node {

    protected Expr(SourceCode sourceCode, Coordinates coordinates) {
        super(sourceCode, coordinates);
    }
}
