/*
 * Maps operator spellings to unary operators; find trims its input and returns the first operator
 * that lists that exact spelling.
 */
package com.quabevel.script.core.lang.ast.expression;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;

public enum UnaryOp {
    NOT("not", "!"),
    MINUS("-");

    private final List<String> images;

    UnaryOp(String... images) {
        this.images = List.of(images);
    }

    public static Optional<UnaryOp> find(String image) {
        // Matching is case-sensitive, so "NOT" finds nothing.
        String trimmed = image.trim();
        return Arrays.stream(values()).filter(op -> op.images.contains(trimmed)).findFirst();
    }
}
