/*
 * Runs one prompt for a session run. prompt stores the user message, adds an optional turn
 * directive to the in-memory list only, then runLoop builds and executes an AgentStep per
 * iteration against the growing message list until abort, step limit, block, failure or finish.
 * Each step's final message is persisted and appended, and a compacted result makes doSummarize
 * persist an anchor user message carrying a summary before looping again. After a normal end,
 * pruneAndPersist writes back only the tail that pruning changed. One RunStore, abort supplier and
 * thread manager are shared by every step this handle creates.
 */
package com.quabevel.core.assistantai.agentv2.core.session;

import com.quabevel.core.assistantai.agentv2.api.AgentConfig;
import com.quabevel.core.assistantai.agentv2.api.CompactionConfig;
import com.quabevel.core.assistantai.agentv2.api.LanguageModelFactory;
import com.quabevel.core.assistantai.agentv2.api.LoopSignal;
import com.quabevel.core.assistantai.agentv2.api.Message;
import com.quabevel.core.assistantai.agentv2.api.Part;
import com.quabevel.core.assistantai.agentv2.api.PromptLifecycleHandler;
import com.quabevel.core.assistantai.agentv2.api.PromptRequest;
import com.quabevel.core.assistantai.agentv2.api.PromptTurn;
import com.quabevel.core.assistantai.agentv2.api.SessionEvent;
import com.quabevel.core.assistantai.agentv2.api.SessionRepository;
import com.quabevel.core.assistantai.agentv2.core.Messages;
import com.quabevel.core.assistantai.agentv2.core.tool.AgentToolset;
import com.quabevel.pro.common.exceptions.QuabevelAbortedException;
import com.quabevel.pro.common.exceptions.QuabevelRuntimeException;
import com.quabevel.pro.event.api.EventPublisher;
import com.quabevel.pro.id.api.IdGenerator;
import com.quabevel.pro.threading.core.ThreadContextManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.annotation.Nonnull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles session (prompt) lifecycle: the full prompt loop including abort detection,
 * iteration limits, step orchestration, inter-iteration compaction, and completion callbacks.
 */
public class AgentSessionHandle {

    private static final Logger LOG = LoggerFactory.getLogger(AgentSessionHandle.class);

    /**
     * Fixed to this run at construction; each step gets its own narrower scope through withStep.
     */
    private final RunScope runScope;
    private final AgentConfig agentConfig;

    private final SessionRepository sessionRepository;
    private final EventPublisher eventPublisher;
    private final LanguageModelFactory languageModelFactory;
    private final AgentToolset agentToolset;
    private final CompactionConfig compactionConfig;
    private final IdGenerator idGenerator;
    /**
     * Polled before every iteration here and also handed to each AgentStep.
     */
    private final BooleanSupplier abortSignal;
    private final ThreadContextManager threads;
    /**
     * One store per handle, passed to every AgentStep, so state a step leaves in it is visible to
     * later steps of the same run.
     */
    private final RunStore store = new RunStore();

    /**
     * Creates a session handle with the given scope, framework services, and configuration.
     */
    public AgentSessionHandle(
            SessionScope sessionScope,
            AgentConfig agentConfig,
            SessionRepository sessionRepository,
            EventPublisher eventPublisher,
            LanguageModelFactory languageModelFactory,
            AgentToolset agentToolset,
            CompactionConfig compactionConfig,
            IdGenerator idGenerator,
            String runId,
            BooleanSupplier abortSignal,
            ThreadContextManager threads) {
        this.runScope = sessionScope.withRun(runId);
        this.agentConfig = agentConfig;
        this.sessionRepository = sessionRepository;
        this.eventPublisher = eventPublisher;
        this.languageModelFactory = languageModelFactory;
        this.agentToolset = agentToolset;
        this.compactionConfig = compactionConfig;
        this.idGenerator = idGenerator;
        this.abortSignal = abortSignal;
        this.threads = threads;
    }

