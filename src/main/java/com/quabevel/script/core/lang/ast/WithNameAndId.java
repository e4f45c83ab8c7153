/*
 * Lets code that shows declarations read identity, name, source text and place without knowing the
 * concrete declaration type.
 */
package com.quabevel.script.core.lang.ast;

import com.quabevel.script.api.Coordinates;
import com.quabevel.script.core.lang.SourceCode;

/** A declaration that lineage can show: a stable id and a name. */
public interface WithNameAndId {

    String id();

    String name();

    SourceCode getSourceCode();

    Coordinates getCoordinates();
}
