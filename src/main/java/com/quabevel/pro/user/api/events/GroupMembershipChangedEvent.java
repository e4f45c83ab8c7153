/*
 * Immutable event carrying one group's membership change for a single member type: the ids added,
 * the ids removed, and who triggered it.
 */
package com.quabevel.pro.user.api.events;

import com.quabevel.pro.event.api.Event;
import com.quabevel.pro.user.api.group.MemberType;

import java.util.Set;

import lombok.Value;

/** Members of one type were added to or removed from a group. */
@Value
public class GroupMembershipChangedEvent implements Event {
  String groupId;
  MemberType memberType;
  Set<String> addedMemberIds;
  Set<String> removedMemberIds;
  String triggeredById;
}
