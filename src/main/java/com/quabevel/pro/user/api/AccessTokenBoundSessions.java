package com.quabevel.pro.user.api;

import com.google.inject.Singleton;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Bookkeeping that binds a server session's lifetime to the access token that authenticated it, so
 * the sessions a token opened can be terminated together.
 *
 * <p>Anything holding a live access-token session registers a {@link SessionCloser} here keyed by
 * the token's id.
 */
@Singleton
public class AccessTokenBoundSessions {

  private static final Logger log = LoggerFactory.getLogger(AccessTokenBoundSessions.class);

  /**
   * Each token has its own map of sessions. unregister drops that map when its last session goes.
   */
  private final Map<String, Map<String, SessionCloser>> closersByTokenId = new ConcurrentHashMap<>();

  /**
   * Registers the caller's closer against its access-token id, so a later {@link #closeAll} closes
   * it.
   *
   * @param tokenId the access token's id
   * @param sessionId a per-token session id, the registry key
   * @param closer how to terminate that session
   */
  public void register(String tokenId, String sessionId, SessionCloser closer) {
    // A null tokenId is ignored, so nothing is registered.
    if (tokenId == null) {
      return;
    }
    // compute creates or extends the inner map atomically, so concurrent registrations for one
    // token are not lost.
    closersByTokenId.compute(
        tokenId,
        (id, closers) -> {
          Map<String, SessionCloser> current = closers != null ? closers : new ConcurrentHashMap<>();
          // Registering the same sessionId again replaces the earlier closer. A null sessionId or
          // closer throws.
          current.put(sessionId, closer);
          return current;
        });
  }

  /**
   * Drops a single registration.
   *
   * @param tokenId the access token's id
   * @param sessionId the per-token session id
   */
  public void unregister(String tokenId, String sessionId) {
    if (tokenId == null) {
      return;
    }
    closersByTokenId.computeIfPresent(
        tokenId,
        (id, closers) -> {
          closers.remove(sessionId);
          return closers.isEmpty() ? null : closers;
        });
  }

  /**
   * Returns a snapshot of the token IDs that have at least one registered session. A snapshot, so
   * each id's registrations can be resolved through {@link #closeAll} without holding the
   * registry's compute lock.
   *
   * @return the token ids having at least one registered session
   */
  public Set<String> tokenIds() {
    return Set.copyOf(closersByTokenId.keySet());
  }

  /**
   * Closes every session bound to the token and drops the registration of each session it closed.
   *
   * @param tokenId the access token's id
   * @param reason the reason passed to each closer
   * @return how many sessions were closed
   */
  public int closeAll(String tokenId, String reason) {
    Map<String, SessionCloser> closers = closersByTokenId.get(tokenId);
    if (closers == null) {
      return 0;
    }
    int closed = 0;
    // Iterates a copy so closers run outside the compute lock, and unregister can change the live
    // map meanwhile.
    for (Map.Entry<String, SessionCloser> entry : Map.copyOf(closers).entrySet()) {
      // A closer that throws stays registered, so a later closeAll tries it again.
      if (close(entry.getKey(), entry.getValue(), reason)) {
        unregister(tokenId, entry.getKey());
        closed++;
      }
    }
    return closed;
  }

  private static boolean close(String sessionId, SessionCloser closer, String reason) {
    try {
      closer.close(reason);
      return true;
    } catch (Exception e) {
      log.warn("Cannot close session '{}': {}", sessionId, e.getMessage());
      return false;
    }
  }

  /** How to terminate one token-bound server session, supplied by the service that owns it. */
  @FunctionalInterface
  public interface SessionCloser {

    /**
     * Closes the session.
     *
     * @param reason the reason for closing
     * @throws Exception if the session cannot be closed
     */
    void close(String reason) throws Exception;
  }
}
