/*
 * Holds a stored session's ids, title-generation mode, title and summary; both shorter
 * constructors delegate here, so the compact constructor's normalising runs for every instance.
 */
package com.quabevel.core.assistantai.agentv2.api;

/**
 * Stored session with its metadata; a null title or summary becomes empty.
 */
public record SessionInfo(String sessionId, String userId, TitleGeneration titleGeneration, String title,
        String summary) {
    public SessionInfo {
        title = title != null ? title : "";
        summary = summary != null ? summary : "";
    }

    /**
     * Defaults to automatic title generation with empty title and summary.
     */
    public SessionInfo(String sessionId, String userId) {
        this(sessionId, userId, TitleGeneration.AUTOMATIC, "", "");
    }

    public SessionInfo(String sessionId, String userId, TitleGeneration titleGeneration, String title) {
        this(sessionId, userId, titleGeneration, title, "");
    }
}
