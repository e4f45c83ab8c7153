/*
 * Reads users and groups from an LDAP directory in which each user entry lists the groups it
 * belongs to, and builds the user and group lists for a directory sync. Groups are searched first
 * and indexed by DN, each starting with an empty username set. Each user entry is then converted,
 * and its member-of values are looked up in that index to add the username to every matching
 * group. The group index is the only state shared by the two passes, so groups must be loaded
 * before users. Any exception from the searches or the abort checks is captured in the returned
 * Try instead of being thrown.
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
import com.unboundid.ldap.sdk.LDAPConnection;
import com.unboundid.ldap.sdk.SearchResultEntry;

import io.vavr.control.Try;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;

/**
 * Instances are built only through create, which takes the three schemas from the directory
 * settings.
 */
@AllArgsConstructor(access = AccessLevel.PRIVATE)
@SuppressWarnings("PMD.AvoidDuplicateLiterals")
public class UserListGroupsStrategy implements ExtractDataFromDirectoryStrategy {

    @Nonnull
    private final UserSchema userSchema;

    @Nonnull
    private final GroupSchema groupSchema;

    @Nonnull
    private final MembershipSchema membershipSchema;

    public static UserListGroupsStrategy create(final UserDirectorySettings userDirectorySettings) {
        return new UserListGroupsStrategy(
                userDirectorySettings.getUserSchema(),
                userDirectorySettings.getGroupSchema(),
                userDirectorySettings.getMembershipSchema());
    }

    @Override
    public Try<ExtractDataFromDirectoryResult> extract(
            final UserDirectory userDirectory,
            final LDAPConnection connection,
            final SyncAbortChecker abortChecker) {
        return Try.of(() -> {
            abortChecker.checkAborted();

            // Keys are the entry DNs as returned by getDN. Each group gets its own mutable
            // HashSet, which the user pass below fills with usernames.
            final Map<String, GroupFromDirectory> dnToGroupFromDirectory =
                    UserDirectorySearcher.searchGroups(groupSchema, connection, abortChecker)
                            .stream()
                            .collect(CollectorsUtil.toHashMap(
                                    SearchResultEntry::getDN,
                                    groupEntry -> toGroupFromDirectory(
                                            groupSchema, groupEntry, new HashSet<>()
                                    )));

            // A second abort check between the two searches lets a long group search stop the sync
            // before the user search starts.
            abortChecker.checkAborted();

            final List<UserFromDirectory> usersFromDirectory =
                    UserDirectorySearcher.searchUsers(userSchema, connection, abortChecker)
                            .stream()
                            .map(userEntry -> getUserFromDirectory(userEntry, dnToGroupFromDirectory))
                            .collect(Collectors.toList());

            // collect is terminal and has already run every user mapping, so the group values
            // passed here already hold their usernames.
            return new ExtractDataFromDirectoryResult(usersFromDirectory, dnToGroupFromDirectory.values());
        });
    }

    @Nonnull
    private UserFromDirectory getUserFromDirectory(
            final SearchResultEntry userEntry,
            final Map<String, GroupFromDirectory> dnToGroupFromDirectory) {
        final UserFromDirectory userFromDirectory = toUserFromDirectory(userSchema, userEntry);
        // Member-of values are matched by exact string equality against the DN keys. Values that
        // match no loaded group, such as a group outside the group search, give null and are
        // dropped by the filter.
        LdapUtils.getMappedValues(userEntry, membershipSchema.getMemberOfGroupsAttribute())
                .map(dnToGroupFromDirectory::get)
                .filter(Objects::nonNull)
                .forEach(group -> group.getUsernames().add(userFromDirectory.getUsername()));
        return userFromDirectory;
    }
}
