/*
 * Body part for a loop over a collection. It holds an optional index variable, a required value
 * variable, the collection expression, the repeated body and an optional separator expression, all
 * fixed at construction. Its visit walks the collection, then the body, then the separator if
 * present. The loop variables are never visited, and IdentifierExpr's own visit would do nothing
 * anyway.
 */
package com.quabevel.script.core.lang.ast.body;

import com.quabevel.script.api.Coordinates;
import com.quabevel.script.api.NodeInspectorVisitor;
import com.quabevel.script.core.lang.SourceCode;
import com.quabevel.script.core.lang.ast.declaration.CodeBlockBody;
import com.quabevel.script.core.lang.ast.expression.Expr;
import com.quabevel.script.core.lang.ast.expression.IdentifierExpr;

import javax.annotation.Nullable;

/** #+for [index,] value in collection ... #+end; the separator goes between repetitions. */
public class BodyForLoop extends BodyPart {
    /**
     * Null when the loop names only a value variable, as in #+for v in xs.
     */
    @Nullable
    private final IdentifierExpr index;
    private final IdentifierExpr value;
    private final Expr collection;
    private final CodeBlockBody body;
    /**
     * Null when no separator was given; visit skips it then.
     */
    @Nullable
    private final Expr separator;

    public BodyForLoop(SourceCode sourceCode, Coordinates coordinates, @Nullable IdentifierExpr index,
                       IdentifierExpr value, Expr collection, CodeBlockBody body, @Nullable Expr separator) {
        super(sourceCode, coordinates);
        this.index = index;
        this.value = value;
        this.collection = collection;
        this.body = body;
        this.separator = separator;
    }

    @Nullable
    public IdentifierExpr getIndex() {
        return index;
    }

    public IdentifierExpr getValue() {
        return value;
    }

    public Expr getCollection() {
        return collection;
    }

    public CodeBlockBody getBody() {
        return body;
    }

    @Nullable
    public Expr getSeparator() {
        return separator;
    }

    @Override
    public void visit(NodeInspectorVisitor visitor) {
        // Visiting order is collection, then body, then separator, so a visitor that records what
        // it meets gets them in this order.
        collection.visit(visitor);
        body.visit(visitor);
        if (separator != null) {
            separator.visit(visitor);
        }
    }
}
