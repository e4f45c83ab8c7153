/*
 * Reads the custom-prompt switch and text from the preference service on every call, with no
 * cached state, so a changed preference takes effect on the next call.
 */
package com.quabevel.core.assistantai.core;

import com.google.inject.Inject;

import java.util.Optional;

/** The user's own instructions that are added to every prompt when custom prompting is on. */
public class CustomPromptService {

    private final AssistantAiPreferenceService preferenceService;

    @Inject
    public CustomPromptService(final AssistantAiPreferenceService preferenceService) {
        this.preferenceService = preferenceService;
    }

    public boolean isCustomPromptingEnabled() {
        return preferenceService.isCustomPromptingEnabled();
    }

    /**
     * A disabled switch, null text or blank text all yield empty, so callers only ever receive
     * non-blank text.
     */
    public Optional<String> customPrompt() {
        if (!isCustomPromptingEnabled()) {
            return Optional.empty();
        }
        return Optional.ofNullable(preferenceService.getCustomPrompt()).filter(prompt -> !prompt.isBlank());
    }
}
