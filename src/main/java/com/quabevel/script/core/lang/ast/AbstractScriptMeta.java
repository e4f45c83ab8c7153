/*
 * Self-typed base, so a script keeps either a ScriptMeta or a BadScriptMeta in one field; it adds
 * nothing to Node.
 */
package com.quabevel.script.core.lang.ast;

import com.quabevel.script.api.Coordinates;
import com.quabevel.script.core.lang.SourceCode;

/** The #+meta declaration of a whole script, parsed or not. */
public abstract class AbstractScriptMeta<T extends AbstractScriptMeta<T>> extends Node {

    protected AbstractScriptMeta(SourceCode sourceCode, Coordinates coordinates) {
        super(sourceCode, coordinates);
    }
}
