/*
 * Implements GroupService with no storage at all: reads return empty results and every write
 * throws UnsupportedOperationException, so callers resolving memberships always see none. The
 * class keeps no state, which lets one instance be shared.
 */
package com.quabevel.pro.user.core.application;

import com.quabevel.pro.user.api.group.CreateGroup;
import com.quabevel.pro.user.api.group.GroupRepresentation;
import com.quabevel.pro.user.api.group.GroupService;
import com.quabevel.pro.user.api.group.UpdateGroup;
import com.quabevel.pro.user.api.representations.PagedCollection;

import java.util.Collection;
import java.util.List;
import java.util.Optional;

/**
 * The personal edition has one user and no groups: every lookup finds none, and groups cannot be
 * made.
 */
public class ProGroupService implements GroupService {

  /**
   * One message shared by all three writes.
   */
  private static final String NO_GROUPS = "The personal edition has no groups";

  @Override
  public Optional<GroupRepresentation> getGroup(String id) {
    return Optional.empty();
  }

  @Override
  public Collection<GroupRepresentation> listGroups() {
    return List.of();
  }

  @Override
  public PagedCollection<GroupRepresentation> getPaginatedGroups(int page, int pageSize) {
    // Echoes the requested page and size with no items and a zero total, e.g. page 3 of size 20
    // yields ([], 0, 3, 20).
    return new PagedCollection<>(List.of(), 0, page, pageSize);
  }

  @Override
  public GroupRepresentation createGroup(CreateGroup createGroup) {
    throw new UnsupportedOperationException(NO_GROUPS);
  }

  @Override
  public GroupRepresentation updateGroup(UpdateGroup updateGroup) {
    throw new UnsupportedOperationException(NO_GROUPS);
  }

  @Override
  public void deleteGroup(String id) {
    throw new UnsupportedOperationException(NO_GROUPS);
  }

  @Override
  public Collection<String> getUserGroupIds(String userId) {
    // With no groups there are no memberships, so each lookup, by user or by group ids, returns an
    // empty immutable list.
    return List.of();
  }

  @Override
  public Collection<String> getUserGroupNames(String userId) {
    return List.of();
  }

  @Override
  public Collection<String> getGroupUserIds(Collection<String> groupIds) {
    return List.of();
  }
}
