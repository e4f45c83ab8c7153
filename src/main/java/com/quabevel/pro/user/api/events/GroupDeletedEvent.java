/*
 * Event carrying a deleted group's id and the members of one MemberType as a set, with no acting
 * user, unlike GroupCreatedEvent.
 */
package com.quabevel.pro.user.api.events;

import com.quabevel.pro.event.api.Event;
import com.quabevel.pro.user.api.group.MemberType;

import java.util.Set;

import lombok.Value;

/** A group was deleted; one event per member type. */
@Value
public class GroupDeletedEvent implements Event {
  String groupId;
  Set<String> memberIds;
  MemberType memberType;
}
