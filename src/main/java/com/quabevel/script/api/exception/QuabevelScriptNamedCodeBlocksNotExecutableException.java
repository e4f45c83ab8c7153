/*
 * Unchecked exception that keeps only its message, with no cause or script position.
 */
package com.quabevel.script.api.exception;

/** A script that holds only named code blocks has no default block, so it can't run as a whole. */
public class QuabevelScriptNamedCodeBlocksNotExecutableException extends RuntimeException {

    public QuabevelScriptNamedCodeBlocksNotExecutableException(final String message) {
        super(message);
    }
}
