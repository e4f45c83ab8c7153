/*
 * Builds the request used to sync one directory group, turning member usernames into user members
 * by id.
 */
package com.quabevel.team.user.core.application.group;

import com.quabevel.pro.user.api.group.GroupMemberRepresentation;
import com.quabevel.pro.user.api.group.MemberType;
import com.quabevel.team.user.api.GroupFromDirectory;
import com.quabevel.team.user.api.sync.SyncUser;

import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.Value;

/** A directory group with its members resolved to the ids of the synced users; members that were not saved are left out. */
@Value
public class SyncGroupRequest {
    String name;
    String description;
    Set<GroupMemberRepresentation> members;

    /**
     * Each username is looked up in the map. Names with no synced user are dropped, and the Set
     * removes duplicates; for example, usernames {a, b, c} where only a and c were synced give two
     * members.
     */
    public static SyncGroupRequest create(GroupFromDirectory group, Map<String, SyncUser> userByUsername) {
        Set<GroupMemberRepresentation> members = group.getUsernames().stream()
                .map(userByUsername::get)
                .filter(Objects::nonNull)
                .map(user -> new GroupMemberRepresentation(MemberType.USER, user.getId()))
                .collect(Collectors.toSet());
        return new SyncGroupRequest(group.getName(), group.getDescription(), members);
    }
}
