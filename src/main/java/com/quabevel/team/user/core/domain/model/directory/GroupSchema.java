/*
 * Describes how groups are searched in the LDAP directory: starting DN, filter, scope, and which
 * attributes give a group's name and description.
 */
package com.quabevel.team.user.core.domain.model.directory;

import com.quabevel.team.user.api.SearchScope;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.FieldDefaults;

@Data
@AllArgsConstructor
@NoArgsConstructor(access = AccessLevel.PUBLIC)
@FieldDefaults(level = AccessLevel.PRIVATE)
public class GroupSchema {

    String baseDN;
    /**
     * LDAP filter for searching groups
     */
    String groupFilter;

    String nameAttribute;
    String descriptionAttribute;
    /**
     * Null after the no-args constructor, like every field here.
     */
    SearchScope searchScope;

}
