/*
 * Carries an optional title and a stable code beside the message. Each static factory builds one
 * known case with a fixed code and no cause, and @Getter exposes the title and the code to
 * callers.
 */
package com.quabevel.core.assistantai.api;

import lombok.Getter;

import javax.annotation.Nullable;

/**
 * A failure of the assistant the user can act on; the code tells the failures apart for clients.
 */
@Getter
public class AssistantAiException extends RuntimeException {

    /**
     * Null in every factory except apiKeyNotFound, which uses the platform label as the title.
     */
    @Nullable
    private final String title;
    private final String code;

    /**
     * The message and cause go to RuntimeException, so the code and title are the only extra
     * state.
     */
    public AssistantAiException(@Nullable final String title, final String message, final String code,
                                @Nullable final Throwable cause) {
        super(message, cause);
        this.title = title;
        this.code = code;
    }

    public static AssistantAiException preferenceNotFound(final String preferenceName) {
        return new AssistantAiException(null, "AI Assistant preference '%s' is not set".formatted(preferenceName),
                "preference_not_found", null);
    }

    public static AssistantAiException preferencesConfiguredIncorrectly(final String preferenceName) {
        return new AssistantAiException(null,
                "AI Assistant preference '%s' has a value of the wrong type".formatted(preferenceName),
                "preferences_configured_incorrectly", null);
    }

    /**
     * Builds the message as "<platform> <key label> is not set. Get one at <url> and enter it in
     * the AI Assistant preferences". The platform label appears both as the title and at the start
     * of the message.
     */
    public static AssistantAiException apiKeyNotFound(final String platformLabel, final String apiKeyLabel,
                                                      final String apiKeyUrl) {
        return new AssistantAiException(platformLabel,
                "%s %s is not set. Get one at %s and enter it in the AI Assistant preferences"
                        .formatted(platformLabel, apiKeyLabel, apiKeyUrl),
                "api_key_not_found", null);
    }

    public static AssistantAiException modelNotFound(final String model) {
        return new AssistantAiException(null, "AI model '%s' is not set or not supported".formatted(model),
                "model_not_found", null);
    }

    public static AssistantAiException regionNotFound(final String region) {
        return new AssistantAiException(null, "Region '%s' is not supported".formatted(region),
                "region_not_found", null);
    }
}
