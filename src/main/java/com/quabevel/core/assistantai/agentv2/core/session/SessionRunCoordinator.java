package com.quabevel.core.assistantai.agentv2.core.session;

import com.quabevel.core.assistantai.agentv2.api.SessionEvent;
import com.quabevel.core.assistantai.agentv2.api.SessionRepository;
import com.quabevel.core.assistantai.agentv2.api.SuspensionReply;
import com.quabevel.core.assistantai.agentv2.api.SuspensionRequest;
import com.quabevel.pro.common.exceptions.QuabevelAbortedException;
import com.quabevel.pro.event.api.EventPublisher;
import com.quabevel.pro.event.api.Subscriber;
import com.quabevel.pro.event.api.SubscriptionType;
import com.quabevel.pro.shared.api.AtomicFactory;
import com.quabevel.pro.shared.api.CollectionFactory;
import com.google.inject.Inject;

import java.time.Duration;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Stream;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Single-owner state machine for the run lifecycle on one session: who owns the run, run-scoped
 * abort, session-scoped abort, and pending interactive suspension (the
 * waiting-for-user-answer map plus its request-side publishes and reply-side broadcast
 * round-trip). Lock value is the owner runId on a shared atomic; aborted markers are distributed
 * collections.
 *
 * <p><b>Distributed shape.</b> Every cross-node signal rides the runtime fabric: run abort via
 * {@link SessionAbortedNotification}, suspension reply via {@link SuspensionReplyNotification}.
 * Subscribe via {@link Subscriber} BROADCAST so every node receives the signal and updates its
 * local state.
 */
public class SessionRunCoordinator {
  private static final Logger LOG = LoggerFactory.getLogger(SessionRunCoordinator.class);
  /**
   * The one-hour TTL bounds how long a session abort flag that no claim or release clears can
   * linger.
   */
  private static final CollectionFactory.TtlDescriptor ABORTED_SESSIONS =
      new CollectionFactory.TtlDescriptor("agentv2-aborted-sessions", Duration.ofHours(1));
  private static final CollectionFactory.TtlDescriptor ABORTED_RUNS =
      new CollectionFactory.TtlDescriptor("agentv2-aborted-runs", Duration.ofHours(1));

  /**
   * A pending suspension: the immutable request (accessors only) plus its waiter, kept together so
   * the request can never diverge from the future it pairs with.
   */
  private record Entry(SuspensionRequest request, CompletableFuture<SuspensionReply> future) {}

  /**
   * Node-local: only the node that parked a request holds its waiter, so replies must reach it
   * through the broadcast in reply.
   */
  private final ConcurrentHashMap<String, Entry> pending = new ConcurrentHashMap<>();
  private final Set<String> abortedSessions;
  private final Set<String> abortedRuns;
  private final EventPublisher eventPublisher;
  private final SessionRepository repository;
  private final SessionRunLock runLock;

  @Inject
  public SessionRunCoordinator(
      EventPublisher eventPublisher,
      CollectionFactory collectionFactory,
      AtomicFactory atomicFactory,
      SessionRepository repository) {
    this(
        eventPublisher, collectionFactory, new SessionRunLock(atomicFactory), repository);
  }

  /**
   * Lets a prepared SessionRunLock be passed in; the injected constructor builds one from the
   * atomic factory.
   */
  SessionRunCoordinator(
      EventPublisher eventPublisher,
      CollectionFactory collectionFactory,
      SessionRunLock runLock,
      SessionRepository repository) {
    this.eventPublisher = eventPublisher;
    this.repository = repository;
    abortedSessions = collectionFactory.getConcurrentSet(ABORTED_SESSIONS, String.class);
    abortedRuns = collectionFactory.getConcurrentSet(ABORTED_RUNS, String.class);
    this.runLock = runLock;
  }

  /**
   * Take ownership of the session for {@code runId}, evicting any current holder (its abort is
   * published to all nodes) and giving it a bounded window to wind down before taking over. Clears
   * any leftover session abort flag for the id. Blocks while the previous run hands over.
   */
  public void claim(String sessionId, String runId) {
    // Blocks up to the lock's handover timeout. The evictor publishes an abort for the evicted
    // runId, which every node adds to its aborted runs so the old loop sees isAborted.
    runLock.acquire(
        sessionId,
        runId,
        evictedRunId ->
            eventPublisher.publish(new SessionAbortedNotification(sessionId, evictedRunId)));
    // Must run after acquire. By then this run owns the lock, so a late eviction broadcast fails
    // the ownership check in onSessionAborted and cannot re-mark the session.
    clear(sessionId);
  }

  /**
   * Release the owner, clearing the run abort flag and, if the run still holds the session, the
   * session abort flag.
   */
  public void release(String sessionId, String runId) {
    // Checked before releasing the lock, since afterwards currentRunId no longer names this run. A
    // displaced run fails the check and leaves its successor's session flag alone.
    runLock
        .currentRunId(sessionId)
        .filter(runId::equals)
        .ifPresent(holder -> clear(sessionId));
    // The run flag is dropped whether or not this run still owned the session.
    abortedRuns.remove(runId);
    runLock.release(sessionId, runId);
  }

