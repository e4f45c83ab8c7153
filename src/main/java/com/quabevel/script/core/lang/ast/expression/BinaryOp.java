/*
 * Lists the binary operators and maps their written forms to them.
 */
package com.quabevel.script.core.lang.ast.expression;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;

public enum BinaryOp {
    OR("or", "||"),
    AND("and", "&&"),
    EQ("=="),
    NE("!="),
    LT("<"),
    LE("<="),
    GT(">"),
    GE(">="),
    ADD("+"),
    SUB("-"),
    MUL("*"),
    DIV("/"),
    MOD("%");

    /**
     * Each operator's accepted spellings; OR and AND have two each.
     */
    private final List<String> images;

    BinaryOp(String... images) {
        this.images = List.of(images);
    }

    /**
     * Trims, then matches any spelling exactly, so ' and ' and '&&' both give AND; an unknown
     * spelling gives empty.
     */
    public static Optional<BinaryOp> find(String image) {
        String trimmed = image.trim();
        return Arrays.stream(values()).filter(op -> op.images.contains(trimmed)).findFirst();
    }
}
