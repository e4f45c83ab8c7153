/*
 * Immutable event for a newly registered user, carrying the role they were given and their email
 * next to the enabled and disabled totals.
 */
package com.quabevel.pro.user.api.events;

import com.quabevel.pro.event.api.Event;
import com.quabevel.pro.user.api.representations.UserRoleRepresentation;

import lombok.Value;

/** A user was registered. The counts are taken after the change; adminId is the user who made it. */
@Value
public class UserRegisteredEvent implements Event {
  String userId;
  String username;
  UserRoleRepresentation userRole;
  String userEmail;
  String adminId;
  long enabledUsers;
  long disabledUsers;
}
