/*
 * Listens for SessionEvent broadcasts and, for the kinds a client uses, builds a payload map and
 * sends it as a CommandMessage to the event's user. onSessionEvent switches on the event's record
 * type, each sender fills a map with that kind's fields, and every path ends in send. send copies
 * the map into a sorted TreeMap, adds sessionId and userId, and hands the result to
 * CommandChannel. Tool inputs, outputs and metadata pass through ClientToolView for the target
 * user before they go out.
 */
package com.quabevel.core.assistantai.infrastructure.socket;

import com.quabevel.api.CommandChannel;
import com.quabevel.api.model.CommandMessage;
import com.quabevel.core.assistantai.agentv2.api.Part;
import com.quabevel.core.assistantai.agentv2.api.SessionEvent;
import com.quabevel.core.assistantai.core.AiCommandEvent;
import com.quabevel.core.assistantai.core.session.ClientToolView;
import com.quabevel.pro.event.api.Subscriber;
import com.quabevel.pro.event.api.SubscriptionType;
import com.google.inject.Inject;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Translates {@link SessionEvent}s to client commands sent to the event's user on the {@link CommandChannel}.
 */
public class AssistantAiSessionEventHandler {

  private static final Logger log = LoggerFactory.getLogger(AssistantAiSessionEventHandler.class);

  private final CommandChannel commandChannel;
  /**
   * Reshapes tool inputs, outputs and metadata for the receiving user before they are placed in a
   * payload.
   */
  private final ClientToolView clientToolView;

  @Inject
  public AssistantAiSessionEventHandler(CommandChannel commandChannel, ClientToolView clientToolView) {
    this.commandChannel = commandChannel;
    this.clientToolView = clientToolView;
  }

  @Subscriber(type = SubscriptionType.BROADCAST, name = "session-event-handler")
  public void onSessionEvent(SessionEvent event) {
    // The final SessionEvent case catches every remaining kind, so the specific cases must stay
    // above it or they would never match.
    switch (event) {
      case SessionEvent.MessagePartDeltaEvent e -> sendDelta(e);
      // Map.of rejects null keys and values, so a null messageId or agentId here throws
      // NullPointerException instead of being sent.
      case SessionEvent.StepStartedEvent e ->
          send(e, AiCommandEvent.AGENTIC_STEP_STARTED, Map.of("messageId", e.messageId(), "agentId", e.agentId()));
      case SessionEvent.StepFinishedEvent e -> sendStepFinished(e);
      case SessionEvent.QuestionAskedEvent e -> sendQuestionAseked(e);
      case SessionEvent.ConfirmationAskedEvent e -> sendConfirmAsked(e);
      case SessionEvent.PermissionAskedEvent e -> sendPermissionAsked(e);
      case SessionEvent.ToolStartedEvent e -> sendToolExecutionStarted(e);
      case SessionEvent.ToolFinishedEvent e -> sendToolExectuionFinished(e);
      case SessionEvent.ToolsPlannedEvent e -> sendToolsPlanned(e);
      case SessionEvent.MessagePartPatchEvent e -> sendPartPatched(e);
      case SessionEvent.PhaseReachedEvent e -> sendPhaseReached(e);
      case SessionEvent.PhaseLoggedEvent e -> sendPhaseLogged(e);
      case SessionEvent.SessionMetadataUpdatedEvent e -> sendMetadataUpdated(e);
      // An empty payload still reaches the client with the sessionId and userId that send adds.
      case SessionEvent.CompactionStartedEvent e -> send(e, AiCommandEvent.AGENTIC_COMPACTION_STARTED, Map.of());
      case SessionEvent.CompactionFinishedEvent e -> send(e, AiCommandEvent.AGENTIC_COMPACTION_FINISHED, Map.of());
      case SessionEvent e -> {
        if (log.isDebugEnabled()) {
          log.debug("Skipped session event: {}", e); // not client-facing
        }
      }
    }
  }

  /**
   * title, metadata and output are left out of the map when null, so the client gets only the
   * fields this patch carries.
   */
  private void sendPartPatched(final SessionEvent.MessagePartPatchEvent e) {
    var payload = new LinkedHashMap<String, Object>();
    payload.put("messageId", e.messageId());
    payload.put("partId", e.partId());
    payload.put("publishedAt", e.publishedAt());
    if (e.title() != null) payload.put("title", e.title());
    if (e.metadata() != null) payload.put("metadata", metadataForClient(e.userId(), e.metadata()));
    if (e.output() != null) payload.put("output", e.output());
    send(e, AiCommandEvent.AGENTIC_PART_PATCHED, payload);
  }

