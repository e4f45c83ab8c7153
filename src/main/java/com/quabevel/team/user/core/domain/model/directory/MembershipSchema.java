/*
 * Describes how group membership is read from LDAP: a membership type plus the attribute listing a
 * group's members and the attribute listing a member's groups.
 */
package com.quabevel.team.user.core.domain.model.directory;

import com.quabevel.team.user.api.MembershipType;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.FieldDefaults;

@Data
@AllArgsConstructor
@NoArgsConstructor(access = AccessLevel.PUBLIC)
@FieldDefaults(level = AccessLevel.PRIVATE)
public class MembershipSchema {

    /**
     * Nothing here checks that it agrees with the attributes that are set.
     */
    MembershipType type;

    /**
     * LDAP attribute that specifies group members
     */
    String groupMembersAttribute;

    /**
     * LDAP attribute that specifies groups
     */
    String memberOfGroupsAttribute;

}