  /**
   * Abort the run holding the session (fabric-broadcast so the owner node acts) and the session's
   * child sessions.
   */
  public void abort(String sessionId) {
    LOG.info("Abort requested: sessionId={}", sessionId);
    // With no owner nothing is published, so only this node fails its parked suspensions; the
    // session flags are still set in the shared set.
    runLock
        .currentRunId(sessionId)
        .ifPresent(
            runId -> eventPublisher.publish(new SessionAbortedNotification(sessionId, runId)));
    abortSubtree(sessionId);
  }

  /**
   * Inbound fabric signal. Drop the session into the distributed abort set
   * only when the named run is still the owner — a stale {@code abort} retry or
   * mark raced against {@link #release} would otherwise leave a dangling flag no future loop ever
   * clears (the run is already gone, so no recheck consumes the flag and no {@link #clear} runs
   * on the session).
   */
  @Subscriber(type = SubscriptionType.BROADCAST, name = "session-aborted")
  public void onSessionAborted(SessionAbortedNotification n) {
    // The run is marked even when the ownership check below skips the session. A run displaced by
    // a forced takeover still sees isAborted through its runId.
    if (n.runId() != null) {
      abortedRuns.add(n.runId());
    }
    // A null runId skips the ownership check and always marks the subtree.
    if (n.runId() != null && runLock.currentRunId(n.sessionId()).filter(n.runId()::equals).isEmpty()) {
      LOG.debug("Session mark skipped, run no longer holds the session: sessionId={} runId={}", n.sessionId(), n.runId());
      return;
    }
    LOG.debug("Run aborted via broadcast: sessionId={} runId={}", n.sessionId(), n.runId());
    abortSubtree(n.sessionId());
  }

  /** Mark {@code sessionId} and its child sessions as aborted. */
  private void abortSubtree(String sessionId) {
    markAborted(sessionId);
    // Only the ids findChildSessionIds returns are marked; nothing here walks further down.
    repository.findChildSessionIds(sessionId).forEach(this::markAborted);
  }

  /**
   * Mark a single session aborted (session flag plus parked-suspension fail) without
   * touching run state. Recursion across children happens at the {@link #abortSubtree} caller.
   */
  private void markAborted(String sessionId) {
    // The flag goes in before parked requests are drained. park stores its entry before checking
    // the flag, so a racing park either sees the flag or is drained here.
    abortedSessions.add(sessionId);
    releaseParked(sessionId);
  }

  /** Drop the session's abort flag. */
  public void clear(String sessionId) {
    abortedSessions.remove(sessionId);
  }

  /** Whether the run, the session or its parent session is marked aborted. */
  public boolean isAborted(
      String runId, String sessionId, @Nullable String parentSessionId) {
    // Only the direct parent is checked, not further ancestors.
    return abortedRuns.contains(runId)
        || abortedSessions.contains(sessionId)
        || (parentSessionId != null && abortedSessions.contains(parentSessionId));
  }

  /** Park a created suspension request and publish it to subscribers so they can ask the user. */
  public void park(SuspensionRequest req) {
    // A duplicate request id replaces the earlier entry, and that entry's waiter is then never
    // completed or failed.
    pending.put(req.id(), new Entry(req, new CompletableFuture<>()));
    // An abort that lands after the entry is in the map fails it through releaseParked; one that
    // landed before is caught by the flag check here. Fail fast; don't publish for a
    // suspension nobody will answer.
    if (isAborted(req.runId(), req.sessionId(), req.parentSessionId())) {
      pending.remove(req.id());
      LOG.debug("Suspension refused, session already aborted: requestId={} sessionId={}", req.id(), req.sessionId());
      throw new QuabevelAbortedException("Session aborted");
    }
    // No default branch: a new SuspensionRequest type needs a case here to compile.
    switch (req) {
      case SuspensionRequest.PermissionRequest r ->
          eventPublisher.publish(
              new SessionEvent.PermissionAskedEvent(
                  r.sessionId(), r.parentSessionId(), r.userId(), r.id(), r.runId(),
                  r.toolName(), r.permission()));
      case SuspensionRequest.QuestionRequest r ->
          eventPublisher.publish(
              new SessionEvent.QuestionAskedEvent(
                  r.sessionId(), r.parentSessionId(), r.userId(), r.id(), r.runId(),
                  r.questions()));
      case SuspensionRequest.ConfirmationRequest r ->
          eventPublisher.publish(
              new SessionEvent.ConfirmationAskedEvent(
                  r.sessionId(), r.parentSessionId(), r.userId(),
                  r.id(), r.runId(), r.content(), r.adjustable()));
    }
    if (LOG.isDebugEnabled()) {
      LOG.debug("Suspension registered: requestId={} sessionId={} runId={} type={}", req.id(), req.sessionId(), req.runId(), req.getClass().getSimpleName());
    }
  }

