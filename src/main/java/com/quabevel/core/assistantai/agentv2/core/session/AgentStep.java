package com.quabevel.core.assistantai.agentv2.core.session;

import com.quabevel.core.assistantai.agentv2.api.AgentConfig;
import com.quabevel.core.assistantai.agentv2.api.CompactionConfig;
import com.quabevel.core.assistantai.agentv2.api.Executable;
import com.quabevel.core.assistantai.agentv2.api.LanguageModelFactory;
import com.quabevel.core.assistantai.agentv2.api.LoopSignal;
import com.quabevel.core.assistantai.agentv2.api.Message;
import com.quabevel.core.assistantai.agentv2.api.Part;
import com.quabevel.core.assistantai.agentv2.api.PermissionResult;
import com.quabevel.core.assistantai.agentv2.api.PromptLifecycleHandler;
import com.quabevel.core.assistantai.agentv2.api.SessionEvent;
import com.quabevel.core.assistantai.agentv2.api.StreamingController;
import com.quabevel.core.assistantai.agentv2.api.StructuredOutputException;
import com.quabevel.core.assistantai.agentv2.api.ToolCallOverview;
import com.quabevel.core.assistantai.agentv2.api.ToolPartState;
import com.quabevel.core.assistantai.agentv2.api.ToolResult;
import com.quabevel.core.assistantai.agentv2.api.ToolStore;
import com.quabevel.core.assistantai.agentv2.api.events.AgentToolCalledNotification;
import com.quabevel.core.assistantai.agentv2.core.Messages;
import com.quabevel.core.assistantai.agentv2.core.permission.AgentPermissionContext;
import com.quabevel.core.assistantai.agentv2.core.permission.PermissionGate;
import com.quabevel.core.assistantai.agentv2.core.skill.SkillToolResult;
import com.quabevel.core.assistantai.agentv2.core.tool.AgentToolset;
import com.quabevel.pro.common.exceptions.QuabevelAbortedException;
import com.quabevel.pro.common.exceptions.QuabevelRuntimeException;
import com.quabevel.pro.event.api.EventPublisher;
import com.quabevel.pro.id.api.IdGenerator;
import com.quabevel.pro.threading.core.ThreadContextManager;
import com.quabevel.pro.validation.ValidationException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One streaming model call plus every tool call it requests.
 *
 * <p>The singular <em>step</em>: streams a single assistant message.
 * It runs the LLM, collects text and reasoning output, runs each requested tool sequentially,
 * and builds the resulting {@link Message.Assistant}.
 *
 * <p>During the model call, text deltas are published to the event bus so the UI can
 * render incremental output; at stream end the buffer is compacted into a single
 * {@link Part.TextPart}.
 * Tools run after the stream resolves.
 *
 * <p>Each tool's {@link com.quabevel.core.assistantai.agentv2.api.Executable#overview overview}
 * names the call for activity feeds, and its {@link com.quabevel.core.assistantai.agentv2.api.Executable#writes
 * writes} flag decides whether it lands in the audit log.
 *
 * <p>Published events:
 * <ul>
 *   <li>{@link com.quabevel.core.assistantai.agentv2.api.SessionEvent.MessagePartUpdatedEvent}
 *       when a text part is finalized or a tool call is recorded.</li>
 *   <li>{@link com.quabevel.core.assistantai.agentv2.api.SessionEvent.MessagePartDeltaEvent}
 *       for every streaming text or thinking delta.</li>
 * </ul>
 *
 * <p>This class is single-use: create a new instance per step.
 */
public class AgentStep implements StreamingController {

    /**
     * Upper bound on waiting for the model stream to resolve.
     */
    private static final int STEP_TIMEOUT_MINUTES = 30;

    private static final Logger LOG = LoggerFactory.getLogger(AgentStep.class);

    /**
     * Used both for a gate denial and for a tool that returns Denied.
     */
    private static final Message.Interrupted REFUSED =
        new Message.Interrupted.PermissionDenied("Tool execution was denied.");

    private static final Message.Interrupted ABORTED_BY_USER =
        new Message.Interrupted.Aborted("Response was interrupted by user.");

