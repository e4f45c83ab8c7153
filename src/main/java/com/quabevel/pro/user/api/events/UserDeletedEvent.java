/*
 * Immutable event for a removed user, holding both the old and the takeover user's id and
 * username, and who triggered it.
 */
package com.quabevel.pro.user.api.events;

import com.quabevel.pro.event.api.Event;

import lombok.Value;

/** A user was removed; newUserId names the user that takes over the data, if any. */
@Value
public class UserDeletedEvent implements Event {
  String userId;
  String newUserId;
  String username;
  String newUsername;
  String triggeredById;
}
