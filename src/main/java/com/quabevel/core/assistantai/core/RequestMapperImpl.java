/*
 * Builds the providers' ChatRequest from each one-shot request, and maps platform descriptions,
 * tools and inline answers back to representations. Each request kind fills different ChatRequest
 * slots. Inline chat carries the message, code and context resources, and a code request carries
 * only the code. Explain-error and explain-plan put the query in the code slot and the error or
 * plan in the fourth slot. Inline and plan requests get the no-op handler, so their handler is
 * never null.
 */
package com.quabevel.core.assistantai.core;

import com.quabevel.core.assistantai.api.AssistantAiCodeRequestRepresentation;
import com.quabevel.core.assistantai.api.AssistantAiCommandRepresentation;
import com.quabevel.core.assistantai.api.AssistantAiExplainErrorRequestRepresentation;
import com.quabevel.core.assistantai.api.AssistantAiExplainPlanRequestRepresentation;
import com.quabevel.core.assistantai.api.AssistantAiInlineChatRequestRepresentation;
import com.quabevel.core.assistantai.api.AssistantAiInlineChatResponseRepresentation;
import com.quabevel.core.assistantai.api.PlatformDescriptionRepresentation;
import com.quabevel.core.assistantai.api.history.ContextResourceDataRepresentation;
import com.quabevel.core.assistantai.core.history.AiHistoryMapper;
import com.quabevel.core.assistantai.core.model.ChatAnswer;
import com.quabevel.core.assistantai.core.model.ChatRequest;
import com.quabevel.core.assistantai.core.model.PlatformDescription;
import com.quabevel.core.assistantai.core.model.history.ContextResourceData;
import com.quabevel.core.assistantai.core.model.history.ContextResourceType;
import com.quabevel.core.assistantai.core.model.tool.AssistantTool;

import java.util.Collection;
import java.util.List;

/**
 * Written by hand in the shape of a MapStruct implementation (no processor runs in this build);
 * Mappers.getMapper finds it by name. A null source maps to null.
 */
public class RequestMapperImpl implements RequestMapper {

    @Override
    public ChatRequest map(final AssistantAiInlineChatRequestRepresentation request) {
        if (request == null) {
            return null;
        }
        // The tools list is always empty here, and null context resources become an empty list
        // rather than null.
        return new ChatRequest(request.chatId(), request.message(), request.code(), null, List.of(),
                contextResources(request.contextResources()), AsyncChatResponseHandler.noop());
    }

    @Override
    public ChatRequest map(final AssistantAiCodeRequestRepresentation request,
            final AsyncChatResponseHandler responseHandler) {
        if (request == null) {
            return null;
        }
        // The message slot stays null because a code request carries only the chat id and the
        // code.
        return new ChatRequest(request.getChatId(), null, request.getCode(), null, List.of(), List.of(),
                responseHandler);
    }

    @Override
    public ChatRequest map(final AssistantAiExplainErrorRequestRepresentation request,
            final AsyncChatResponseHandler responseHandler) {
        if (request == null) {
            return null;
        }
        // The query goes in the code slot and the error text in the fourth slot, the same slot
        // that explain-plan fills with the plan.
        return new ChatRequest(request.getChatId(), null, request.getQuery(), request.getError(), List.of(),
                List.of(), responseHandler);
    }

    @Override
    public ChatRequest map(final AssistantAiExplainPlanRequestRepresentation request) {
        if (request == null) {
            return null;
        }
        return new ChatRequest(request.chatId(), null, request.query(), request.plan(), List.of(), List.of(),
                AsyncChatResponseHandler.noop());
    }

    @Override
    public PlatformDescriptionRepresentation map(final PlatformDescription description) {
        if (description == null) {
            return null;
        }
        // Each nested part is null-checked on its own, so a description without preference keys
        // still maps, with null model and share keys; supported types become their enum constant
        // names.
        return new PlatformDescriptionRepresentation(
                description.id(),
                description.supportedPreferenceType() == null ? null
                        : description.supportedPreferenceType().stream().map(Enum::name).toList(),
                description.label(),
                description.welcomeMessage() == null ? null : description.welcomeMessage().text(),
                description.icon(),
                description.preferenceKeys() == null ? null : description.preferenceKeys().model(),
                description.preferenceKeys() == null ? null : description.preferenceKeys().share());
    }

    @Override
    public AssistantAiCommandRepresentation toolToAiCommand(final AssistantTool tool) {
        if (tool == null) {
            return null;
        }
        return new AssistantAiCommandRepresentation(tool.name(), tool.description());
    }

    @Override
    public AssistantAiInlineChatResponseRepresentation toInlineChatResponse(final ChatAnswer answer,
            final Collection<ContextResourceDataRepresentation> contextResources, final AiHistoryMapper historyMapper) {
        // Returns null only when both inputs are null. With only an answer, the resources stay
        // null; with only resources, the message stays null.
        if (answer == null && contextResources == null) {
            return null;
        }
        return new AssistantAiInlineChatResponseRepresentation(
                answer == null ? null : historyMapper.toDto(historyMapper.toHistoryMessage(answer.lastMessage())),
                contextResources == null ? null : List.copyOf(contextResources));
    }

    private static List<ContextResourceData> contextResources(
            final Collection<ContextResourceDataRepresentation> representations) {
        // Null input becomes an empty list, so ChatRequest never receives null resources from this
        // path.
        if (representations == null) {
            return List.of();
        }
        return representations.stream()
                .map(resource -> new ContextResourceData(resource.id(), resource.name(), resource.uri(),
                        resource.type() == null ? null : ContextResourceType.from(resource.type()),
                        resource.content(), resource.providerName(), null, null, false))
                .toList();
    }
}
