/*
 * One member of a group as a type plus an id; @Data makes equals and hashCode compare both fields.
 */
package com.quabevel.pro.user.api.group;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/** Value equality: callers look members up in sets and maps. */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class GroupMemberRepresentation {
  private MemberType memberType;
  private String memberId;
}
