/*
 * Extends CurrentUserProvider with user lookups and with doAs calls that run code under another
 * identity and then restore the caller's. The Runnable and async forms all funnel into the two
 * Supplier-based doAs methods.
 */
package com.quabevel.pro.user.api;

import com.quabevel.pro.user.api.representations.UserRepresentation;

import java.util.Collection;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;

/**
 * Users as the other services see them, and the identity a call runs as.
 */
public interface UserClientService extends CurrentUserProvider {

  Optional<String> currentUserId();

  /** The id of the access token the current call was authenticated with; null without one. */
  String currentUserTokenId();

  /**
   * @throws IllegalStateException when the call runs as no known user
   */
  default UserRepresentation existingCurrentUser() {
    // Turns an empty currentUser into an exception with the message "User is not logged in".
    return currentUser().orElseThrow(() -> new IllegalStateException("User is not logged in"));
  }

  /** A call that runs as no known user counts as not a consumer. */
  default boolean isCurrentUserConsumer() {
    return currentUser().map(UserRepresentation::isConsumer).orElse(false);
  }

  Optional<UserRepresentation> getUser(String userId);

  /**
   * The flag says whether a deleted user may be returned; the one-argument form leaves that to the
   * implementation.
   */
  Optional<UserRepresentation> getUser(String userId, boolean isDeletedAccepted);

  Optional<UserRepresentation> getUserByEmail(String email);

  Collection<UserRepresentation> allUsers();

  Set<String> allUserIds();

  Collection<UserRepresentation> allUsersByIds(Set<String> userIds);

  Collection<UserRepresentation> allUsersByIds(Set<String> userIds, boolean isDeletedAccepted);

  UserRepresentation updateUser(UserRepresentation userRepresentation);

  /** Runs the supplier as the user, then restores the caller's identity. */
  <T> T doAs(String userId, Supplier<T> supplier);

  /** Runs the supplier as the user and token, then restores the caller's identity. */
  <T> T doAs(String userId, String tokenId, Supplier<T> supplier);

  default void doAs(String userId, Runnable runnable) {
    // Adapts the Runnable to a Supplier that returns null, so identity switching stays in one
    // method.
    doAs(userId, () -> {
      runnable.run();
      return null;
    });
  }

  default void doAs(String userId, String tokenId, Runnable runnable) {
    // Same adaptation for the form that also sets the token.
    doAs(userId, tokenId, () -> {
      runnable.run();
      return null;
    });
  }

  /** Runs the supplier on another thread as the user and token. */
  default <T> CompletableFuture<T> submitAs(String userId, String tokenId, Supplier<T> supplier) {
    // supplyAsync without an executor runs on the common ForkJoinPool. The identity is set inside
    // the task by doAs rather than carried over from the submitting thread. An exception from the
    // supplier completes the future exceptionally.
    return CompletableFuture.supplyAsync(() -> doAs(userId, tokenId, supplier));
  }

  <T> T doAsSuperUser(Supplier<T> supplier);

  /** A valid access token of the user, for calls that must act as them from outside a request. */
  Optional<String> doNotUseItThisIsCrutchValidAuthToken(String userId);
}
