/*
 * Implements the tool-facing context for one tool call by pairing the step's session, parent,
 * user, run and message ids with the tool call id. Phase changes, capped log lines, patches and
 * stream deltas are published as session events keyed by message id and tool call id. The latest
 * patched title and metadata are kept so describedAsPublished can stamp them onto the finished
 * part. Permission, question and confirm calls go to the suspension gate with the step identity.
 * Parallel tasks and nested model prompts both run under the same abort signal, and nested prompts
 * return the history they extended.
 */
package com.quabevel.core.assistantai.agentv2.core.session;

import com.quabevel.core.assistantai.agentv2.api.AgentConfig;
import com.quabevel.core.assistantai.agentv2.api.ConfirmResult;
import com.quabevel.core.assistantai.agentv2.api.LanguageModelCall;
import com.quabevel.core.assistantai.agentv2.api.LanguageModelFactory;
import com.quabevel.core.assistantai.agentv2.api.LoopSignal;
import com.quabevel.core.assistantai.agentv2.api.Message;
import com.quabevel.core.assistantai.agentv2.api.Part;
import com.quabevel.core.assistantai.agentv2.api.Patch;
import com.quabevel.core.assistantai.agentv2.api.PermissionResult;
import com.quabevel.core.assistantai.agentv2.api.PromptHistory;
import com.quabevel.core.assistantai.agentv2.api.PromptResponse;
import com.quabevel.core.assistantai.agentv2.api.SessionEvent;
import com.quabevel.core.assistantai.agentv2.api.StructuredPromptResponse;
import com.quabevel.core.assistantai.agentv2.api.SuspensionReply;
import com.quabevel.core.assistantai.agentv2.api.SuspensionRequest;
import com.quabevel.core.assistantai.agentv2.api.ToolContext;
import com.quabevel.core.assistantai.agentv2.api.ToolDefinition;
import com.quabevel.core.assistantai.agentv2.api.ToolStore;
import com.quabevel.core.assistantai.agentv2.core.permission.SuspensionGate;
import com.quabevel.core.json.api.JsonArguments;
import com.quabevel.pro.common.exceptions.QuabevelAbortedException;
import com.quabevel.pro.common.exceptions.QuabevelRuntimeException;
import com.quabevel.pro.event.api.EventPublisher;
import com.quabevel.pro.threading.core.ThreadContextManager;

import java.time.Clock;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

/**
 * Per-tool-call identity and I/O: the {@link ToolContext} a tool sees, owning every part-level
 * side effect (publish, log, patch, phase transitions, stream deltas) and nested calls.
 */
class ToolCallScope implements ToolContext {
  /**
   * Session id stamped on every user message built for a nested prompt, in place of the step's own
   * session id.
   */
  private static final String ONE_TIME_PROMPT_SESSION_ID = "one-time-prompt";
  /**
   * Counts only non-blank messages, because the null and blank checks short-circuit before the
   * increment; the first 200 such lines are published and the 201st onward return silently.
   */
  private static final int MAX_LOG_LINES = 200;
  private final StepScope step;
  private final String toolCallId;
  private final String toolName;
  private final SuspensionGate suspensionGate;
  private final BooleanSupplier abortSignal;
  private final LanguageModelFactory modelFactory;
  private final AgentConfig agentConfig;
  private final EventPublisher eventPublisher;
  private final ToolStore store;
  private final ThreadContextManager threads;
  private final Clock clock = Clock.systemDefaultZone();
  /**
   * Thread-safe set; add returns false for an id already seen, so each phase id publishes at most
   * one event per tool call.
   */
  private final Set<String> reportedPhaseIds = ConcurrentHashMap.newKeySet();
  private final AtomicInteger loggedLines = new AtomicInteger();
  /**
   * Last id passed to phase, attached to every later log event; null until phase is first called,
   * volatile so logs from other threads see the update.
   */
  private volatile String currentPhaseId;
  /**
   * Latest non-blank title and latest non-null metadata from patch, read by describedAsPublished;
   * each stays null until a patch supplies it.
   */
  private volatile @Nullable String publishedTitle;
  private volatile @Nullable Map<String, Object> publishedMetadata;

  ToolCallScope(
      StepScope step,
      String toolCallId,
      String toolName,
      SuspensionGate suspensionGate,
      BooleanSupplier abortSignal,
      LanguageModelFactory modelFactory,
      AgentConfig agentConfig,
      EventPublisher eventPublisher,
      ToolStore store,
      ThreadContextManager threads) {
    this.step = step;
    this.toolCallId = toolCallId;
    this.toolName = toolName;
    this.suspensionGate = suspensionGate;
    this.abortSignal = abortSignal;
    this.modelFactory = modelFactory;
    this.agentConfig = agentConfig;
    this.eventPublisher = eventPublisher;
    this.store = store;
    this.threads = threads;
  }

