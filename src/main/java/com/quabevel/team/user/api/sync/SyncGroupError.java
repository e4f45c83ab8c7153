/*
 * Pairs a group with the error that stopped its sync.
 */
package com.quabevel.team.user.api.sync;

import lombok.Value;

@Value
public class SyncGroupError {
    SyncGroup group;
    String error;
}
