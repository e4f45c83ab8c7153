/*
 * Static search helpers shared by the strategies. For users or groups, they build a filter that
 * requires the configured name attribute, optionally ANDed with a configured filter. They then
 * check for abort and run one search below the schema's base DN and scope. Results are capped at
 * SEARCH_LIMIT entries, and when that cap is hit the partial result is returned instead of an
 * error.
 */
package com.quabevel.team.user.infrastructure.ldap.sync.strategy;

import com.quabevel.pro.common.utils.CommonStringUtils;
import com.quabevel.team.user.core.application.directory.sync.SyncAbortChecker;
import com.quabevel.team.user.core.domain.model.directory.GroupSchema;
import com.quabevel.team.user.core.domain.model.directory.UserSchema;
import com.quabevel.team.user.infrastructure.ldap.LdapUtils;
import com.unboundid.ldap.sdk.DereferencePolicy;
import com.unboundid.ldap.sdk.Filter;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.LDAPInterface;
import com.unboundid.ldap.sdk.LDAPSearchException;
import com.unboundid.ldap.sdk.ResultCode;
import com.unboundid.ldap.sdk.SearchResultEntry;
import com.unboundid.ldap.sdk.SearchScope;

import java.util.List;

import javax.annotation.Nonnull;

import lombok.extern.slf4j.Slf4j;

@Slf4j
final class UserDirectorySearcher {
  /**
   * This is passed as the search size limit, so a single search returns at most this many entries.
   */
  private static final int SEARCH_LIMIT = 5000;

  private UserDirectorySearcher() {
  }

  @Nonnull
  static List<SearchResultEntry> searchUsers(
          UserSchema userSchema,
          LDAPInterface connection,
          SyncAbortChecker abortChecker) throws LDAPException {
    // The filter is built before the abort check. A configured filter with invalid syntax throws
    // an LDAPException from Filter.create.
    Filter userFilter = buildFilter(userSchema.getUsernameAttribute(), userSchema.getUserFilter());

    abortChecker.checkAborted();
    return executeSearch(connection, userSchema.getBaseDN(), LdapUtils.toScope(userSchema.getSearchScope()), userFilter);

  }

  @Nonnull
  static List<SearchResultEntry> searchGroups(
          GroupSchema groupSchema,
          LDAPInterface connection,
          SyncAbortChecker abortChecker) throws LDAPException {
    Filter groupFilter = buildFilter(groupSchema.getNameAttribute(), groupSchema.getGroupFilter());

    abortChecker.checkAborted();
    return executeSearch(connection, groupSchema.getBaseDN(), LdapUtils.toScope(groupSchema.getSearchScope()), groupFilter);

  }

  // Requires the name attribute to be present, combined with the configured filter if any
  @Nonnull
  private static Filter buildFilter(String nameAttributeValue, String filterValue) throws LDAPException {
    // For example, with name attribute uid and filter (objectClass=person), the result is
    // (&(uid=*)(objectClass=person)). A blank filter leaves just (uid=*).
    Filter filter = Filter.createPresenceFilter(nameAttributeValue);
    if (!CommonStringUtils.isBlank(filterValue)) {
      filter = Filter.createANDFilter(filter,
              Filter.create(filterValue));
    }
    return filter;
  }

  private static List<SearchResultEntry> executeSearch(final LDAPInterface connection,
                                                       final String baseDN,
                                                       final SearchScope scope,
                                                       final Filter userFilter) throws LDAPSearchException {
    try {
      // Aliases are never dereferenced, the time limit of 0 sets no client-side limit, and
      // typesOnly false makes entries carry attribute values.
      return connection.search(
              baseDN,
              scope,
              DereferencePolicy.NEVER,
              SEARCH_LIMIT,
              0,
              false,
              userFilter)
              .getSearchEntries();
    } catch (LDAPSearchException e) {
      // Entries beyond the cap are simply absent from the returned list. The save phase then
      // treats users or groups among them as no longer present in the directory.
      if (e.getResultCode() == ResultCode.SIZE_LIMIT_EXCEEDED) {
        log.error("Search request: limit exceeded. Continue with returned entries.", e);
        return e.getSearchEntries();
      }

      // Any other search failure is rethrown and fails the calling strategy's Try.
      throw e;
    }
  }

}
