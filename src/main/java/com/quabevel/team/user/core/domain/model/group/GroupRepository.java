/*
 * Storage contract for groups: lookup by id or name, listing, saving and deleting, plus queries
 * linking users to their groups.
 */
package com.quabevel.team.user.core.domain.model.group;

import java.util.Collection;
import java.util.Optional;

public interface GroupRepository {
    Optional<Group> getGroupById(String groupId);

    Optional<Group> getGroupByName(String groupName);

    /**
     * Get all groups.
     *
     * @return the collection of group information
     */
    Collection<Group> getGroups();

    void saveGroup(Group teamGroup);

    void deleteGroup(String groupId);

    Collection<String> getUserGroupIds(String userId);

    Collection<String> getUserGroupNames(String userId);

    /**
     * Accepts several group ids in one call and returns the ids of the users in those groups.
     */
    Collection<String> getGroupUserIds(Collection<String> groupIds);
}