    // Services
    private final IdGenerator idGenerator;
    private final StepScope scope;
    private final AgentToolset agentToolset;
    private final EventPublisher eventPublisher;
    private final BooleanSupplier abortSignal;
    private final PromptLifecycleHandler handler;
    private final CompactionConfig sessionCompactionConfig;
    private final PermissionGate iterationGate;
    private final AgentPermissionContext iterationGateContext;
    private final LanguageModelFactory languageModelFactory;
    private final ToolStore store;
    private final ThreadContextManager threads;

    /**
     * Construction time becomes the assistant message's timestamp, not the time the stream ends.
     */
    private final long createdAt = System.currentTimeMillis();

    // State
    private final StringBuilder textBuffer = new StringBuilder();
    private final StringBuilder thinkingBuffer = new StringBuilder();
    private final List<Part.ToolPart> toolCalls = new ArrayList<>();
    /**
     * Resolved by whichever callback arrives first: finish, overflow, error, abort or a publishing
     * failure. Later complete calls are no-ops, so the first outcome wins and execute() blocks on
     * it in resolveOutcome().
     */
    private final CompletableFuture<ExecutionOutcome> completion = new CompletableFuture<>();
    private final AtomicReference<Message.Interrupted> interrupted = new AtomicReference<>();
    // Assembled in order: reasoning, then text.
    private final List<Part> narration = new ArrayList<>();

    /**
     * @param idGenerator           the {@link IdGenerator} used for generating id
     * @param scope                 session, run, and message identity for this step
     * @param agentToolset          all tools available to the agent
     * @param eventPublisher        the {@link EventPublisher} responsible for handling events
     * @param handler               responsible for updating prompt lifecycle
     * @param sessionCompactionConfig the configurable behaviour of compacting
     * @param languageModelFactory  the {@link LanguageModelFactory} used to generate a language model
     * @param abortSignal           the check determining whether this step should stop
     * @param store                 storage passed on to tools
     * @param threads               thread-context manager passed on to tools
     */
    public AgentStep(
        final IdGenerator idGenerator,
        final StepScope scope,
        final AgentToolset agentToolset,
        final EventPublisher eventPublisher,
        final PromptLifecycleHandler handler,
        final CompactionConfig sessionCompactionConfig,
        final LanguageModelFactory languageModelFactory,
        final BooleanSupplier abortSignal,
        final ToolStore store,
        final ThreadContextManager threads) {
        this.idGenerator = idGenerator;
        this.scope = scope;
        this.agentToolset = agentToolset;
        this.eventPublisher = eventPublisher;
        this.abortSignal = abortSignal;
        this.handler = handler;
        this.sessionCompactionConfig = sessionCompactionConfig;
        // Called once, at construction, so each step gets its own iteration gate.
        this.iterationGate = agentToolset.beginIteration();
        this.iterationGateContext = new AgentPermissionContext(
            scope.sessionId(), scope.parentSessionId(), scope.userId(), scope.runId(),
            agentToolset.suspensionGate());
        this.languageModelFactory = languageModelFactory;
        this.store = store;
        this.threads = threads;
    }

    @Override
    public boolean isAborted() {
        return abortSignal.getAsBoolean();
    }

    @Override
    public void onTextDelta(final String delta) {
        // Empty text deltas are dropped before the abort check. Once the future is resolved, every
        // later delta is ignored.
        if (completion.isDone() || delta.isEmpty()) {
            return;  // Stream already resolved or nothing to add; late callbacks are ignored
        }

        if (tryAbort()) {
            return;
        }

        textBuffer.append(delta);
        try {
            handler.onModelResponding();

            eventPublisher.publish(new SessionEvent.MessagePartDeltaEvent(
                scope.sessionId(), scope.userId(), scope.messageId(),
                scope.messageId() + "-text", "text", delta));
        } catch (Exception e) {
            // A failed publish or handler call fails the whole step, because resolveOutcome()
            // surfaces it as an exception.
            completion.completeExceptionally(e);
        }
    }

