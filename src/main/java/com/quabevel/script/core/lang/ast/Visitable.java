/*
 * Contract by which every node passes itself to a NodeInspectorVisitor, so work on a node is
 * chosen by its kind.
 */
package com.quabevel.script.core.lang.ast;

import com.quabevel.script.api.NodeInspectorVisitor;

public interface Visitable {

    /** Hands this node to the visitor's method for its kind; the visitor decides what to traverse. */
    void visit(NodeInspectorVisitor visitor);
}
