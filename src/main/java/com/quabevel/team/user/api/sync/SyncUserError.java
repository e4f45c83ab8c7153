/*
 * Pairs a user with the error that stopped its sync.
 */
package com.quabevel.team.user.api.sync;

import lombok.Value;

@Value
public class SyncUserError {
    SyncUser user;
    String error;
}