  @Override
  public <T> List<T> parallel(ToolContext.Workload workload, List<? extends Callable<T>> tasks) {
    // Maps the tool-facing workload kind onto the executor's own enum; the switch covers both
    // constants.
    ThreadContextManager.Workload kind =
        switch (workload) {
          case IO -> ThreadContextManager.Workload.IO;
          case CPU -> ThreadContextManager.Workload.CPU;
        };
    try {
      // The abort signal is handed to the executor; tasks cancelled before they start surface as
      // QuabevelAbortedException.
      return threads.invokeAll(tasks, kind, abortSignal);
    } catch (CancellationException e) {
      throw new QuabevelAbortedException("Run aborted while tasks were waiting to start", e);
    }
  }

  @Override
  public ToolStore store() {
    return store;
  }

  @Override
  public void phase(String id, String title) {
    // Set before the duplicate check, so re-entering an old phase still makes later log lines
    // carry that phase id even though no new event is published.
    currentPhaseId = id;
    // Transition-only telemetry, one event per phase. Re-entering an already-reported
    // phase is a no-op, it would replay an old phase into
    // the trace timeline with a stale start time.
    if (!reportedPhaseIds.add(id)) return;
    eventPublisher.publish(
        new SessionEvent.PhaseReachedEvent(step.sessionId(), step.userId(), step.runId(),
                step.messageId(),
                toolCallId,
                new GeneralToolPhase(id, title, Instant.now(clock))));
  }

  @Override
  public void log(String message) {
    // Bounded: a tight tool log loop with synchronous publishing would otherwise flood the trace.
    if (message == null || message.isBlank() || loggedLines.incrementAndGet() > MAX_LOG_LINES) return;
    eventPublisher.publish(
        new SessionEvent.PhaseLoggedEvent(step.sessionId(), step.userId(), step.runId(), step.messageId(),
            toolCallId, currentPhaseId, message, Instant.now(clock)));
  }

  @Override
  public void patch(Patch patch) {
    // A null or empty patch publishes nothing and leaves the stored title and metadata unchanged.
    if (patch == null || patch.isEmpty()) return;
    // Metadata is converted once into a camel-case map, and that same map is both stored and
    // published.
    Map<String, Object> metadata = patch.metadata() == null ? null
        : JsonArguments.asMap(patch.metadata(), JsonArguments.Case.CAMEL);
    // A blank title keeps the earlier stored title, yet the event below still carries the patch's
    // own title as given.
    if (patch.title() != null && !patch.title().isBlank()) {
      publishedTitle = patch.title();
    }
    if (metadata != null) {
      publishedMetadata = metadata;
    }
    eventPublisher.publish(
        new SessionEvent.MessagePartPatchEvent(step.sessionId(), step.userId(), step.messageId(), toolCallId,
            patch.title(), metadata, patch.output()));
  }

  /** Applies the last published title and metadata, if any, to {@code part}. */
  Part.ToolPart describedAsPublished(Part.ToolPart part) {
    // Title is applied first, then metadata, each only if some earlier patch set it; with no
    // patches the part is returned as passed.
    var titled = publishedTitle != null ? part.withTitle(publishedTitle) : part;
    return publishedMetadata != null ? titled.withMetadata(publishedMetadata) : titled;
  }

  @Override
  public void delta(String text) {
    // Null or empty text is dropped; every delta targets the part's output field.
    if (text == null || text.isEmpty()) return;
    eventPublisher.publish(
        new SessionEvent.MessagePartDeltaEvent(step.sessionId(), step.userId(), step.messageId(), toolCallId,
            "output", text));
  }

  @Override
  public String sessionId() {
    return step.sessionId();
  }

  @Override
  public String userId() {
    return step.userId();
  }

  @Override
  public String messageId() {
    return step.messageId();
  }

  @Override
  public String toolCallId() {
    return toolCallId;
  }

  /** Loop-internal identity; not part of the tool-facing API. */
  String runId() {
    return step.runId();
  }

  String toolName() {
    return toolName;
  }

  @Override
  public boolean isAborted() {
    // Evaluated on every call, so it reflects the abort state at that moment rather than when the
    // scope was built.
    return abortSignal.getAsBoolean();
  }

  @Override
  public PermissionResult askForPermission(String permission) {
    return suspensionGate.askForPermission(
        step.sessionId(), step.parentSessionId(), step.userId(), step.runId(), toolName, permission);
  }

  @Override
  public PermissionResult askForPermission(String key, String display) {
    // Unlike the single-argument overload, the display text is passed where the permission goes
    // and the key is passed separately after it.
    return suspensionGate.askForPermission(
        step.sessionId(), step.parentSessionId(), step.userId(), step.runId(), toolName, display, key);
  }

