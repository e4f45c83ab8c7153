package com.quabevel.core.assistantai.agentv2.api;

import com.quabevel.pro.common.exceptions.QuabevelRuntimeException;

/**
 * The model failed to produce structured output.
 *
 */
public class StructuredOutputException extends QuabevelRuntimeException {

    /**
     * Unchecked, so it passes out of prompt calls without being declared.
     */
    public StructuredOutputException(String message) {
        super(message);
    }
}