    /**
     * Accepts a prompt, runs the full loop (inference → tools → repeat),
     * and returns the assistant's final message.
     *
     * @param promptRequest    the prompt text and optional resources
     * @param lifecycleHandler callbacks for prompt lifecycle and loop health
     * @return a {@link PromptTurn} containing the user message and assistant result
     */
    public PromptTurn prompt(@Nonnull PromptRequest promptRequest,
                             @Nonnull PromptLifecycleHandler lifecycleHandler) {
        // 1. Build user message parts
        List<Part> parts = new ArrayList<>();
        var textPart = new Part.TextPart(promptRequest.message());
        // A blank text part is dropped, so a resource-only prompt stores only resource parts; with
        // blank text and no resources an empty user message is still stored.
        if (!textPart.isBlank()) parts.add(textPart);
        promptRequest.resources().stream()
                .map(r -> new Part.ResourcePart(r.uri(), r.name(), r.type(), r.content()))
                .forEach(parts::add);

        // 2. Store user message and notify handler
        var userMsg = new Message.User(
                idGenerator.generate(),
                this.runScope.sessionId(),
                parts
        );

        // Persisted before the loop starts, so the user message stays in the session even if the
        // run aborts or fails.
        sessionRepository.updateMessages(userMsg);
        lifecycleHandler.onPromptAccepted(this.runScope.sessionId(), this.runScope.runId(), userMsg);

        // 3. Read all messages, run loop
        List<Message> messages = new ArrayList<>(sessionRepository.getMessages(this.runScope.sessionId()));
        // userMsg is already stored without the directive; only the in-memory list used by the
        // loop sees it.
        appendTurnDirective(messages, userMsg, promptRequest.turnDirective());
        Message.Assistant result;
        try {
            result = runLoop(lifecycleHandler, agentConfig, messages);
        } catch (QuabevelAbortedException ex) {
            // Step aborts are caught inside runLoop, so this path is taken by an abort raised
            // elsewhere in the loop, such as doSummarize failing on overflow; the new aborted
            // message is only returned, not persisted, and pruning and onPromptCompleted are
            // skipped.
            LOG.debug("Prompt aborted: sessionId={} runId={}", this.runScope.sessionId(), this.runScope.runId());
            return new PromptTurn(
                    this.runScope.sessionId(),
                    this.runScope.runId(),
                    userMsg,
                    Message.Assistant.aborted(idGenerator.generate(), this.runScope.sessionId())
            );
        }

        // 4. Persist any changes from prune
        replaceMessage(messages, userMsg);
        // replaceMessage just above swaps the directive copy back for the stored userMsg, so
        // pruning and onPromptCompleted see the message as persisted.
        pruneAndPersist(messages);
        // The handler receives an immutable snapshot, so later changes to messages do not reach
        // it.
        lifecycleHandler.onPromptCompleted(this.runScope.sessionId(), this.runScope.runId(),
                this.runScope.userId(), List.copyOf(messages));

        return new PromptTurn(this.runScope.sessionId(), this.runScope.runId(), userMsg, result);
    }

    /**
     * If a non-blank directive is present, replaces {@code userMsg} in {@code messages}
     * with a copy that includes the directive as a {@link Part.TextPart}.
     */
    private static void appendTurnDirective(List<Message> messages, Message.User userMsg, String directive) {
        // A null or blank directive leaves the list exactly as read from the repository.
        if (directive == null || directive.isBlank()) return;
        // replaceMessage finds its target by id, so this copy replaces userMsg only when it
        // carries the same id; otherwise the list is left unchanged.
        var withDirective = userMsg.followedBy(new Part.TextPart(directive));
        replaceMessage(messages, withDirective);
    }

