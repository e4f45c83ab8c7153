/*
 * Keeps a running character total and turns it into an estimated token count on demand.
 */
package com.quabevel.core.assistantai.agentv2.api;

/** Adds up text and estimates its tokens, at {@link Part#APPROXIMATE_CHART_PER_TOKEN} characters a token. */
public class ApproximateTokenCounter {

    private long characters;

    public void add(String text) {
        // A null text throws NullPointerException.
        characters += text.length();
    }

    public long count() {
        // Integer division rounds down, so text shorter than one token's worth counts as zero.
        return characters / Part.APPROXIMATE_CHART_PER_TOKEN;
    }
}