    @Override
    public void onThinkingDelta(final String delta) {
        if (completion.isDone()) {
            return;
        }

        if (tryAbort()) {
            return;
        }

        thinkingBuffer.append(delta);
        try {
            handler.onModelThinking();

            eventPublisher.publish(new SessionEvent.MessagePartDeltaEvent(
                scope.sessionId(), scope.userId(), scope.messageId(),
                scope.messageId() + "-thinking", "thinking", delta));
        } catch (Exception e) {
            completion.completeExceptionally(e);
        }
    }

    @Override
    public void onToolCallRequested(final String id, final String name, final Map<String, Object> input) {
        if (completion.isDone()) {
            return;
        }

        if (tryAbort()) {
            return;
        }

        // A handler failure fails the step. The call below is still buffered, but resolveOutcome()
        // then throws, so it never runs.
        try {
            handler.onToolCallRequest();
        } catch (Exception e) {
            completion.completeExceptionally(e);
        }

        toolCalls.add(Part.ToolPart.pending(
            Objects.requireNonNullElseGet(id, idGenerator::generate), name, input));
    }

    @Override
    public void onFinished(final LoopSignal signal, final long inputTokens, final long outputTokens,
                           final long cacheReadTokens, final long cacheWriteTokens, final double cost) {
        // An aborted step reports STOP with zero tokens and zero cost, discarding the usage the
        // model reported.
        if (isAborted()) { // Abort takes precedence over the reported outcome
            completion.complete(new ExecutionOutcome(true, LoopSignal.STOP, 0L, 0L, 0L, 0L, 0.0));
            return;
        }

        completion.complete(new ExecutionOutcome(
            false, signal, inputTokens, outputTokens, cacheReadTokens, cacheWriteTokens, cost));
    }

    /**
     * If the future is already resolved, this completion is a no-op and the earlier outcome
     * stands.
     */
    @Override
    public void onContextOverflow() {
        // Use the dedicated signal so the caller can branch on it by type rather than
        // a nullable error field.
        completion.complete(new ExecutionOutcome(false, LoopSignal.COMPACT_OVERFLOW, 0L, 0L, 0L, 0L, 0.0));
    }

    @Override
    public void onError(final Throwable error) {
        LOG.error("Streaming model error: sessionId={} runId={} messageId={}",
            scope.sessionId(), scope.runId(), scope.messageId(), error);
        completion.completeExceptionally(error);
    }

    @Override
    public void onRetrying(final int attempt, final Throwable cause) {
        LOG.warn("LLM call failed, retrying: sessionId={} runId={} messageId={} attempt={}",
            scope.sessionId(), scope.runId(), scope.messageId(), attempt, cause);
        this.eventPublisher.publish(new SessionEvent.SessionStatusEvent(
            scope.sessionId(), scope.userId(), SessionEvent.StatusType.RETRY));
    }