    private static void replaceMessage(List<Message> messages, Message.User replacement) {
        // Scans from the end and replaces only the last user message with a matching id; no match
        // leaves the list unchanged without error.
        for (int i = messages.size() - 1; i >= 0; i--) {
            if (messages.get(i) instanceof Message.User u && u.id().equals(replacement.id())) {
                messages.set(i, replacement);
                return;
            }
        }
    }

    // ── Loop engine ───────────────────────────────────────────────────────────

    private Message.Assistant runLoop(
            PromptLifecycleHandler lifecycleHandler,
            AgentConfig agentConfig,
            List<Message> messages) {

        try {
            // onLoopStarted can throw InterruptedException, so the interrupt flag is restored
            // before the exception is wrapped in an unchecked one.
            lifecycleHandler.onLoopStarted(this.runScope.sessionId(),
                    this.runScope.runId(), this.runScope.userId(), List.copyOf(messages));
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new QuabevelRuntimeException(e);
        }

        // Collects the parts of every step's final message so a normal result carries the output
        // of all steps, not only the last.
        var allParts = new ArrayList<Part>();
        Message.Assistant lastMessage = null;
        // Counts only steps that ended without abort, block or failure; compaction steps are
        // counted as well.
        int iterations = 0;

        LOG.debug("Loop started: sessionId={} runId={}", this.runScope.sessionId(), this.runScope.runId());

        try {
            while (true) {
                // 1. Abort check
                if (abortSignal.getAsBoolean()) {
                    if (LOG.isDebugEnabled()) {LOG.debug("Loop aborted on signal: sessionId={} runId={} iterations={}",
                            this.runScope.sessionId(), this.runScope.runId(), iterations);}
                    lifecycleHandler.onLoopAborted();
                    // Calling onLoopAborted is just a notification of the abort; it does not stop the loop by itself.
                    if (iterations > 0) {
                        // iterations is 0 only on the first pass, so an abort seen before any step
                        // leaves lastMessage null and the method returns an empty STOP message
                        // instead of an aborted one.
                        lastMessage = Message.Assistant.aborted(
                                idGenerator.generate(),
                                this.runScope.sessionId());
                    }
                    break;
                }

                // 2. Iteration limit
                if (iterations >= agentConfig.maxSteps()) {
                    // With maxSteps 3, three counted steps run and the fourth check stops the
                    // loop; with maxSteps 0 no step runs and the empty STOP message is returned.
                    if (LOG.isWarnEnabled()) LOG.warn(Messages.maxStepsReached(this.runScope.sessionId(), agentConfig.maxSteps()));
                    break;
                }

                // 3. One LLM + tools + continuation decision
                lifecycleHandler.onLoopIterationStarted();
                // A new step object and step id are created for each iteration, while the store,
                // toolset, abort signal and thread manager are shared.
                var iteration = new AgentStep(
                        this.idGenerator,
                        this.runScope.withStep(idGenerator.generate()),
                        this.agentToolset,
                        this.eventPublisher,
                        lifecycleHandler,
                        this.compactionConfig,
                        this.languageModelFactory,
                        this.abortSignal,
                        this.store, this.threads);

                AgentStep.StepResult res;
                try {
                    // The step receives the live list, so it sees every message appended by
                    // earlier iterations and compactions.
                    res = iteration.execute(agentConfig, messages);
                } catch (QuabevelAbortedException e) {
                    if (LOG.isDebugEnabled()) {
                        LOG.debug("Loop aborted via exception: sessionId={} runId={} iterations={}",
                                this.runScope.sessionId(),
                                this.runScope.runId(), iterations, e);
                    }
                    // Closing the iteration before reporting the abort keeps the handler's
                    // started/finished calls paired; this aborted message is neither persisted nor
                    // added to messages.
                    lifecycleHandler.onLoopIterationFinished();
                    lifecycleHandler.onLoopAborted();
                    lastMessage = Message.Assistant.aborted(
                            idGenerator.generate(),
                            this.runScope.sessionId());
                    break;
                } catch (QuabevelRuntimeException e) {
                    // After logging and closing the iteration the exception is rethrown; the
                    // finally block still calls onLoopFinished, and prompt does not catch it, so
                    // no pruning happens.
                    LOG.error("Loop failed: sessionId={} runId={} iterations={}",
                            this.runScope.sessionId(),
                            this.runScope.runId(), iterations, e);
                    lifecycleHandler.onLoopIterationFinished();
                    throw e;
                }

                allParts.addAll(res.finalMessage().parts());
                // The step's message is stored and appended before any status check, so aborted,
                // blocked and failed results are persisted too.
                sessionRepository.updateMessages(res.finalMessage());
                messages.add(res.finalMessage());
                lastMessage = res.finalMessage();

                // An aborted step result ends the loop without counting toward maxSteps.
                if (res.isAborted()) {
                    lifecycleHandler.onLoopIterationFinished();
                    break;
                }

                // 4. Blocked or failed — stop the loop
                if (res.isBlocked() || res.isFailed()) {
                    // A blocked or failed step also ends the loop uncounted, and its message,
                    // already saved, becomes the result.
                    lifecycleHandler.onLoopIterationFinished();
                    break;
                }

                // Counting happens before the compaction check, so a compaction step uses up one
                // of the maxSteps slots.
                iterations++;
                lifecycleHandler.onLoopIterationFinished();

                // 5. Compaction — summarize and continue without prompting
                if (res.isCompacted()) {
                    // Overflow compaction that fails throws out of the loop; continue skips the
                    // finish check, so a compacted step always leads to another iteration.
                    doSummarize(lifecycleHandler, messages, res.isCompactOverflow());
                    continue;
                }

                // 6. Terminal — model finished
                if (res.isFinished()) break;
            }
        } finally {
            // Runs on every exit: normal break, rethrown failure, or an abort thrown by
            // doSummarize.
            lifecycleHandler.onLoopFinished();
        }

        if (LOG.isDebugEnabled()) {
            LOG.debug("Loop finished: sessionId={} runId={} iterations={}", this.runScope.sessionId(),
                    this.runScope.runId(), iterations);
        }
        // Null only when the abort signal was set before the first step or maxSteps was zero or
        // less.
        if (lastMessage == null) {
            return Message.Assistant.empty(idGenerator.generate(), this.runScope.sessionId(), LoopSignal.STOP);
        }

        if (lastMessage.isAborted()) {
            // The message already contains the ABORTED signal and any partial output,
            // so we don't need to attach any parts to it, just return it as-is.
            return lastMessage;
        }
        // Attach all accumulated parts (tool results, text) to the final message so
        // callers always receive a complete view of what the loop produced.
        return lastMessage.withParts(Collections.unmodifiableList(allParts));
    }

