/*
 * Unchecked exception carrying one message; Validations throws it for every failed check.
 */
package com.quabevel.pro.validation;

/**
 * Input that breaks a rule of the operation it was given to. Callers catch it next to
 * QuabevelRuntimeException, so it must not extend it.
 */
public class ValidationException extends RuntimeException {

    public ValidationException(String message) {
        super(message);
    }
}
