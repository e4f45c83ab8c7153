/*
 * Immutable user as it was reported by a sync.
 */
package com.quabevel.team.user.api.sync;

import lombok.Value;

@Value
public class SyncUser {
    String id;
    String username;
    String firstName;
    String lastName;
    String email;
}
