/*
 * Lexer error with a formatted message. The long constructor builds the text from the line, the
 * column and either the end of input or the offending character.
 */
package com.quabevel.script.core.lang.ast;

/**
 * Written by hand in place of the class JavaCC 7 generates, so that the lexer's errors are the runtime
 * exceptions AbstractParser converts.
 */
public class TokenMgrError extends TokenMgrException {
    public static final int LEXICAL_ERROR = 0;
    public static final int STATIC_LEXER_ERROR = 1;
    public static final int INVALID_LEXICAL_STATE = 2;
    public static final int LOOP_DETECTED = 3;

    public TokenMgrError(String message, int reason) {
        super(message);
    }

    public TokenMgrError(boolean eofSeen, int lexState, int errorLine, int errorColumn, String errorAfter, int curChar,
                         int reason) {
        this("Lexical error at line %d, column %d: %s".formatted(errorLine, errorColumn,
                eofSeen ? "unexpected end of input" : "unexpected character '%s'".formatted(Character.toString(curChar))), reason);
    }
}
