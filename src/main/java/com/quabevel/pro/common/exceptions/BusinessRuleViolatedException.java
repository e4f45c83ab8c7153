/*
 * Unchecked, like every QuabevelRuntimeException; only the message constructor exists, so no cause
 * is kept.
 */
package com.quabevel.pro.common.exceptions;

/**
 * The caller asked for something a domain rule forbids; its message tells how to correct it.
 */
public class BusinessRuleViolatedException extends QuabevelRuntimeException {

    public BusinessRuleViolatedException(String message) {
        super(message);
    }
}
