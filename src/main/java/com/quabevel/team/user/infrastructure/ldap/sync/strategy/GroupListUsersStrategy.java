/*
 * Extracts users and groups from directories where each group entry lists its members. It searches
 * users first and indexes them by DN. It then searches groups and resolves each group's member
 * attribute values through that index into usernames. The three schemas are captured from the
 * settings when the strategy is created.
 */
package com.quabevel.team.user.infrastructure.ldap.sync.strategy;

import com.quabevel.pro.common.utils.CollectorsUtil;
import com.quabevel.team.user.api.GroupFromDirectory;
import com.quabevel.team.user.api.UserFromDirectory;
import com.quabevel.team.user.core.application.directory.sync.ExtractDataFromDirectoryResult;
import com.quabevel.team.user.core.application.directory.sync.SyncAbortChecker;
import com.quabevel.team.user.core.domain.model.directory.GroupSchema;
import com.quabevel.team.user.core.domain.model.directory.MembershipSchema;
import com.quabevel.team.user.core.domain.model.directory.UserDirectory;
import com.quabevel.team.user.core.domain.model.directory.UserDirectorySettings;
import com.quabevel.team.user.core.domain.model.directory.UserSchema;
import com.quabevel.team.user.infrastructure.ldap.LdapUtils;
import com.unboundid.ldap.sdk.Entry;
import com.unboundid.ldap.sdk.LDAPConnection;
import com.unboundid.ldap.sdk.SearchResultEntry;

import io.vavr.control.Try;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;

/**
 * The constructor is private, so instances come only from create.
 */
@AllArgsConstructor(access = AccessLevel.PRIVATE)
public class GroupListUsersStrategy implements ExtractDataFromDirectoryStrategy {
  @Nonnull
  private final UserSchema userSchema;
  @Nonnull
  private final GroupSchema groupSchema;
  @Nonnull
  private final MembershipSchema membershipSchema;

  public static GroupListUsersStrategy create(final UserDirectorySettings userDirectorySettings) {
    return new GroupListUsersStrategy(userDirectorySettings.getUserSchema(),
            userDirectorySettings.getGroupSchema(),
            userDirectorySettings.getMembershipSchema());
  }

  @Override
  public Try<ExtractDataFromDirectoryResult> extract(
          UserDirectory userDirectory,
          LDAPConnection ldapConnection,
          SyncAbortChecker abortChecker) {
    return Try.of(() -> {
      abortChecker.checkAborted();
      // Users are searched before groups because member resolution looks up this DN-keyed map.
      var dnToUserFromDirectory = UserDirectorySearcher.searchUsers(userSchema, ldapConnection, abortChecker)
              .stream()
              .collect(CollectorsUtil.toHashMap(Entry::getDN,
                      userEntry -> toUserFromDirectory(userSchema, userEntry)));

      abortChecker.checkAborted();
      List<GroupFromDirectory> groupsFromDirectory = UserDirectorySearcher.searchGroups(groupSchema, ldapConnection, abortChecker)
              .stream()
              .map(groupEntry -> getGroupFromDirectory(groupEntry, dnToUserFromDirectory))
              .collect(Collectors.toList());

      // Every user that was searched is returned, whether or not it belongs to any group.
      return new ExtractDataFromDirectoryResult(dnToUserFromDirectory.values(), groupsFromDirectory);
    });
  }

  // Members are listed by DN; only those that resolve to a synced user are kept
  @Nonnull
  private GroupFromDirectory getGroupFromDirectory(SearchResultEntry groupEntry,
                                                   Map<String, UserFromDirectory> dnToUserFromDirectory) {
    // A member value is kept only if it exactly equals (String equality) the DN of a searched
    // user. Other values, such as DNs outside the user search, are dropped, and the set removes
    // duplicates. For example, values [dnA, dnX] with only dnA mapped to alice give {alice}.
    Set<String> members = LdapUtils.getMappedValues(groupEntry, membershipSchema.getGroupMembersAttribute())
            .map(dnToUserFromDirectory::get)
            .filter(Objects::nonNull)
            .map(UserFromDirectory::getUsername)
            .collect(Collectors.toSet());
    return toGroupFromDirectory(groupSchema, groupEntry, members);
  }
}