  private Object metadataForClient(final String userId, final Object metadata) {
    // Only Map metadata is reshaped, and its keys are assumed to be Strings; any other value is
    // sent unchanged.
    return metadata instanceof Map<?, ?> map ? clientToolView.metadataForUser(userId, (Map<String, Object>) map) : metadata;
  }

  private void sendMetadataUpdated(final SessionEvent.SessionMetadataUpdatedEvent e) {
    // Built with Map.of, so both title and summary must be non-null.
    send(e, AiCommandEvent.AGENTIC_SESSION_METADATA_UPDATED, Map.of("title", e.title(), "summary", e.summary()));
  }

  /**
   * Each planned call becomes a map holding its overview and its phase steps, in plan order.
   */
  private void sendToolsPlanned(final SessionEvent.ToolsPlannedEvent e) {
    // Map.ofEntries and Map.of reject nulls, so every call needs a title and description in its
    // overview, and every step needs an id, title and weight.
    var calls =
        e.calls().stream()
            .map(
                call ->
                    Map.ofEntries(
                        Map.entry("toolCallId", call.toolCallId()),
                        Map.entry("toolName", call.toolName()),
                        Map.entry("title", call.overview().title()),
                        Map.entry("description", call.overview().description()),
                        Map.entry(
                            "phases",
                            call.overview().phases().steps().stream()
                                .map(
                                    step ->
                                        Map.of(
                                                "phaseId", step.id(),
                                                "title", step.title(),
                                                "weight", step.weight()))
                                .toList())))
            .toList();
    send(e, AiCommandEvent.AGENTIC_TOOLS_PLANNED, Map.of("runId", e.runId(), "messageId", e.messageId(), "calls", calls));
  }

  private void sendPhaseLogged(final SessionEvent.PhaseLoggedEvent e) {
    var payload = new LinkedHashMap<String, Object>();
    payload.put("messageId", e.messageId());
    payload.put("toolCallId", e.toolCallId());
    payload.put("message", e.message());
    // The timestamp is sent as its toString form, and phaseId is added only when present.
    payload.put("happenedAt", e.happenedAt().toString());
    if (e.phaseId() != null) payload.put("phaseId", e.phaseId());
    send(e, AiCommandEvent.AGENTIC_PHASE_LOGGED, payload);
  }

  private void sendPhaseReached(final SessionEvent.PhaseReachedEvent e) {
    // The phase's id, title and time are flattened to top-level keys next to the message and tool
    // call ids.
    send(
        e, AiCommandEvent.AGENTIC_PHASE_REACHED,
        Map.of(
            "messageId", e.messageId(),
            "toolCallId", e.toolCallId(),
            "phaseId", e.phase().id(),
            "title", e.phase().title(),
            "happenedAt", e.phase().happenedAt().toString()));
  }

  private void sendToolExectuionFinished(final SessionEvent.ToolFinishedEvent e) {
    // The ToolPart is built with an empty input only so that ClientToolView can reshape the output
    // and metadata; its input is never sent.
    var shown =
        clientToolView.forUser(
            e.userId(),
            new Part.ToolPart(
                e.executionId(), e.toolName(), Map.of(), e.response(), e.state(), e.title(), e.metadata()));
    var payload = new LinkedHashMap<String, Object>();
    payload.put("runId", e.runId());
    payload.put("executionId", e.executionId());
    payload.put("toolName", e.toolName());
    payload.put("response", shown.output());
    // The state is sent as its lowercased enum name, so a constant named A_B becomes "a_b".
    payload.put("state", e.state().name().toLowerCase());
    payload.put("title", e.title());
    // The check uses the event's own metadata, but the value sent is the reshaped version from
    // ClientToolView.
    if (!e.metadata().isEmpty()) payload.put("metadata", shown.metadata());
    send(e, AiCommandEvent.AGENTIC_TOOL_FINISHED, payload);
  }

  private void sendToolExecutionStarted(final SessionEvent.ToolStartedEvent e) {
    var payload = new LinkedHashMap<String, Object>();
    payload.put("runId", e.runId());
    payload.put("executionId", e.executionId());
    payload.put("toolName", e.toolName());
    payload.put("description", e.description());
    payload.put("title", e.title());
    // A running ToolPart wraps the raw arguments so the same per-user view applies to inputs as to
    // outputs; only its input is taken.
    payload.put(
        "arguments",
        clientToolView.forUser(e.userId(), Part.ToolPart.running(e.executionId(), e.toolName(), e.arguments())).input());
    send(e, AiCommandEvent.AGENTIC_TOOL_STARTED, payload);
  }

