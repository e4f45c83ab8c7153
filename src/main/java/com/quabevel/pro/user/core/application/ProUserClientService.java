/*
 * Implements UserClientService for a single fixed user and reads the acting identity from
 * AuthContext. The id and token getters fall back to the local constants when the context is
 * empty, lookups match only LOCAL_USER_ID, and doAs swaps the context around a supplier. Every
 * user it hands out is a fresh localUser() object.
 */
package com.quabevel.pro.user.core.application;

import com.quabevel.pro.user.api.UserClientService;
import com.quabevel.pro.user.api.representations.UserPersonalDataRepresentation;
import com.quabevel.pro.user.api.representations.UserRepresentation;
import com.quabevel.pro.user.api.representations.UserRoleRepresentation;
import com.quabevel.team.user.core.domain.model.AuthContext;

import jakarta.inject.Inject;

import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Supplier;

/**
 * Pro is the personal edition: its one user is the local user, an admin, who needs no login. A
 * call runs as the user that AuthContext holds for its thread (set by the request and websocket
 * path, MCP calls and doAs), and as the local user when none is set. The local user's ids are
 * fixed, because stored data names its owner by id and its personal folder by username.
 */
public class ProUserClientService implements UserClientService {

  public static final String LOCAL_USER_ID = "00000000-0000-0000-0000-000000000001";
  public static final String LOCAL_USERNAME = "local";

  /**
   * There are no access tokens without a login; calls made outside a token-bound request share
   * this id, so the command channel and the language server can key their sessions by it.
   */
  public static final String LOCAL_TOKEN_ID = "local";

  /**
   * Holds the per-thread user and token; this class reads it everywhere and writes it only inside
   * doAs.
   */
  private final AuthContext authContext;

  @Inject
  public ProUserClientService(AuthContext authContext) {
    this.authContext = authContext;
  }

  @Override
  public Optional<UserRepresentation> currentUser() {
    // Resolves through getUser, so a context user other than the local one yields an empty
    // Optional.
    return getUser(existingCurrentUserId());
  }

  @Override
  public String existingCurrentUserId() {
    // A null context user falls back to the local id, so this never returns null and currentUserId
    // is never empty.
    return Objects.requireNonNullElse(authContext.authenticatedUser(), LOCAL_USER_ID);
  }

  @Override
  public Optional<String> currentUserId() {
    return Optional.of(existingCurrentUserId());
  }

  @Override
  public String currentUserTokenId() {
    // Falls back to LOCAL_TOKEN_ID the same way when no token is bound.
    return Objects.requireNonNullElse(authContext.authenticatedUserTokenId(), LOCAL_TOKEN_ID);
  }

  @Override
  public Optional<UserRepresentation> getUser(String userId) {
    // Calling equals on the constant makes a null userId simply yield empty.
    return LOCAL_USER_ID.equals(userId) ? Optional.of(localUser()) : Optional.empty();
  }

  @Override
  public Optional<UserRepresentation> getUser(String userId, boolean isDeletedAccepted) {
    // The flag is ignored; the answer is the same either way.
    return getUser(userId);
  }

  /** The local user has no email. */
  @Override
  public Optional<UserRepresentation> getUserByEmail(String email) {
    return Optional.empty();
  }

  @Override
  public Collection<UserRepresentation> allUsers() {
    return List.of(localUser());
  }

  @Override
  public Set<String> allUserIds() {
    return Set.of(LOCAL_USER_ID);
  }

  @Override
  public Collection<UserRepresentation> allUsersByIds(Set<String> userIds) {
    // Other ids in the set are dropped, e.g. {LOCAL_USER_ID, "x"} yields just the local user.
    return userIds.contains(LOCAL_USER_ID) ? List.of(localUser()) : List.of();
  }

  @Override
  public Collection<UserRepresentation> allUsersByIds(Set<String> userIds, boolean isDeletedAccepted) {
    return allUsersByIds(userIds);
  }

  /** Pro has no user management: the local user is fixed. */
  @Override
  public UserRepresentation updateUser(UserRepresentation userRepresentation) {
    throw new UnsupportedOperationException("The local user of the personal edition cannot be changed");
  }

  @Override
  public <T> T doAs(String userId, Supplier<T> supplier) {
    // Binds no token id for the duration of the supplier.
    return doAs(userId, null, supplier);
  }

  /** Restores the caller's user and token afterwards, also when the supplier throws. */
  @Override
  public <T> T doAs(String userId, String tokenId, Supplier<T> supplier) {
    // Both values are read before init overwrites them; they may be null when the caller ran
    // outside any bound context, and are then put back as null.
    String previousUserId = authContext.authenticatedUser();
    String previousTokenId = authContext.authenticatedUserTokenId();
    authContext.init(userId, tokenId);
    try {
      return supplier.get();
    } finally {
      // Restoring in finally keeps a throwing supplier from leaving this thread acting as userId,
      // and nested doAs calls unwind in order.
      authContext.init(previousUserId, previousTokenId);
    }
  }

  /** The local user is the admin. */
  @Override
  public <T> T doAsSuperUser(Supplier<T> supplier) {
    // Works because localUser carries the ADMIN role, which the RequiresPermissions check reads
    // through currentUser.
    return doAs(LOCAL_USER_ID, supplier);
  }

  @Override
  public Optional<String> doNotUseItThisIsCrutchValidAuthToken(String userId) {
    // Without tokens there is never one to return.
    return Optional.empty();
  }

  /** A new object each time, so a caller that changes what it gets cannot change the local user. */
  private static UserRepresentation localUser() {
    // Personal data holds only first and last name, so the email is null, which is why
    // getUserByEmail finds nothing; the role is ADMIN.
    return new UserRepresentation(LOCAL_USER_ID,
        new UserPersonalDataRepresentation("Local", "User", null, null, null, null),
        LOCAL_USERNAME, null, UserRoleRepresentation.ADMIN, true, false, "CONFIRMED");
  }
}