    /**
     * Builds a {@link SessionHistory} around the provided ordered messages, resolves a streaming
     * model, streams the response into this controller, and returns the resulting assistant message
     * together with the signal for the loop.
     *
     * @param agentConfig the agent configuration driving model selection and tool availability
     * @param messages    ordered prior conversation messages
     * @return the resulting assistant message and loop signal
     */
    public StepResult execute(final AgentConfig agentConfig, final List<Message> messages) {
        this.eventPublisher.publish(new SessionEvent.StepStartedEvent(
            this.scope.sessionId(), this.scope.userId(), this.scope.messageId(), agentConfig.agentId()));

        LOG.debug("Step started: sessionId={} runId={} messageId={}"
                + " toolCount={}",
            this.scope.sessionId(), this.scope.runId(), this.scope.messageId(),
            this.agentToolset.definitions().size());

        // Defaults the finally block relies on when the model call throws before an outcome
        // exists. StepFinishedEvent is then sent with STOP and zero usage.
        ExecutionOutcome outcome = null;
        LoopSignal effectiveSignal = LoopSignal.STOP;
        try {
            final var history = new SessionHistory(this.scope.sessionId(), messages);

            this.handler.onHistoryLoaded();

            final var model = this.languageModelFactory
                .create(agentConfig, history.forModelMessages(), this.agentToolset.definitions());

            this.handler.onModelCallStart();

            model.chatStreaming(this);

            outcome = this.resolveOutcome();

            this.handler.onModelCallFinished();

            // A Compact signal from the model is kept as it is. Any other signal is replaced by
            // COMPACT_OVERFLOW when the compaction config judges the reported token usage too
            // large for the model's context window.
            LoopSignal guessedRS = switch (outcome.signal()) {
                case LoopSignal.Compact compact ->
                    compact;
                default -> {
                    final var isOverflow = this.sessionCompactionConfig
                        .isOverflow(model.contextWindowTokens(),
                            outcome.inputTokens(), outcome.outputTokens(), outcome.cacheReadTokens(), outcome.cacheWriteTokens());
                    yield isOverflow ? LoopSignal.COMPACT_OVERFLOW : outcome.signal();
                }
            };

            effectiveSignal = guessedRS;

            // If the output limit is hit mid-tool-call, the call was cut off and gets refused below;
            // report tool calls so the loop continues.
            if (LoopSignal.STOP_OUTPUT_LIMIT.equals(effectiveSignal) && !this.toolCalls.isEmpty()) {
                effectiveSignal = LoopSignal.TOOL_CALLS;
            }

            LOG.debug("Step outcome: sessionId={} runId={} messageId={}"
                    + " signal={} inputTokens={} outputTokens={}"
                    + " cacheRead={} cacheWrite={} cost={}",
                this.scope.sessionId(), this.scope.runId(), this.scope.messageId(),
                effectiveSignal,
                outcome.inputTokens(), outcome.outputTokens(),
                outcome.cacheReadTokens(), outcome.cacheWriteTokens(), outcome.cost());

            final var finalMessage = this.process(agentConfig, outcome);

            return new StepResult(finalMessage, effectiveSignal);
        } finally {
            final var inputTokens = outcome != null ? outcome.inputTokens() : 0L;
            final var outputTokens = outcome != null ? outcome.outputTokens() : 0L;
            final var cost = outcome != null ? outcome.cost() : 0.0d;

            // Always emit StepFinishedEvent regardless of outcome
            this.eventPublisher.publish(new SessionEvent.StepFinishedEvent(
                this.scope.sessionId(), this.scope.userId(), this.scope.messageId(),
                effectiveSignal, inputTokens, outputTokens, cost));
        }
    }

    private Message.Assistant process(final AgentConfig agentConfig, final ExecutionOutcome outcome) {
        // Reasoning is added before text, which fixes the narration order within the message.
        this.createAndPublishReasoningPart();
        this.createAndPublishTextPart();

        // An abort or the output limit cut the stream off mid-response, so a buffered tool
        // call may be incomplete — executing it would act on half the intent.
        if (outcome.aborted()) {
            // compareAndSet keeps the first reason recorded, so a later abort never overwrites an
            // earlier denial or failure.
            this.interrupted.compareAndSet(null, ABORTED_BY_USER);
        } else if (LoopSignal.STOP_OUTPUT_LIMIT.equals(outcome.signal())) {
            this.refuseCutOffCalls();
        } else {
            this.runToolCalls(agentConfig);
        }

        // Runs on every path. On abort no call was executed, so every buffered call becomes an
        // error part here.
        this.interruptUnfinishedCalls();

        // Narration parts come first, then tool parts in the order the model requested them.
        final var parts = new ArrayList<>(this.narration);
        parts.addAll(this.toolCalls);

        // An aborted message carries STOP and empty metadata, matching the zeroed outcome.
        if (outcome.aborted()) {
            return new Message.Assistant(
                this.scope.messageId(), this.scope.sessionId(), List.copyOf(parts),
                LoopSignal.STOP, Message.Metadata.empty(), this.interrupted.get(), this.createdAt);
        }

        final var metadata = new Message.Metadata(
            outcome.inputTokens(), outcome.outputTokens(),
            outcome.cacheReadTokens(), outcome.cacheWriteTokens(), outcome.cost());
        return new Message.Assistant(
            this.scope.messageId(), this.scope.sessionId(), List.copyOf(parts),
            outcome.signal(), metadata, this.interrupted.get(), this.createdAt);
    }

