/*
 * Mutable request for a new group; Lombok generates getters, setters and value equality.
 */
package com.quabevel.pro.user.api.group;

import java.util.Set;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class CreateGroup {
  private String name;
  private String description;
  private Set<GroupMemberRepresentation> members;
}
