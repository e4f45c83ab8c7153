/*
 * Immutable directory data for one user; SyncUser holds the same fields plus an id.
 */
package com.quabevel.team.user.api;

import lombok.Value;

/** A user as the directory describes it. */
@Value
public class UserFromDirectory {
    String username;
    String firstName;
    String lastName;
    String email;
}
