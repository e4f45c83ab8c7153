/*
 * Unchecked, so it can leave the script runner without being declared on any method.
 */
package com.quabevel.core.assistantai.agentv2.core.code;

/** The script ran past its time limit and was stopped. */
public class ExecutionTimeoutException extends RuntimeException {
    public ExecutionTimeoutException(String message) {
        super(message);
    }
}
