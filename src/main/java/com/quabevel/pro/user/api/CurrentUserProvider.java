package com.quabevel.pro.user.api;

import com.quabevel.pro.user.api.representations.UserRepresentation;

import java.util.Optional;

/**
 * The user the current call runs as.
 */
public interface CurrentUserProvider {

  /** Empty when the call runs as no known user. */
  Optional<UserRepresentation> currentUser();

  /**
   * @throws IllegalStateException when the call runs as no user
   */
  String existingCurrentUserId();
}
