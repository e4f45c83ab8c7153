package com.quabevel.core.assistantai.agentv2.api;

import java.util.List;
import java.util.Optional;

/**
 * Entry point for the AI agent capability.
 *
 * <p>This interface provides the API for creating conversation sessions and receiving prompt turns. The returned {@link
 * PromptTurn} provides access to the agent's response.
 *
 * <p>Example usage:
 *
 * <pre>
 * SessionInfo session = assistant.createSession(userId);
 * PromptTurn turn = assistant.prompt(session.sessionId(), "List all customers", model);
 * </pre>
 */
public interface AgenticAIAssistant {

  /**
   * Create a new session for a conversation.
   *
   * @param userId the user who owns the session
   * @return session information for use with {@link #prompt}
   */
  SessionInfo createSession(String userId);

  /**
   * Submit a user message to an agent in the specified session.
   *
   * @param config the agent configuration to use for this request
   * @param request the prompt request containing sessionId and user input
   * @return a handle to receive the agent's response
   */
  PromptTurn prompt(AgentConfig config, PromptRequest request);

  /**
   * Submit a user message to an agent, with a lifecycle handler.
   *
   * @param config the agent configuration to use for this request
   * @param request the prompt request containing sessionId and user input
   * @param lifecycleHandler handler for prompt lifecycle events
   * @return a handle to receive the agent's response
   */
  PromptTurn prompt(AgentConfig config, PromptRequest request, PromptLifecycleHandler lifecycleHandler);

  /** Submit a user message to the default main agent with the given model. */
  default PromptTurn prompt(String sessionId, String userInput, String model) {
    // model is used as the whole model spec and is not joined with a provider here. The default
    // main agent runs with DEFAULT_MAX_STEPS (50) steps and no permission rules.
    return prompt(AgentConfig.defaultMainAgent(model), PromptRequest.defaultRequest(sessionId, userInput));
  }

  /**
   * Abort the current prompt in a session.
   *
   * @param sessionId the session ID
   */
  void abort(String sessionId);

  /**
   * Close a session and release its resources.
   *
   * @param sessionId the session ID
   */
  void closeSession(String sessionId);

  /**
   * Get information about a session.
   *
   * @param sessionId the session ID
   * @return session info, or empty if not found
   */
  Optional<SessionInfo> getSession(String sessionId);

  /**
   * Reply to a pending suspension.
   *
   * @param reply the suspension reply from the user
   */
  void reply(SuspensionReply reply);

  /**
   * Get any pending unanswered suspension for a user's sessions.
   *
   * @param userId the user ID
   * @return the suspension request if pending, or empty
   */
  Optional<SuspensionRequest> getPendingSuspension(String userId);

  // ==================== Suggestions ====================

  /**
   * Produce suggestions to display for a request.
   *
   * @param userId the user to produce suggestions for
   * @param request where suggestions are being requested, including any typed text
   * @param model the model spec to run suggestion contributions with
   * @return suggestions to display
   */
  List<Suggestion> suggestions(String userId, SuggestionRequest request, String model);
}
