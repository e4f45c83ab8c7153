/*
 * Declares the application-level entry points of the assistant: inline chat, listing commands and
 * platform descriptions, and explaining code, optimizing code, explaining errors and explaining
 * plans. The code and error operations take a connection id and an async response handler, and
 * they return a chat history. `explainPlan` takes only the request and a connection id, and it
 * returns a list of history messages.
 */
package com.quabevel.core.assistantai.api;

import com.quabevel.core.assistantai.api.history.ChatHistoryMessageRepresentation;
import com.quabevel.core.assistantai.api.history.ChatHistoryRepresentation;
import com.quabevel.core.assistantai.core.AsyncChatResponseHandler;

import java.util.Collection;
import java.util.List;

public interface AssistantAiApplicationService {
  public AssistantAiInlineChatResponseRepresentation inlineChat(
      AssistantAiInlineChatRequestRepresentation request);

  public List<AssistantAiCommandRepresentation> commands();

  public Collection<PlatformDescriptionRepresentation> platformDescriptions();

  /**
   * Shares its parameter shape with `optimizeCode` and `explainError`: a request, a connection id
   * and a handler for asynchronous responses.
   */
  public ChatHistoryRepresentation explainCode(
      AssistantAiCodeRequestRepresentation request,
      String connectionId,
      AsyncChatResponseHandler asyncResponseHandler);

  public ChatHistoryRepresentation optimizeCode(
      AssistantAiCodeRequestRepresentation request,
      String connectionId,
      AsyncChatResponseHandler asyncResponseHandler);

  public ChatHistoryRepresentation explainError(
      AssistantAiExplainErrorRequestRepresentation request,
      String connectionId,
      AsyncChatResponseHandler asyncResponseHandler);

  /**
   * Unlike the three operations above, this one receives no async handler and returns messages
   * rather than a whole history.
   */
  public List<ChatHistoryMessageRepresentation> explainPlan(
      AssistantAiExplainPlanRequestRepresentation request, String connectionId);
}
