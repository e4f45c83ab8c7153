/*
 * Immutable id and name of a group named in a sync report.
 */
package com.quabevel.team.user.api.sync;

import lombok.Value;

@Value
public class SyncGroup {
    String id;
    String name;
}