    private void runToolCalls(final AgentConfig agentConfig) {
        this.announcePlannedToolCalls();

        // Sequential. Stopping at the first interruption leaves later calls in "pending",
        // which interruptUnfinishedCalls() closes out.
        for (int i = 0; i < this.toolCalls.size() && this.interrupted.get() == null; i++) {
            // Each call is moved to running and published before it executes, so the UI sees it
            // start even if it is then denied or aborted.
            final var running = this.toolCalls.get(i).running();

            this.record(i, running);

            this.executeToolCall(agentConfig, i, running, this.resolve(running));
        }
    }

    /** Fails every buffered call, since the output limit cut them off. */
    private void refuseCutOffCalls() {
        for (int i = 0; i < this.toolCalls.size(); i++) {
            final var call = this.toolCalls.get(i);
            // Calls here are still pending; they are closed straight to error without ever being
            // marked running.
            this.publishErrorPart(i, call, Messages.toolCallCutOff(call.name()));
        }
    }

    /** Updates the tool-call part in memory and emits a {@link SessionEvent.MessagePartUpdatedEvent}. */
    private void record(final int at, final Part.ToolPart call) {
        // Replacing the part in place keeps tool parts in request order.
        this.toolCalls.set(at, call);

        eventPublisher.publish(new SessionEvent.MessagePartUpdatedEvent(
            this.scope.sessionId(), this.scope.userId(), this.scope.messageId(), call));
    }

    /**
     * Closes out tool calls that never completed, e.g. because a sibling call refused or
     * aborted the run, so no part is left looking like it is still executing.
     */
    private void interruptUnfinishedCalls() {
        for (int i = 0; i < this.toolCalls.size(); i++) {
            final var call = this.toolCalls.get(i);
            if (!call.isCompleted()) {
                this.record(i, call.error("Tool execution aborted."));
            }
        }
    }

    /** The executable the model asked for, or {@code null} when no such tool is available. */
    private @Nullable Executable resolve(final Part.ToolPart call) {
        return this.agentToolset.findTool(call.name()).orElse(null);
    }

    private ExecutionOutcome resolveOutcome() {
        try {
            // After this timeout the future is cancelled, which makes it done. Late stream
            // callbacks then hit their isDone() guard and are ignored.
            return completion.get(STEP_TIMEOUT_MINUTES, TimeUnit.MINUTES);
        } catch (TimeoutException e) {
            completion.cancel(true);
            LOG.error("Step timed out: sessionId={} runId={} messageId={}",
                this.scope.sessionId(), this.scope.runId(), this.scope.messageId());
            throw new QuabevelRuntimeException(Messages.sessionProcessingFailed(this.scope.sessionId()), e);
        } catch (InterruptedException e) {
            // Restores the interrupt flag that get() cleared, so callers further up can still see
            // it.
            Thread.currentThread().interrupt();
            throw new QuabevelRuntimeException(Messages.sessionInterrupted(this.scope.sessionId()), e);
        } catch (ExecutionException e) {
            LOG.error("Step execution failed: sessionId={} runId={} messageId={}",
                this.scope.sessionId(), this.scope.runId(), this.scope.messageId(), e);
            // Passed through as-is so its own message reaches the caller. Any other cause is
            // wrapped with the session-processing message.
            if (e.getCause() instanceof QuabevelRuntimeException runtimeException) {
                throw runtimeException;
            }
            throw new QuabevelRuntimeException(
                Messages.sessionProcessingFailed(this.scope.sessionId()), e.getCause());
        }
    }

    /**
     * Publish the set of tool calls produced by a single LLM response so UIs can render the
     * upcoming work together before the calls execute.
     */
    private void announcePlannedToolCalls() {
        if (this.toolCalls.isEmpty()) {
            return;
        }
        // Each overview is built via overview(), so one tool failing to describe its call does not
        // stop the announcement.
        final var planned = this.toolCalls.stream()
            .map(call -> new SessionEvent.ToolsPlannedEvent.PlannedCall(
                call.toolCallId(), call.name(), this.overview(call)))
            .toList();
        this.eventPublisher.publish(new SessionEvent.ToolsPlannedEvent(
            this.scope.sessionId(), this.scope.userId(), this.scope.runId(),
            this.scope.messageId(), planned));
    }

