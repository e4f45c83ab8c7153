/*
 * Event carrying a new group's id, its member ids and the id of the user who created it.
 */
package com.quabevel.pro.user.api.events;

import com.quabevel.pro.event.api.Event;

import java.util.List;

import lombok.Value;

/** A group was created with these members. */
@Value
public class GroupCreatedEvent implements Event {
  String groupId;
  List<String> memberIds;
  String triggeredById;
}
