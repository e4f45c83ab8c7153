/*
 * Unchecked exception that carries a lexical error message, so callers need not declare it.
 */
package com.quabevel.script.core.lang.ast;

/** A lexical error of the script parser. */
public class TokenMgrException extends RuntimeException {

    public TokenMgrException(String message) {
        super(message);
    }
}
