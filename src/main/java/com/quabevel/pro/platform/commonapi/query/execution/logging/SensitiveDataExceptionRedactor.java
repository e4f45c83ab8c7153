/*
 * Rebuilds an exception chain, innermost cause first, as QuabevelRuntimeExceptions with redacted
 * messages and the original stack traces. The original exception types are not kept.
 */
package com.quabevel.pro.platform.commonapi.query.execution.logging;

import com.quabevel.pro.common.exceptions.QuabevelRuntimeException;

import java.util.function.UnaryOperator;

public final class SensitiveDataExceptionRedactor {

    private SensitiveDataExceptionRedactor() {
    }

    /**
     * A copy of the exception and its causes whose messages went through {@code redactor} (for example the SQL
     * processor's masking of passwords), for errors that quote the query.
     */
    public static Throwable redact(Throwable exception, UnaryOperator<String> redactor) {
        // A cause equal to the exception itself ends the chain.
        Throwable cause = exception.getCause() == null || exception.getCause() == exception ? null
                : redact(exception.getCause(), redactor);
        String message = exception.getMessage() == null ? null : redactor.apply(exception.getMessage());
        var redacted = new QuabevelRuntimeException(message, cause);
        redacted.setStackTrace(exception.getStackTrace());
        return redacted;
    }
}
