/*
 * Immutable event holding one user's role before and after a change, with the id of the user who
 * triggered it.
 */
package com.quabevel.pro.user.api.events;

import com.quabevel.pro.event.api.Event;
import com.quabevel.pro.user.api.representations.UserRoleRepresentation;

import lombok.Value;

/** A user's role changed. */
@Value
public class UserRoleChangedEvent implements Event {
  String userId;
  UserRoleRepresentation oldRole;
  UserRoleRepresentation newRole;
  String triggeredById;
}
