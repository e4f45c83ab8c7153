/*
 * Declares per-node activity tracking: callers record when a user was seen and ask which users
 * were not seen recently.
 */
package com.quabevel.pro.user.api;

import java.time.Duration;
import java.time.Instant;
import java.util.Set;

/** Tracks when users were last active on this node. */
public interface UserMonitoringService {

  void setUserActiveAt(String userId, Instant moment);

  /** Users not active on this node within the ttl, including those never seen here. */
  Set<String> localInactiveUsers(Duration ttl);
}
