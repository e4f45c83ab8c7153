/*
 * Lists the Anthropic APIs a Claude model can use; only the messages API is listed.
 */
package com.quabevel.core.assistantai.core.llm.model.claude;

/** The Anthropic API a Claude model is called through. */
public enum SupportedAPIType {
    MESSAGES
}
