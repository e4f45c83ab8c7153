/*
 * A two-valued switch over who owns a session's title: the conversation or the user.
 */
package com.quabevel.core.assistantai.agentv2.api;

/** Whether a session title is still generated from the conversation or was set by the user. */
public enum TitleGeneration {
    AUTOMATIC,
    MANUAL
}
