/*
 * Sealed with exactly three record cases, so a pattern switch over a ConfirmResult needs no
 * default branch.
 */
package com.quabevel.core.assistantai.agentv2.api;

/** The user's answer to a confirmation request. */
public sealed interface ConfirmResult {

    record Confirmed() implements ConfirmResult {}

    record Rejected() implements ConfirmResult {}

    /** Confirmed with changes the user described. */
    record Adjusted(String message) implements ConfirmResult {}
}
