/*
 * Mutable request for changing a group; id picks the group and the other fields give its new
 * state.
 */
package com.quabevel.pro.user.api.group;

import java.util.Set;

import lombok.Data;
import lombok.NoArgsConstructor;

/** Replaces the group's name, description and members in full. */
@Data
@NoArgsConstructor
public class UpdateGroup {
  private String id;
  private String name;
  private String description;
  private Set<GroupMemberRepresentation> members;
}
