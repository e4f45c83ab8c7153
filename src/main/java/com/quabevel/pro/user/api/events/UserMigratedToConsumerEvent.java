/*
 * Immutable event for a user moved to the consumer role, keeping the role they held before and the
 * id of whoever made the change.
 */
package com.quabevel.pro.user.api.events;

import com.quabevel.pro.event.api.Event;
import com.quabevel.pro.user.api.representations.UserRoleRepresentation;

import lombok.Value;

/** A user became a consumer; newUserId and newUsername name the user that takes over the data, if any. */
@Value
public class UserMigratedToConsumerEvent implements Event {
  String userId;
  String username;
  UserRoleRepresentation oldRole;
  String triggeredById;
  String newUserId;
  String newUsername;
}
