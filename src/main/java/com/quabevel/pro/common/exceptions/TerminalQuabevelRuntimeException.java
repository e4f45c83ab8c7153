/*
 * Always built with a message and a cause; nothing else sets it apart from its base.
 */
package com.quabevel.pro.common.exceptions;

/**
 * A failure that a retry cannot cure.
 */
public class TerminalQuabevelRuntimeException extends QuabevelRuntimeException {

    public TerminalQuabevelRuntimeException(String message, Throwable cause) {
        super(message, cause);
    }
}
