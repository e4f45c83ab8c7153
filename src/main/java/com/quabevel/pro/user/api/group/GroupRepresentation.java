/*
 * Mutable view of a stored group with its id, members and external flag; Lombok supplies accessors
 * and value equality.
 */
package com.quabevel.pro.user.api.group;

import java.util.Set;

import lombok.Data;
import lombok.NoArgsConstructor;

/** External groups come from a user directory and change only through its sync. */
@Data
@NoArgsConstructor
public class GroupRepresentation {
  private String id;
  private String name;
  private String description;
  private Set<GroupMemberRepresentation> members;
  private boolean external;
}