  private void sendPermissionAsked(final SessionEvent.PermissionAskedEvent e) {
    var payload = new LinkedHashMap<String, Object>();
    payload.put("requestId", e.requestId());
    // Called right after requestId; because send re-sorts the keys, this position has no effect on
    // the JSON order.
    putParentSessionId(payload, e.parentSessionId());
    payload.put("runId", e.runId());
    payload.put("toolName", e.toolName());
    payload.put("permission", e.permission());
    send(e, AiCommandEvent.AGENTIC_PERMISSION_ASKED, payload);
  }

  private void sendConfirmAsked(final SessionEvent.ConfirmationAskedEvent e) {
    var payload = new LinkedHashMap<String, Object>();
    payload.put("requestId", e.requestId());
    putParentSessionId(payload, e.parentSessionId());
    payload.put("runId", e.runId());
    payload.put("content", e.content());
    payload.put("adjustable", e.adjustable());
    send(e, AiCommandEvent.AGENTIC_CONFIRMATION_ASKED, payload);
  }

  private void sendQuestionAseked(final SessionEvent.QuestionAskedEvent e) {
    var payload = new LinkedHashMap<String, Object>();
    payload.put("requestId", e.requestId());
    putParentSessionId(payload, e.parentSessionId());
    payload.put("runId", e.runId());
    payload.put("questions", e.questions());
    send(e, AiCommandEvent.AGENTIC_QUESTION_ASKED, payload);
  }

  private static void putParentSessionId(LinkedHashMap<String, Object> payload, String parentSessionId) {
    // The key is added only for requests that come from a child session, so top-level requests
    // carry no parentSessionId.
    if (parentSessionId != null) payload.put("parentSessionId", parentSessionId);
  }

  private void sendStepFinished(final SessionEvent.StepFinishedEvent e) {
    // Unlike tool states, reason is sent as its enum name unchanged, in upper case.
    send(
        e, AiCommandEvent.AGENTIC_STEP_FINISHED,
        Map.of(
            "messageId", e.messageId(),
            "reason", e.reason().name(),
            "inputTokens", e.inputTokens(),
            "outputTokens", e.outputTokens(),
            "cost", e.cost()));
  }

  /**
   * Output deltas become PART_APPENDED with their message and part ids. Text and thinking deltas
   * become STREAM under "content" or "thinking" with no ids. Any other field is dropped. A null
   * field passes the equals check but makes the string switch throw NullPointerException.
   */
  private void sendDelta(final SessionEvent.MessagePartDeltaEvent e) {
    // output deltas are appended to their part
    if ("output".equals(e.field())) {
      sendPartAppended(e);
      return;
    }
    // other fields than text and thinking are not sent
    Map<String, Object> payload =
        switch (e.field()) {
          case "text" -> Map.of("content", e.delta());
          case "thinking" -> Map.of("thinking", e.delta());
          default -> null;
        };
    if (payload != null) {
      send(e, AiCommandEvent.AGENTIC_STREAM, payload);
    }
  }

  private void sendPartAppended(final SessionEvent.MessagePartDeltaEvent e) {
    send(
        e, AiCommandEvent.AGENTIC_PART_APPENDED,
        Map.of(
            "messageId", e.messageId(),
            "partId", e.partId(),
            "text", e.delta(),
            "publishedAt", e.publishedAt()));
  }

  private void send(SessionEvent e, AiCommandEvent command, Map<String, Object> payload) {
    // Takes the recipient and session from the event, so each command goes only to the user who
    // owns that session.
    send(e.userId(), e.sessionId(), command, payload);
  }

  private void send(String userId, String sessionId, AiCommandEvent command, Map<String, Object> payload) {
    // data json will be sorted alphabetically
    Map<String, Object> finalPayload = new TreeMap<>(payload);
    // Put after the copy, so sessionId and userId overwrite any same-named keys that a payload
    // already contains.
    finalPayload.put("sessionId", sessionId);
    finalPayload.put("userId", userId);
    commandChannel.sendMessageForUserId(new CommandMessage(command.value(), finalPayload), userId);
  }
}
