package com.quabevel.core.assistantai.agentv2.api;

import java.util.List;
import java.util.Optional;

import javax.annotation.Nullable;

/**
 * Repository of messages and sessions.
 *
 */
public interface SessionRepository extends SessionPermission {

    /**
     * A null parentSessionId creates a root session.
     */
    void createSession(String sessionId, @Nullable String parentSessionId, String userId);

    default void createSession(String sessionId, String userId) {
        createSession(sessionId, null, userId);
    }

    List<String> findChildSessionIds(String parentSessionId);

    /**
     * Lists the user's sessions.
     */
    List<SessionInfo> listSessions(String userId);

    /**
     * Returns the session's record with its stored metadata, or
     * empty when no session exists for the id.
     */
    Optional<SessionInfo> getSession(String sessionId);

    void deleteSession(String sessionId);

    /**
     * Retrieve all messages by its session id.
     */
    List<Message> getMessages(String sessionId);

    void updateMessages(List<Message> messages);

    default void updateMessages(Message... messages) {
        // List.of throws NullPointerException on a null message, so a null element never reaches
        // the list overload.
        updateMessages(List.of(messages));
    }

    /**
     * Applies client-owned session metadata and reports what was applied.
     */
    MetadataUpdateResult updateMetadata(String sessionId, MetadataUpdate update);

    /**
     * Client-supplied session metadata; a null field leaves the stored
     * value untouched.
     */
    record MetadataUpdate(@Nullable String title, @Nullable String summary) {

        public static MetadataUpdate title(String title) {
            return new MetadataUpdate(title, null);
        }

        public static MetadataUpdate summary(String summary) {
            return new MetadataUpdate(null, summary);
        }
    }

    /**
     * Which fields {@code updateMetadata} applied, and the values that
     * now apply.
     */
    record MetadataUpdateResult(boolean titleUpdated, boolean summaryUpdated, String title, String summary) {

        /**
         * NONE holds null title and summary, unlike SessionInfo's empty strings. Check any()
         * before reading the values.
         */
        public static final MetadataUpdateResult NONE = new MetadataUpdateResult(false, false, null, null);

        public boolean any() {
            // True when at least one field was applied; false for NONE.
            return titleUpdated || summaryUpdated;
        }
    }
}
