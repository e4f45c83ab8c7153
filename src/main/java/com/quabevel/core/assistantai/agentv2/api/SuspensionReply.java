/*
 * Three reply kinds, each carrying the requestId it answers; a permission decision and a
 * confirmation each hold an action and message text, while an answer holds one QuestionAnswer per
 * question.
 */
package com.quabevel.core.assistantai.agentv2.api;

import java.util.List;

/** The client's reply to a {@link SuspensionRequest}, matched to it by request id. */
public sealed interface SuspensionReply {

    String requestId();

    record Permission(String requestId, Action action, String message) implements SuspensionReply {
        public enum Action {
            ALWAYS,
            ONCE,
            REJECT
        }
    }

    record Answer(String requestId, List<QuestionAnswer> answers) implements SuspensionReply {}

    /** The chosen option ids and free text for one question. */
    record QuestionAnswer(List<String> ids, String freeText, SuspensionRequest.Question question) {}

    /**
     * Its three actions line up with the three ConfirmResult records.
     */
    record Confirmation(String requestId, Action action, String message) implements SuspensionReply {
        public enum Action {
            CONFIRM,
            REJECT,
            ADJUST
        }
    }
}
