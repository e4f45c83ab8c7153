/*
 * Runtime exception for a model answer that hit the output-token limit; cutOff builds its message.
 */
package com.quabevel.core.assistantai.agentv2.api;

import com.quabevel.pro.common.exceptions.QuabevelRuntimeException;

import javax.annotation.Nullable;

public class OutputLimitException extends QuabevelRuntimeException {
    public OutputLimitException(String message) {
        super(message);
    }

    /**
     * A null count renders as "an unknown number of tokens"; 4096 renders as "after 4096 tokens".
     */
    public static OutputLimitException cutOff(@Nullable Integer outputTokens) {
        return new OutputLimitException(
                "The answer was cut off at the output limit after %s tokens and was not used. Ask for less in one answer."
                        .formatted(outputTokens == null ? "an unknown number of" : outputTokens));
    }
}
