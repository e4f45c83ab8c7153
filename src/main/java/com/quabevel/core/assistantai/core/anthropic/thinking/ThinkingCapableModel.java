/*
 * Implemented by models to say whether thinking applies and, if it does, which form.
 */
package com.quabevel.core.assistantai.core.anthropic.thinking;

/** A Claude model that may think before it answers, in the legacy (budget) or adaptive (effort) form. */
public interface ThinkingCapableModel {

    boolean isThinkingSupported();

    boolean isAdaptiveThinking();
}
