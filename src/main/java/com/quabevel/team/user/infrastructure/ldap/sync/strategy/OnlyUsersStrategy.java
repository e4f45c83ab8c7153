/*
 * Extracts only users, with a single user search. Each entry is mapped to a directory user and an
 * empty group list is returned. It is chosen when group mapping is off or the membership type is
 * not handled.
 */
package com.quabevel.team.user.infrastructure.ldap.sync.strategy;

import com.quabevel.team.user.api.UserFromDirectory;
import com.quabevel.team.user.core.application.directory.sync.ExtractDataFromDirectoryResult;
import com.quabevel.team.user.core.application.directory.sync.SyncAbortChecker;
import com.quabevel.team.user.core.domain.model.directory.UserDirectory;
import com.quabevel.team.user.core.domain.model.directory.UserSchema;
import com.unboundid.ldap.sdk.LDAPConnection;
import com.unboundid.ldap.sdk.SearchResultEntry;

import io.vavr.control.Try;

import java.util.List;
import java.util.stream.Collectors;

public class OnlyUsersStrategy implements ExtractDataFromDirectoryStrategy {

  @Override
  public Try<ExtractDataFromDirectoryResult> extract(UserDirectory userDirectory,
                                                     LDAPConnection ldapConnection,
                                                     SyncAbortChecker abortChecker) {

    return Try.of(() -> {
      // The schema is read from the directory passed at extraction time, so the strategy holds no
      // state.
      UserSchema userSchema = userDirectory.getSettings()
              .getUserSchema();

      List<SearchResultEntry> userEntries = UserDirectorySearcher.searchUsers(userSchema, ldapConnection, abortChecker);

      List<UserFromDirectory> usersFromDirectory = userEntries.stream()
              .map(userEntry -> toUserFromDirectory(userSchema, userEntry))
              .collect(Collectors.toList());

      // The empty group list means the save phase finds no groups in the directory, so it passes
      // every existing external group to deletion.
      return new ExtractDataFromDirectoryResult(usersFromDirectory, List.of());
    });

  }

  /**
   * The constructor is private, so instances come only from create.
   */
  private OnlyUsersStrategy() {
  }

  public static OnlyUsersStrategy create() {
    return new OnlyUsersStrategy();
  }
}
