/*
 * MapStruct mapper contract for the one-shot calls. The code and explain-error requests take the
 * caller's streaming handler as a @Context argument, which goes into the request as it is rather
 * than being mapped from a source field. The inline-chat and explain-plan mappings take no
 * handler. The inline chat response also takes the history mapper as context, which turns the
 * answer's last message into a history DTO.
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
import com.quabevel.core.assistantai.core.model.tool.AssistantTool;

import java.util.Collection;

import org.mapstruct.Context;
import org.mapstruct.Mapper;

/** Maps the one-shot requests onto the providers' ChatRequest, and their results back to representations. */
@Mapper
public interface RequestMapper {

    ChatRequest map(AssistantAiInlineChatRequestRepresentation request);

    ChatRequest map(AssistantAiCodeRequestRepresentation request, @Context AsyncChatResponseHandler responseHandler);

    ChatRequest map(AssistantAiExplainErrorRequestRepresentation request, @Context AsyncChatResponseHandler responseHandler);

    ChatRequest map(AssistantAiExplainPlanRequestRepresentation request);

    PlatformDescriptionRepresentation map(PlatformDescription description);

    AssistantAiCommandRepresentation toolToAiCommand(AssistantTool tool);

    /**
     * Either source may be null; the result is null only when both are.
     */
    AssistantAiInlineChatResponseRepresentation toInlineChatResponse(ChatAnswer answer,
            Collection<ContextResourceDataRepresentation> contextResources, @Context AiHistoryMapper historyMapper);
}
