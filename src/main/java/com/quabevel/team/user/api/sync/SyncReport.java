/*
 * @Singular gives the builder a one-item adder and a whole-list adder for each list, such as
 * createdUser and createdUsers. Lists never set come out empty and unmodifiable, never null.
 */
package com.quabevel.team.user.api.sync;

import java.util.List;

import lombok.Builder;
import lombok.Singular;
import lombok.Value;

/** What one directory sync changed and what failed. */
@Value
@Builder
public class SyncReport {
    @Singular
    List<String> syncErrors;
    @Singular
    List<SyncUser> createdUsers;
    @Singular
    List<SyncUser> updatedUsers;
    @Singular
    List<SyncUser> disabledUsers;
    @Singular
    List<SyncUserError> userErrors;
    @Singular
    List<SyncGroup> createdGroups;
    @Singular
    List<SyncGroup> updatedGroups;
    @Singular
    List<SyncGroup> deletedGroups;
    @Singular
    List<SyncGroupError> groupErrors;
}
