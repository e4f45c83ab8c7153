/*
 * Describes which attribute links users and groups, with two AssertTrue checks that require the
 * attribute matching the chosen type. The other attribute may stay empty.
 */
package com.quabevel.team.user.api;

import com.quabevel.pro.validation.field.StringEnumeration;
import com.google.common.base.Strings;

import jakarta.validation.constraints.AssertTrue;

import java.beans.ConstructorProperties;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Schema which describes how group membership stored in external system.
 * possible options:
 * <ul>
 *     <li>group --> user[] (GROUP_LISTS_USERS)</li>
 *     <li>user --> group[] (USER_LISTS_GROUPS)</li>
 * </ul>
 *
 */
@Data
@AllArgsConstructor(onConstructor_ = @ConstructorProperties({"type", "groupMembersAttribute", "memberOfGroupsAttribute"}))
@NoArgsConstructor
public class MembershipSchemaRepresentation {
    // Must name a MembershipType constant; both checks call valueOf on it, which throws
    // NullPointerException for null and IllegalArgumentException for an unknown name.
    @StringEnumeration(enumClass = MembershipType.class)
    private String type;
    private String groupMembersAttribute;
    private String memberOfGroupsAttribute;

    // Passes when the type is anything else or the attribute is non-empty. For example, type
    // USER_LISTS_GROUPS with an empty groupMembersAttribute passes here, because the type differs.
    @AssertTrue(message = "The 'groupMembersAttribute' must be specified if type is equal to GROUP_LISTS_USERS")
    public boolean checkGroupMembership() {
        return MembershipType.valueOf(type) != MembershipType.GROUP_LISTS_USERS || !Strings.isNullOrEmpty(groupMembersAttribute);
    }

    // Mirrors the check above, so USER_LISTS_GROUPS with a null or empty memberOfGroupsAttribute
    // fails.
    @AssertTrue(message = "The 'memberOfGroupsAttribute' must be specified if type is equal to USER_LISTS_GROUPS")
    public boolean checkUserMembership() {
        return MembershipType.valueOf(type) != MembershipType.USER_LISTS_GROUPS || !Strings.isNullOrEmpty(memberOfGroupsAttribute);
    }
}
