/*
 * Holds a string literal's final text plus a flag recording which quoting form produced it. The
 * two static factories are the only way to build one, so the flag always matches the factory used.
 */
package com.quabevel.script.core.lang.ast.expression;

import com.quabevel.script.api.Coordinates;
import com.quabevel.script.api.NodeInspectorVisitor;
import com.quabevel.script.core.lang.SourceCode;

/** "text" with escapes resolved, or 'raw text' taken as written. */
public class StringLiteralExpr extends Expr {
    private final String value;
    /**
     * Only records the form: getValue is already the text to use in either case, and the evaluator
     * reads only the value.
     */
    private final boolean raw;

    private StringLiteralExpr(SourceCode sourceCode, Coordinates coordinates, String value, boolean raw) {
        super(sourceCode, coordinates);
        this.value = value;
        this.raw = raw;
    }

    public static StringLiteralExpr regularStringLiteral(SourceCode sourceCode, Coordinates coordinates, String value) {
        return new StringLiteralExpr(sourceCode, coordinates, value, false);
    }

    public static StringLiteralExpr rawStringLiteral(SourceCode sourceCode, Coordinates coordinates, String value) {
        return new StringLiteralExpr(sourceCode, coordinates, value, true);
    }

    public String getValue() {
        return value;
    }

    public boolean isRaw() {
        return raw;
    }

    @Override
    public void visit(NodeInspectorVisitor visitor) {
        // a leaf
    }
}
