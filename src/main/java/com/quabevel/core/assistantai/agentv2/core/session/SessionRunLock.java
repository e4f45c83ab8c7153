package com.quabevel.core.assistantai.agentv2.core.session;

import com.quabevel.pro.shared.api.AtomicFactory;
import com.quabevel.pro.shared.api.SharedAtomicObject;

import java.time.Clock;
import java.time.Instant;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Cluster-wide single-owner lock for a session's run: the shared atomic stores the owner's
 * {@code runId}, claimed by CAS. Owns
 * the acquisition algorithm only — when and why a run is aborted stays in
 * {@link SessionRunCoordinator}, which abstracts the abort transport through
 * {@link #acquire}'s evictor.
 */
public class SessionRunLock {
  private static final Logger LOG = LoggerFactory.getLogger(SessionRunLock.class);
  /**
   * One shared atomic per session id, keyed by this prefix plus the id.
   */
  private static final String OWNER_PREFIX = "agentv2:run-owner:";
  private static final long DEFAULT_HANDOVER_TIMEOUT_MS = 10_000L;
  private static final long HANDOVER_POLL_MS = 50L;

  private final Clock clock;
  private final AtomicFactory atomicFactory;
  private final long handoverTimeoutMs;

  public SessionRunLock(AtomicFactory atomicFactory) {
    this(atomicFactory, DEFAULT_HANDOVER_TIMEOUT_MS);
  }

  SessionRunLock(AtomicFactory atomicFactory, long handoverTimeoutMs) {
    this.clock = Clock.systemDefaultZone();
    this.atomicFactory = atomicFactory;
    this.handoverTimeoutMs = handoverTimeoutMs;
  }

  /**
   * Claim the session for {@code runId}, invoking {@code evictor} with the current holder's runId
   * while someone else holds it. Blocks (parks) while the
   * evicted run hands over, up to the configured timeout, then forces a takeover.
   *
   * @return {@code true} if {@code runId} claimed a free owner slot, {@code false} when it had to
   *     force a takeover
   */
  public boolean acquire(String sessionId, String runId, Consumer<String> evictor) {
    var owner = owner(sessionId);
    // Fast path: the slot was free, so there is no eviction and no wait.
    if (owner.compareAndSet(null, runId)) {
      return true;
    }
    // Can be null if the holder released between the CAS and this read; then no eviction is sent
    // and the wait below usually claims at once.
    String previous = owner.get();
    if (previous != null) {
      LOG.info("Evicting existing run: sessionId={} evictedRunId={}", sessionId, previous);
      evictor.accept(previous);
    }
    // An interrupt during the wait returns false and goes straight to the forced takeover.
    if (awaitClaim(owner, runId)) {
      return true;
    }
    LOG.warn("Previous run did not release within {}ms, taking over: sessionId={} evictedRunId={}", handoverTimeoutMs, sessionId, previous);
    // The evicted run may still be executing after this; only its aborted-run flag stops it.
    // A holder that claimed after the eviction above is evicted as well before it is replaced.
    String current;
    do {
      current = owner.get();
      if (current != null && !current.equals(previous) && !current.equals(runId)) {
        LOG.info("Evicting existing run: sessionId={} evictedRunId={}", sessionId, current);
        evictor.accept(current);
      }
    } while (!owner.compareAndSet(current, runId));
    return false;
  }

  /** Release the session if {@code runId} is its current owner. */
  public void release(String sessionId, String runId) {
    // Compare-and-set, so a run that was displaced cannot free the slot its successor now holds.
    owner(sessionId).compareAndSet(runId, null);
  }

  /** The runId currently owning the session, if any. */
  public Optional<String> currentRunId(String sessionId) {
    return Optional.ofNullable(owner(sessionId).get());
  }

  /** Wait (bounded) for the owner slot to free up, then claim it. */
  private boolean awaitClaim(SharedAtomicObject<String> owner, String runId) {
    // With the defaults this means up to about 10,000 / 50 = 200 claim attempts, one every 50 ms.
    Instant deadline = Instant.now(clock).plusMillis(handoverTimeoutMs);
    while (Instant.now(clock).isBefore(deadline)) {
      if (owner.compareAndSet(null, runId)) {
        return true;
      }
      try {
        TimeUnit.MILLISECONDS.sleep(HANDOVER_POLL_MS);
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
        return false;
      }
    }
    return false;
  }

  private SharedAtomicObject<String> owner(String sessionId) {
    return atomicFactory.getAtomicObject(OWNER_PREFIX + sessionId, String.class);
  }
}