    /**
     * overflow says whether compaction was forced by context overflow, which decides both the part
     * type and whether a missing summary is fatal.
     */
    private void doSummarize(
            PromptLifecycleHandler lifecycleHandler,
            List<Message> messages,
            boolean overflow) {

        LOG.info("Compaction started: sessionId={} runId={} messageCount={}",
                this.runScope.sessionId(), this.runScope.runId(), messages.size());
        eventPublisher.publish(new SessionEvent.CompactionStartedEvent(this.runScope.sessionId(), this.runScope.userId()));
        try {
            var history = new SessionHistory(this.runScope.sessionId(), messages);
            // The id returned by select marks where the retained tail begins and is stored in the
            // compaction part.
            String tailStartId = history.select();

            // Asks for a sectioned summary (goal, instructions, discoveries, progress, referenced
            // files and queries) so a later step can continue from it alone.
            String SUMMARIZE_INSTRUCTIONS = "Provide a detailed summary for continuing our conversation above.\n" +
                    "Focus on information that would be helpful for continuing the conversation: what we did, what we are doing, and what we are going to do next.\n" +
                    "The summary will be used so another agent can read it and continue the work.\n" +
                    "\n" +
                    "Structure the summary as follows:\n" +
                    "---\n" +
                    "## Goal\n" +
                    "[What goal(s) is the user trying to accomplish?]\n" +
                    "\n" +
                    "## Instructions\n" +
                    "- [Important instructions the user gave that are relevant]\n" +
                    "\n" +
                    "## Discoveries\n" +
                    "[Notable findings from the conversation useful for the next agent]\n" +
                    "\n" +
                    "## Accomplished\n" +
                    "[What work has been completed, what is in progress, and what remains]\n" +
                    "\n" +
                    "## Relevant files / queries\n" +
                    "[List of relevant files, tables, SQL queries, or database objects referenced]\n" +
                    "---\n";

            // orElse(null) lets an empty result and a blank summary be handled by the same check.
            String summary = history.summarize(languageModelFactory, agentConfig, compactionConfig.pruneProtect(), SUMMARIZE_INSTRUCTIONS).orElse(null);

            if (summary == null || summary.isBlank()) {
                // With overflow the history cannot fit, so the abort propagates through runLoop to
                // prompt's catch; without overflow compaction is skipped and the loop continues on
                // the uncompacted history.
                if (overflow) {
                    throw new QuabevelAbortedException("Compaction failed — context overflow, cannot continue");
                }
                if (LOG.isWarnEnabled()) LOG.warn("Compaction skipped — summary unavailable: sessionId={} runId={}",
                        this.runScope.sessionId(), this.runScope.runId());
                return;
            }

            var part = overflow
                    ? Part.CompactionPart.overflow(tailStartId, summary)
                    : Part.CompactionPart.auto(tailStartId, summary);

            // The anchor message is persisted first and then appended, so the next step sees the
            // compaction marker.
            var compactionMessages = new ArrayList<Message>();

            /* An anchor user message carries the compaction marker. */
            compactionMessages.add(new Message.User(idGenerator.generate(), this.runScope.sessionId(), part));

            sessionRepository.updateMessages(compactionMessages);
            messages.addAll(compactionMessages);
            LOG.info("Compaction finished: sessionId={} runId={}", this.runScope.sessionId(), this.runScope.runId());
            // Called only on success; a skipped or failed compaction does not notify the handler.
            lifecycleHandler.onCompacted();
        } finally {
            // The finished event is published whether compaction succeeded, was skipped or threw,
            // pairing every started event.
            eventPublisher.publish(new SessionEvent.CompactionFinishedEvent(this.runScope.sessionId(), this.runScope.userId()));
        }
    }

    /**
     * Runs the pruning engine and persists any changes to the session repository.
     *
     * <p>Any messages changed during {@code prune} are written back to the repository.
     */
    private void pruneAndPersist(List<Message> messages) {
        var history = new SessionHistory(this.runScope.sessionId(), messages);
        // Uses the same pruneProtect value that doSummarize passes to summarize.
        var pruned = history.prune(compactionConfig.pruneProtect());
        if (!pruned.changed().isEmpty()) {
            if (LOG.isDebugEnabled()) LOG.debug("Prune-and-persist: sessionId={} runId={} changedMessages={}",
                    this.runScope.sessionId(), this.runScope.runId(), pruned.changed().size());
        }
        // updateMessages rewrites the tail from the earliest message it is given, so everything from
        // the first changed message on goes with it. Nothing changed gives an empty tail.
        var all = pruned.pruned();
        // Takes the first element of changed as the earliest; with 10 pruned messages and the
        // first changed at index 7, messages 7 to 9 are written back.
        int from = pruned.changed().isEmpty() ? all.size() : all.indexOf(pruned.changed().getFirst());
        // Even when nothing changed, updateMessages is still called, with an empty sublist.
        sessionRepository.updateMessages(all.subList(from, all.size()));
    }
}
