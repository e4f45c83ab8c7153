/*
 * Gathers suggestions for one session by checking that the session exists and belongs to the
 * caller, building one ModelSuggestionContext with the session's messages, and handing it to each
 * contribution whose canHandle accepts the request. Every accepted contribution is submitted to
 * the ThreadContextManager before any result is awaited. Each future carries its own deadline. A
 * contribution that fails, is cancelled or times out is logged and adds no suggestions, so it
 * cannot fail the whole call.
 */
package com.quabevel.core.assistantai.agentv2.core.suggestion;

import com.quabevel.core.assistantai.agentv2.api.EmptyStateSuggestionContribution;
import com.quabevel.core.assistantai.agentv2.api.LanguageModelFactory;
import com.quabevel.core.assistantai.agentv2.api.SessionInfo;
import com.quabevel.core.assistantai.agentv2.api.SessionRepository;
import com.quabevel.core.assistantai.agentv2.api.Suggestion;
import com.quabevel.core.assistantai.agentv2.api.SuggestionRequest;
import com.quabevel.core.assistantai.agentv2.core.Messages;
import com.quabevel.pro.common.exceptions.QuabevelRuntimeException;
import com.quabevel.pro.common.exceptions.PermissionDeniedException;
import com.quabevel.pro.threading.core.ThreadContextManager;
import com.google.inject.Inject;

import java.time.Duration;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Collects suggestions from the registered {@link EmptyStateSuggestionContribution}s for one session.
 */
public class ConversationSuggestions {
    /// Per-contribution wall-clock budget.
    static final Duration CONTRIBUTION_TIMEOUT = Duration.ofSeconds(60);

    private static final Logger LOG = LoggerFactory.getLogger(ConversationSuggestions.class);

    private final SessionRepository sessionRepository;
    private final LanguageModelFactory languageModelFactory;
    private final Set<EmptyStateSuggestionContribution> contributions;
    private final ThreadContextManager threadContextManager;
    /**
     * Deadline applied to each contribution separately. The public constructor uses
     * CONTRIBUTION_TIMEOUT, and the package-private one lets another value be supplied.
     */
    private final Duration timeout;

    @Inject
    public ConversationSuggestions(SessionRepository sessionRepository,
                                   LanguageModelFactory languageModelFactory,
                                   Set<EmptyStateSuggestionContribution> contributions,
                                   ThreadContextManager threadContextManager) {
        this(sessionRepository, languageModelFactory, contributions, threadContextManager, CONTRIBUTION_TIMEOUT);
    }

    ConversationSuggestions(SessionRepository sessionRepository,
                            LanguageModelFactory languageModelFactory,
                            Set<EmptyStateSuggestionContribution> contributions,
                            ThreadContextManager threadContextManager,
                            Duration timeout) {
        this.sessionRepository = sessionRepository;
        this.languageModelFactory = languageModelFactory;
        // Set.copyOf takes a snapshot, so later changes to the injected set don't change which
        // contributions run. It also rejects null elements.
        this.contributions = Set.copyOf(contributions);
        this.threadContextManager = threadContextManager;
        this.timeout = timeout;
    }

    /// Collects every contribution accepting the {@code request} and combines the outcomes.
    ///
    /// @throws QuabevelRuntimeException     when the session does not exist
    /// @throws PermissionDeniedException   when the session is not owned by {@code userId}
    public List<Suggestion> suggest(String userId, SuggestionRequest request, String model) {
        String sessionId = request.sessionId();
        SessionInfo session = sessionRepository.getSession(sessionId)
            .orElseThrow(() -> new QuabevelRuntimeException(Messages.sessionNotAvailable(sessionId)));
        // Existence is checked before ownership, so a missing session raises
        // QuabevelRuntimeException and another user's session raises PermissionDeniedException.
        if (!session.userId().equals(userId)) {
            throw new PermissionDeniedException(Messages.sessionNotOwned(sessionId));
        }
        // One context, with the history fetched once, is shared by every contribution in this
        // call.
        ModelSuggestionContext context = new ModelSuggestionContext(languageModelFactory, model, userId, sessionId,
            sessionRepository.getMessages(sessionId), threadContextManager);
        // toList ends this stream, so every accepted contribution is already submitted before the
        // next stream starts joining. Merging the two streams would ask and wait one contribution
        // at a time.
        List<Asked> asked = contributions.stream()
            .filter(contribution -> contribution.canHandle(request))
            .map(contribution -> ask(contribution, request, context))
            .toList();
        // Results follow the iteration order of the copied set, which Set.copyOf leaves
        // unspecified, so the order between contributions is not fixed.
        return asked.stream().flatMap(a -> a.answer().stream()).toList();
    }

    /// Schedules the contribution through the {@link ThreadContextManager}. Its own
    /// {@link CompletableFuture#orTimeout deadline} bounds a hung call; {@link #interruptWhenTimedOut}
    /// additionally interrupts the runner thread on timeout.
    private Asked ask(EmptyStateSuggestionContribution contribution, SuggestionRequest request,
                      ModelSuggestionContext context) {
        // Holds the runner thread only while suggest is executing, so a timeout that fires after
        // the call has returned interrupts nothing.
        AtomicReference<Thread> runner = new AtomicReference<>();
        CompletableFuture<List<Suggestion>> future = threadContextManager.submit(() -> {
                runner.set(Thread.currentThread());
                try {
                    return contribution.suggest(request, context);
                } finally {
                    // Cleared in finally on both success and failure, so a pooled thread that has
                    // moved on to other work is never interrupted by this future's timeout.
                    runner.set(null);
                }
            })
            .orTimeout(timeout.toMillis(), TimeUnit.MILLISECONDS)
            .whenComplete((said, failure) -> interruptWhenTimedOut(runner, failure));
        return new Asked(contribution, future, timeout);
    }

    private static void interruptWhenTimedOut(AtomicReference<Thread> runner, Throwable failure) {
        Thread running = runner.get();
        // orTimeout completes the future with a bare TimeoutException, which whenComplete receives
        // unwrapped. A null runner means no contribution code is running at that moment.
        if (failure instanceof TimeoutException && running != null) {
            running.interrupt();
        }
    }

    private record Asked(EmptyStateSuggestionContribution contribution,
                         CompletableFuture<List<Suggestion>> future,
                         Duration timeout) {

        /// The contribution's suggestions, or none on failure; a contribution is best-effort.
        List<Suggestion> answer() {
            String name = contribution.getClass().getSimpleName();
            try {
                // join rethrows the deadline's TimeoutException, or any exception from the
                // contribution, wrapped in CompletionException.
                return future.join();
            } catch (CancellationException cancelled) {
                LOG.warn(Messages.suggestionContributionFailed(name));
            } catch (CompletionException failed) {
                // The wrapper is unwrapped so logFailure can pick its message by the real cause.
                logFailure(name, failed.getCause() == null ? failed : failed.getCause());
            }
            // Reached after either catch, so the caller always gets a list, possibly empty.
            return List.of();
        }

        private void logFailure(String name, Throwable cause) {
            if (cause instanceof TimeoutException) {
                // The budget is reported in milliseconds, for example 60000 with the default of 60
                // seconds.
                LOG.warn(Messages.suggestionContributionTimedOut(name, timeout.toMillis()));
                return;
            }
            if (cause instanceof QuabevelRuntimeException) {
                // Quabevel exceptions log only their message. Every other cause is logged with its
                // stack trace.
                LOG.warn("{}: {}", Messages.suggestionContributionFailed(name), cause.getMessage());
                return;
            }
            LOG.warn(Messages.suggestionContributionFailed(name), cause);
        }
    }
}