  /**
   * Block up to {@code timeoutMs} for the caller's reply. Returns {@link Optional#empty()} both
   * when nothing is pending for {@code requestId} (unknown or already-consumed reply) and when the
   * wait times out; the pending entry is removed either way. Throws {@link QuabevelAbortedException} if
   * the future was completed exceptionally (currently: when the session is aborted and its
   * parked suspensions are failed).
   */
  public Optional<SuspensionReply> waitForReply(String requestId, long timeoutMs) {
    // Only finds entries parked on this node; on any other node this returns empty at once.
    Entry entry = pending.get(requestId);
    if (entry == null) {
      LOG.info("No pending suspension request: {}", requestId);
      return Optional.empty();
    }
    try {
      // A timeoutMs of zero or less times out immediately unless the reply already arrived.
      return Optional.of(entry.future().get(timeoutMs, TimeUnit.MILLISECONDS));
    } catch (TimeoutException e) {
      LOG.warn("Suspension timed out: requestId={} sessionId={} runId={} timeoutMs={}", requestId, entry.request().sessionId(), entry.request().runId(), timeoutMs, e);
      return Optional.empty();
    } catch (ExecutionException e) {
      if (LOG.isDebugEnabled()) {
        LOG.debug("Suspension failed due to future abortion: requestId={} sessionId={} runId={}",requestId, entry.request().sessionId(), entry.request().runId(), e);
      }
      // Rewraps the cause set by releaseParked, keeping its "Session aborted" message.
      throw new QuabevelAbortedException(e.getCause().getMessage(), e.getCause());
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      throw new QuabevelAbortedException("Interrupted");
    } finally {
      // Runs on every path, so a reply arriving after a timeout or abort finds no entry and is
      // dropped.
      pending.remove(requestId);
    }
  }

  /**
   * Fan the reply out via BROADCAST. Every node receives it but only the one
   * still parking a waiter unblocks; {@link #onSuspensionReply} drops the rest as no-ops.
   */
  public void reply(SuspensionReply reply) {
    Entry entry = pending.get(reply.requestId());
    // The runId only labels the broadcast. It is null when this node holds no waiter, which is the
    // normal case when the reply enters on another node.
    String runId = entry != null ? entry.request().runId() : null;
    eventPublisher.publish(new SuspensionReplyNotification(reply.requestId(), reply, runId));
  }

  /** Inspect (without consuming) the pending request for {@code sessionId}, if any. */
  public Optional<SuspensionRequest> findPending(String sessionId) {
    // The map has no order, so if a session has several pending requests, which one is returned is
    // unspecified.
    return pending.values().stream()
        .map(Entry::request)
        .filter(request -> sessionId.equals(request.sessionId()))
        .findFirst();
  }

  /**
   * Inspect (without consuming) the first pending request for any of this user's sessions, root or
   * child, if any. Child sessions are resolved through {@link SessionRepository#findChildSessionIds}.
   */
  public Optional<SuspensionRequest> findPendingForUser(String userId) {
    // Queries the repository for every session of the user but only inspects this node's pending
    // map.
    return repository.listSessions(userId).stream()
        .flatMap(session -> Stream.concat(Stream.of(session.sessionId()),
            repository.findChildSessionIds(session.sessionId()).stream()))
        .map(this::findPending)
        .flatMap(Optional::stream)
        .findFirst();
  }

  /** Inbound reply broadcast: complete the local waiter, if any. */
  @Subscriber(type = SubscriptionType.BROADCAST, name = "suspension-reply")
  public void onSuspensionReply(SuspensionReplyNotification n) {
    Entry entry = pending.get(n.requestId());
    if (entry == null) {
      if (LOG.isDebugEnabled()) {
        LOG.debug("Suspension reply for unknown request (likely processed on another node): requestId={} runId={}", n.requestId(), n.runId());
      }
      return;
    }
    if (LOG.isDebugEnabled()) {
      LOG.debug("Suspension reply received: requestId={} sessionId={} runId={}", n.requestId(), entry.request().sessionId(), entry.request().runId());
    }
    // A future already failed by an abort, or completed by an earlier reply, ignores this; the
    // first completion wins.
    entry.future().complete(n.reply());
  }

  /**
   * Drain any parked suspensions for the given session and complete their futures exceptionally
   * with {@link QuabevelAbortedException}.
   */
  private void releaseParked(String sessionId) {
    AtomicInteger count = new AtomicInteger();
    // Futures are failed inside the predicate so each removed entry is failed exactly once. The
    // counter is atomic because a lambda cannot update a local int.
    pending.entrySet().removeIf(e -> {
      if (!sessionId.equals(e.getValue().request().sessionId())) return false;
      e.getValue().future().completeExceptionally(new QuabevelAbortedException("Session aborted"));
      count.incrementAndGet();
      return true;
    });
    if (count.get() > 0) {
      LOG.info("Aborted pending suspensions: sessionId={} count={}", sessionId, count.get());
    }
  }
}