  @Override
  public List<SuspensionReply.QuestionAnswer> question(List<SuspensionRequest.Question> questions) {
    return suspensionGate.question(step.sessionId(), step.parentSessionId(), step.userId(), step.runId(), questions);
  }

  @Override
  public ConfirmResult confirm(String content, boolean adjustable) {
    return suspensionGate.confirm(
        step.sessionId(), step.parentSessionId(), step.userId(), step.runId(), content, adjustable);
  }

  @Override
  public PromptResponse prompt(
      String system, PromptHistory history, String input, List<ToolDefinition> tools) {
    // The new user message is appended first; the returned history then holds that message plus
    // the model's assistant turn.
    return respond(history.with(userMessage(history, input)), system, tools);
  }

  @Override
  public <T> StructuredPromptResponse<T> prompt(
      String system, PromptHistory history, String input, Class<T> type) {
    return respond(history.with(userMessage(history, input)), system, type);
  }

  @Override
  public PromptResponse prompt(
      String system, PromptHistory history, List<Part.ToolPart> results, List<ToolDefinition> tools) {
    // Continuations add no user message; the tool results take the place of the matching calls
    // already in the history.
    return respond(answered(history, results), system, tools);
  }

  @Override
  public <T> StructuredPromptResponse<T> prompt(
      String system, PromptHistory history, List<Part.ToolPart> results, Class<T> type) {
    return respond(answered(history, results), system, type);
  }

  private PromptResponse respond(PromptHistory asked, String system, List<ToolDefinition> tools) {
    // Blocks on the inner model call with the tool's abort signal passed through.
    Message.Assistant turn = createInnerModel(system, asked, tools).chatSync(abortSignal);
    return new PromptResponse(asked.with(turn), turn);
  }

  private <T> StructuredPromptResponse<T> respond(
      PromptHistory asked, String system, Class<T> type) {
    T value = createInnerModel(system, asked, List.of()).chatSync(type, abortSignal);
    // The structured value is not written into the history; an empty assistant turn with a STOP
    // signal closes the exchange instead.
    return new StructuredPromptResponse<>(asked.with(answered()), value);
  }

  // Empty, unsaved assistant turn that closes a structured prompt in the history.
  private static Message.Assistant answered() {
    return Message.Assistant.unsaved(List.of(), LoopSignal.STOP);
  }

  private Message.User userMessage(PromptHistory history, String input) {
    return new Message.User(
        messageId(history), ONE_TIME_PROMPT_SESSION_ID, input);
  }

  /**
   * Replace the matching {@link Part.ToolPart}s in the history with {@code results}, newest
   * assistant messages first; tool parts without a result in a rewritten message are dropped. A
   * result with no matching call anywhere is a corrupt continuation and fails loudly, an empty
   * result list is a no-op.
   */
  private PromptHistory answered(PromptHistory history, List<Part.ToolPart> results) {
    // Collectors.toMap throws IllegalStateException if two results share a tool call id.
    Map<String, Part.ToolPart> byId = results.stream()
        .collect(Collectors.toMap(Part.ToolPart::toolCallId, Function.identity()));
    List<Message> messages = new ArrayList<>(history.messages());
    // Walks from newest to oldest and stops once every result is placed; remove consumes each
    // result, so it replaces at most one call.
    for (int i = messages.size() - 1; i >= 0 && !byId.isEmpty(); i--) {
      if (messages.get(i) instanceof Message.Assistant assistant) {
        // Non-tool parts are kept and a tool part with a result is swapped for it; one without a
        // result maps to null and is filtered out. For example, parts [text, call a, call b] with
        // results {a'} become [text, a'].
        messages.set(i, assistant.withParts(assistant.parts().stream()
            .map(p -> p instanceof Part.ToolPart tp ? byId.remove(tp.toolCallId()) : p)
            .filter(Objects::nonNull).toList()));
      }
    }
    // Ids left over matched no tool part in any assistant message.
    if (!byId.isEmpty()) {
      throw new QuabevelRuntimeException("Tool results answer calls that were never made: " + byId.keySet());
    }
    return new PromptHistory(messages);
  }

  // Derived from the tool call id and the current history length.
  private String messageId(PromptHistory history) {
    // For example, tool call id t1 with a history of three messages gives p-t1-3, so two prompts
    // on histories of the same length reuse an id.
    return "p-%s-%d".formatted(toolCallId, history.size());
  }

  private LanguageModelCall createInnerModel(
      String system, PromptHistory history, List<ToolDefinition> tools) {
    // Every nested prompt gets an agent named inner, with only the given system prompt and the
    // parent's model spec; the other arguments are fixed.
    AgentConfig innerConfig =
        new AgentConfig(
            "inner", List.of(system), agentConfig.modelSpec(), 1, List.of(), false);
    // Structured prompts pass an empty tool list here; free-form prompts pass the caller's tools.
    return modelFactory.create(innerConfig, history.messages(), tools);
  }
}