    /**
     * What the UI needs to name a tool call. A tool that cannot describe its own call must not
     * take the call down with it, so it gets a bland name instead, and a log line.
     */
    private ToolCallOverview overview(final Part.ToolPart call) {
        try {
            // A call naming an unknown tool gets the plain name-only overview.
            return Optional.ofNullable(this.resolve(call))
                .map(executable -> executable.overview(call.input()))
                .orElseGet(() -> ToolCallOverview.nothing(call.name()));
        } catch (final Exception e) {
            LOG.warn("Tool failed to describe a call: sessionId={} toolCallId={} tool={}",
                this.scope.sessionId(), call.toolCallId(), call.name(), e);
            return ToolCallOverview.nothing(call.name());
        }
    }

    private void createAndPublishReasoningPart() {
        // Whitespace-only reasoning produces no part. The isEmpty check avoids building a string
        // when nothing was buffered.
        if (this.thinkingBuffer.isEmpty() || this.thinkingBuffer.toString().isBlank()) {
            return;
        }

        final var reasoningPart = new Part.ReasoningPart(this.thinkingBuffer.toString());

        this.eventPublisher.publish(new SessionEvent.MessagePartUpdatedEvent(
            scope.sessionId(), this.scope.userId(), this.scope.messageId(), reasoningPart));

        this.narration.add(reasoningPart);
    }

    private void createAndPublishTextPart() {
        // Whitespace-only text produces no part and no event.
        if (this.textBuffer.isEmpty() || this.textBuffer.toString().isBlank()) {
            return;
        }

        Part.TextPart textPart = new Part.TextPart(this.textBuffer.toString());

        this.eventPublisher.publish(new SessionEvent.MessagePartUpdatedEvent(
            scope.sessionId(), this.scope.userId(), this.scope.messageId(), textPart));

        this.narration.add(textPart);
    }

