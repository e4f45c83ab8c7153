/*
 * Defines the contract for reading users and groups over an open LDAP connection into one
 * extraction result. It also provides shared default mappers that turn search entries into
 * directory user and group values. Those mappers read attribute names from the configured schemas.
 */
package com.quabevel.team.user.infrastructure.ldap.sync.strategy;

import com.quabevel.team.user.api.GroupFromDirectory;
import com.quabevel.team.user.api.UserFromDirectory;
import com.quabevel.team.user.core.application.directory.sync.ExtractDataFromDirectoryResult;
import com.quabevel.team.user.core.application.directory.sync.SyncAbortChecker;
import com.quabevel.team.user.core.domain.model.directory.GroupSchema;
import com.quabevel.team.user.core.domain.model.directory.UserDirectory;
import com.quabevel.team.user.core.domain.model.directory.UserSchema;
import com.quabevel.team.user.infrastructure.ldap.LdapUtils;
import com.unboundid.ldap.sdk.LDAPConnection;
import com.unboundid.ldap.sdk.SearchResultEntry;

import io.vavr.control.Try;

import java.util.Set;

import javax.annotation.Nonnull;

public interface ExtractDataFromDirectoryStrategy {

  /**
   * Implementations report failures through the returned Try instead of throwing, and are expected
   * to consult the abort checker between searches.
   */
  Try<ExtractDataFromDirectoryResult> extract(
          UserDirectory userDirectory,
          LDAPConnection ldapConnection,
          SyncAbortChecker abortChecker);

  @Nonnull
  default UserFromDirectory toUserFromDirectory(UserSchema userSchema,
                                                SearchResultEntry userEntry) {


    // Each field is read from the entry using the attribute name the user schema configures for
    // it, in the order username, first name, last name, email.
    return new UserFromDirectory(
            LdapUtils.getMappedValue(userEntry, userSchema.getUsernameAttribute()),
            LdapUtils.getMappedValue(userEntry, userSchema.getFirstNameAttribute()),
            LdapUtils.getMappedValue(userEntry, userSchema.getLastNameAttribute()),
            LdapUtils.getMappedValue(userEntry, userSchema.getEmailAttribute()));

  }

  @Nonnull
  default GroupFromDirectory toGroupFromDirectory(GroupSchema groupSchema,
                                                  SearchResultEntry groupEntry,
                                                  Set<String> members) {
    // Members are passed through unchanged. The calling strategy must have already resolved them
    // to usernames, because the save phase matches groups to users by username.
    return new GroupFromDirectory(LdapUtils.getMappedValue(groupEntry, groupSchema.getNameAttribute()),
            LdapUtils.getMappedValue(groupEntry, groupSchema.getDescriptionAttribute()),
            members);
  }
}
