package com.quabevel.core.assistantai.core;

import com.quabevel.core.assistantai.agentv2.api.AgenticAIAssistant;
import com.quabevel.core.assistantai.agentv2.api.SuggestionRequest;
import com.quabevel.core.assistantai.api.AssistantAiChatMode;
import com.quabevel.core.assistantai.api.AssistantAiSuggestionRepresentation;
import com.quabevel.pro.common.utils.CommonStringUtils;
import com.quabevel.pro.user.api.UserClientService;
import com.google.inject.Inject;

import java.util.List;

/**
 * Application service responsible for generating conversation starters.
 * It asks the agentic assistant for suggestions on behalf of the current user
 * using the active AI platform.
 */
public class ConversationStartApplicationService {
    private final AgenticAIAssistant assistant;
    private final UserClientService userService;
    private final AssistantAiPreferenceService preferences;

    @Inject
    public ConversationStartApplicationService(final AgenticAIAssistant assistant,
            final UserClientService userService,
            final AssistantAiPreferenceService preferences) {
        this.assistant = assistant;
        this.userService = userService;
        this.preferences = preferences;
    }

    /**
     * Retrieves assistant suggestions for the given chat mode and session.
     *
     * @param mode chat mode for which suggestions are requested
     * @param sessionId identifier of the chat session
     * @return list of conversation starters; an empty list when no platform is active
     */
    public List<AssistantAiSuggestionRepresentation> options(final AssistantAiChatMode mode, final String sessionId) {
        // A blank platform means no provider is active, so no suggestions are returned and the
        // assistant is never called.
        String platform = preferences.getActivePlatform();
        if (CommonStringUtils.isBlank(platform)) {
            return List.of();
        }
        // The mode is sent by its enum constant name, so renaming a constant changes the value in
        // the request.
        final SuggestionRequest request = new SuggestionRequest(mode.name(), sessionId);
        // Suggestions are requested for the current user on the active platform. Each one is
        // mapped to its representation in the order received.
        return this.assistant.suggestions(this.userService.existingCurrentUserId(), request, platform).stream()
                .map(AssistantAiSuggestionRepresentation::from).toList();
    }
}
