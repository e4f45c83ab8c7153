/*
 * Contract for the user group store: lookups returning Optional or collections, creation and
 * full-replace updates from request objects, deletion by id, and membership queries in both
 * directions, user to groups and groups to users.
 */
package com.quabevel.pro.user.api.group;

import com.quabevel.pro.user.api.representations.PagedCollection;

import java.util.Collection;
import java.util.Optional;

public interface GroupService {

  Optional<GroupRepresentation> getGroup(String id);

  Collection<GroupRepresentation> listGroups();

  PagedCollection<GroupRepresentation> getPaginatedGroups(int page, int pageSize);

  GroupRepresentation createGroup(CreateGroup createGroup);

  GroupRepresentation updateGroup(UpdateGroup updateGroup);

  void deleteGroup(String id);

  /** Ids of the groups the user is a member of. */
  Collection<String> getUserGroupIds(String userId);

  /**
   * Names, not ids, of the user's groups.
   */
  Collection<String> getUserGroupNames(String userId);

  /** Ids of the users that are members of any of the groups. */
  Collection<String> getGroupUserIds(Collection<String> groupIds);
}