    private void executeToolCall(final AgentConfig agentConfig,
                                 final int at,
                                 final Part.ToolPart running,
                                 final @Nullable Executable executable) {
        // Checked before each call. This call is already recorded as running, so on abort it is
        // left for interruptUnfinishedCalls() to close as an error.
        if (this.isAborted()) {
            this.interrupted.compareAndSet(null, ABORTED_BY_USER);
            return;
        }

        // The gate runs before the null-executable check, so a call naming an unknown tool can
        // still be denied here rather than reported as unimplemented.
        if (!this.passesIterationGate(at, running)) {
            return;
        }

        if (executable == null) {
            processToolCallError(at, running, Messages.noToolImplementation(running.name()));
            return;
        }

        final var ctx = new ToolCallScope(
            this.scope, running.toolCallId(), running.name(),
            this.agentToolset.suspensionGate(), this.abortSignal,
            this.languageModelFactory, agentConfig, this.eventPublisher, this.store, this.threads);

        // One line for the feed, title + summary for the card, all from the call exactly as
        // the model gave it.
        final var overview = this.overview(running);
        this.eventPublisher.publish(new SessionEvent.ToolStartedEvent(
            this.scope.sessionId(), this.scope.userId(), this.scope.runId(),
            running.toolCallId(), running.name(), overview.description(), overview.title(),
            running.input()));

        ToolResult result;
        try {
            this.handler.onToolCallStarted(running.name());

            this.handler.onToolExecute();

            result = executable.execute(running.input(), ctx);

            // A loaded skill adds its executables to the toolset and reports back as plain output.
            if (result instanceof SkillToolResult skillResult) {
                this.agentToolset.activateSkill(skillResult.skillName(), skillResult.executables());
                result = ToolResult.output(Messages.skillLoaded(skillResult.skillName()), skillResult.text());
            }
        } catch (final QuabevelAbortedException e) {
            LOG.debug("Tool execution aborted: sessionId={} runId={} messageId={}"
                    + " toolCallId={} tool={}",
                this.scope.sessionId(), this.scope.runId(), this.scope.messageId(),
                running.toolCallId(), running.name());

            // Mark as error so isCompleted() is true and no dangling pending part remains.
            this.publishErrorPart(at, ctx.describedAsPublished(running), "Tool execution aborted.");
            this.interrupted.compareAndSet(null, ABORTED_BY_USER);
            return;
        } catch (final StructuredOutputException e) {
            // Model failed to produce valid structured output — tool-side failure.
            LOG.error("Tool execution failed for good: sessionId={} runId={} messageId={}"
                    + " toolCallId={} tool={}",
                this.scope.sessionId(), this.scope.runId(), this.scope.messageId(),
                running.toolCallId(), running.name(), e);

            this.handler.onToolCallFailed(e.getClass().getSimpleName(), running.name());

            // Stop the run.
            this.publishErrorPart(at, ctx.describedAsPublished(running), e.getMessage());
            // Unlike the catches below, a Failed reason stops every later call in this step.
            this.interrupted.compareAndSet(null, new Message.Interrupted.Failed(e.getMessage()));
            return;
        } catch (final QuabevelRuntimeException | ValidationException e) {
            LOG.error("Tool execution failed: sessionId={} runId={} messageId={}"
                    + " toolCallId={} tool={}",
                this.scope.sessionId(), this.scope.runId(), this.scope.messageId(),
                running.toolCallId(), running.name(), e);

            this.handler.onToolCallFailed(e.getClass().getSimpleName(), running.name());

            // Audit what was attempted even when it failed.
            this.auditWriteTool(running, AgentToolCalledNotification.Outcome.ERROR);

            publishErrorPart(at, ctx.describedAsPublished(running), e.getMessage());
            return;
        } catch (final Exception e) {
            LOG.error("Tool execution failed unexpectedly: sessionId={} runId={} messageId={}"
                    + " toolCallId={} tool={}",
                this.scope.sessionId(), this.scope.runId(), this.scope.messageId(),
                running.toolCallId(), running.name(), e);

            this.handler.onToolCallFailed(e.getClass().getSimpleName(), running.name());

            this.auditWriteTool(running, AgentToolCalledNotification.Outcome.ERROR);

            publishErrorPart(at, ctx.describedAsPublished(running),
                Messages.toolExecutionUnexpectedError());
            return;
        }

        // A returned error is audited and recorded but does not interrupt the step. Later calls
        // still run.
        if (result instanceof ToolResult.Error(String message)) {
            this.auditWriteTool(running, AgentToolCalledNotification.Outcome.ERROR);

            processToolCallError(at, ctx.describedAsPublished(running), message);
            return;
        }

        // Turn the output or denial into the final tool part and the text published with it.
        final var response = result instanceof ToolResult.Output output ? output.text() : "denied";

        final var part = switch (result) {
            case ToolResult.Output output -> running.completed(output.text(), output.title(), output.metadata());
            case ToolResult.Denied ignored -> running.denied();
            // Any other result type escapes execute() as an exception.
            default -> throw new IllegalStateException("Unresolved ToolResult type: " + result.getClass().getSimpleName());
        };

        this.auditWriteTool(running,
            result instanceof ToolResult.Output
            ? AgentToolCalledNotification.Outcome.SUCCESS
            : AgentToolCalledNotification.Outcome.DENIED);

        this.eventPublisher.publish(new SessionEvent.ToolFinishedEvent(
            this.scope.sessionId(), this.scope.userId(), this.scope.runId(), part.toolCallId(), part.name(),
            response, part.state(), part.title(), part.metadata()));

        this.record(at, part);

        // A tool that itself denies stops later calls, the same as a gate denial.
        if (part.state() == ToolPartState.DENIED) {
            this.interrupted.compareAndSet(null, REFUSED);
        }
    }

    // Returns true if the call may proceed; records the denial and returns false otherwise.
    private boolean passesIterationGate(final int at, final Part.ToolPart running) {
        // Takes the key from the first definition that yields one for this call. When no
        // definition yields a key, "*" is used.
        final var permissionKey = this.agentToolset.definitions().stream()
            .flatMap(d -> d.permissionKey(running.name(), running.input()).stream())
            .findAny()
            .orElse("*");
        final var permission = this.iterationGate.check(
            running.name(), permissionKey, running.input(), this.iterationGateContext);
        // Only DENY stops the call; any other result lets it proceed.
        if (permission == PermissionResult.DENY) {
            LOG.debug("Tool denied at iteration gate: sessionId={} runId={} messageId={}"
                    + " toolCallId={} tool={}",
                this.scope.sessionId(), this.scope.runId(), this.scope.messageId(),
                running.toolCallId(), running.name());

            this.auditWriteTool(running, AgentToolCalledNotification.Outcome.DENIED);

            // A gate denial is recorded as a denied part without a ToolFinishedEvent.
            this.record(at, running.denied());
            this.interrupted.compareAndSet(null, REFUSED);
            return false;
        }

        return true;
    }

