/*
 * Checks that SensitiveDataExceptionRedactor.redact applies a masking function to the messages of
 * an exception and of its cause, and keeps the stack trace.
 */
package com.quabevel.pro.platform.commonapi.query.execution.logging;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.sql.SQLException;

import org.junit.jupiter.api.Test;

class SensitiveDataExceptionRedactorTest {

    @Test
    void masksTheMessagesOfTheExceptionAndItsCauses() {
        var cause = new SQLException("near 'IDENTIFIED BY secret'");
        var failure = new IllegalStateException("query failed: IDENTIFIED BY secret", cause);

        // The masking function replaces every secret with five stars.
        Throwable redacted = SensitiveDataExceptionRedactor.redact(failure, text -> text.replace("secret", "*****"));

        assertEquals("query failed: IDENTIFIED BY *****", redacted.getMessage());
        // The cause is redacted as well, not only the top exception.
        assertEquals("near 'IDENTIFIED BY *****'", redacted.getCause().getMessage());
        // The redacted exception carries the original stack trace.
        assertArrayEquals(failure.getStackTrace(), redacted.getStackTrace());
    }
}
