package com.quabevel.pro.platform.commonapi.sql.parsing;

import java.util.Optional;

/**
 * Finds the tokens of one SQL text.
 */
public interface Lexer {

    /**
     * The identifier (with its qualifiers, for example {@code db.table}) at the offset; empty inside literals and
     * comments and between words.
     */
    Optional<Word> atOffset(int offset);

    /**
     * @param text the identifier as written, quotes kept
     * @param endPos exclusive
     */
    record Word(String text, int startPos, int endPos) {
    }
}