    // Logs and records a tool error that was not thrown as an exception.
    private void processToolCallError(final int at, final Part.ToolPart runningPart, final String errorMessage) {
        LOG.warn("Tool returned error: sessionId={} runId={} messageId={}"
                + " toolCallId={} tool={} message={}",
            this.scope.sessionId(), this.scope.runId(), this.scope.messageId(),
            runningPart.toolCallId(), runningPart.name(), errorMessage);

        this.handler.onToolCallFailed("ToolError", runningPart.name());
        publishErrorPart(at, runningPart, errorMessage);
    }

    // The "who did what on whose behalf" record; only tools that write are audited.
    private void auditWriteTool(final Part.ToolPart pending, final AgentToolCalledNotification.Outcome outcome) {
        // A tool not found in the toolset counts as not writing, so it is never audited.
        final var writes = this.agentToolset.findTool(pending.name())
            .map(Executable::writes)
            .orElse(false);

        if (!writes) {
            return;
        }

        this.eventPublisher.publish(new AgentToolCalledNotification(
            this.scope.userId(), this.scope.sessionId(),
            this.auditAction(pending), ToolCallTarget.of(pending.input()), outcome));
    }

    /**
     * The tool's own description of the action, or a generic label when it gives nothing
     * beyond the tool name.
     */
    private String auditAction(final Part.ToolPart pending) {
        final var described = this.overview(pending).description();
        // A description that is null, blank or equal to the tool name adds nothing, so the generic
        // label is used.
        if (described != null
                && !described.isBlank()
                && !described.equals(pending.name())) {
            return described;
        }
        return "AI action";
    }

    /**
     * The result of one step: the assistant message the step produced, paired with the loop
     * signal that describes how it ended.
     */
    public record StepResult(Message.Assistant finalMessage, LoopSignal signal) {

        public boolean isAborted() {
            return this.finalMessage.isAborted();
        }

        public boolean isBlocked() {
            return this.finalMessage.isBlocked();
        }

        /**
         * True when the step ended because of a failure, e.g. structured output that could
         * not be produced.
         *
         * @return {@code true} when the step recorded a {@code Failed} reason
         */
        public boolean isFailed() {
            return this.finalMessage.isFailed();
        }

        public boolean isCompacted() {
            return this.signal instanceof LoopSignal.Compact;
        }

        public boolean isCompactOverflow() {
            // True only for a Compact signal whose overflow flag is set, such as COMPACT_OVERFLOW
            // produced by this step.
            return this.signal instanceof LoopSignal.Compact compact && compact.overflow();
        }

        public boolean isFinished() {
            return this.signal instanceof LoopSignal.Stop;
        }
    }

    private void publishErrorPart(final int at, final Part.ToolPart pending, final String message) {
        final var part = pending.error(message);
        this.eventPublisher.publish(new SessionEvent.ToolFinishedEvent(
            this.scope.sessionId(), this.scope.userId(), this.scope.runId(), pending.toolCallId(), pending.name(),
            message, part.state(), part.title(), part.metadata()));
        this.record(at, part);
    }

    private boolean tryAbort() {
        if (!this.isAborted()) {
            return false;
        }

        // A no-op if the future is already resolved. In either case the caller stops handling the
        // current callback.
        this.completion.complete(
            new ExecutionOutcome(true, LoopSignal.STOP, 0L, 0L, 0L, 0L, 0.0)
        );
        return true;
    }

    /**
     * Aborted outcomes always carry STOP with zero tokens and zero cost.
     */
    private record ExecutionOutcome(boolean aborted, LoopSignal signal,
                                    long inputTokens, long outputTokens,
                                    long cacheReadTokens, long cacheWriteTokens, double cost) {}
}
