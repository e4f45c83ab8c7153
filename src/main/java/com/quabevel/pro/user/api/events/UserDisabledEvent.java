/*
 * Immutable event naming a disabled user, their email and the acting admin; Lombok's @Value
 * generates the constructor, getters and value equality.
 */
package com.quabevel.pro.user.api.events;

import com.quabevel.pro.event.api.Event;

import lombok.Value;

/** A user was disabled. The counts are taken after the change; adminId is the user who made it. */
@Value
public class UserDisabledEvent implements Event {
  String userId;
  String username;
  String userEmail;
  String adminId;
  long enabledUsers;
  long disabledUsers;
}
