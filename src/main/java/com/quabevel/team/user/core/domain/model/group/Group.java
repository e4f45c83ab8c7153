/*
 * A mutable group; members starts as an empty HashSet, so a group built with the no-arg
 * constructor never has null members until a setter replaces the set.
 */
package com.quabevel.team.user.core.domain.model.group;

import java.util.HashSet;
import java.util.Set;

import lombok.Data;
import lombok.NoArgsConstructor;

/** A group of users; external groups come from the user directory. */
@Data
@NoArgsConstructor
public class Group {
    private String id;
    private String name;
    private String description;
    private boolean external;
    private Set<GroupMember> members = new HashSet<>();
}
