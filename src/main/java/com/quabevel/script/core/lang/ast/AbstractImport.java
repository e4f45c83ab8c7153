/*
 * Common base, so a script's import list can hold both parsed Import and failed BadImport nodes.
 */
package com.quabevel.script.core.lang.ast;

import com.quabevel.script.api.Coordinates;
import com.quabevel.script.core.lang.SourceCode;

/** An #+import declaration, parsed or not. */
public abstract class AbstractImport extends Node {

    protected AbstractImport(SourceCode sourceCode, Coordinates coordinates) {
        super(sourceCode, coordinates);
    }
}
