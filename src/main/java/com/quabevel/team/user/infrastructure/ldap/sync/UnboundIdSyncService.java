/*
 * Runs an LDAP directory sync in two phases. extractDataFromUserDirectory opens a connection,
 * picks an extraction strategy from the directory settings and returns the users and groups it
 * read. saveExtractedData then writes users before groups, because each group request is built
 * from the username-to-SyncUser map that the user phase returns. Each created, updated, disabled
 * or deleted entity, and each per-entity failure, is recorded on the shared report builder, which
 * is built only at the end. The abort checker is consulted before each phase and before each
 * entity.
 */
package com.quabevel.team.user.infrastructure.ldap.sync;

import com.quabevel.pro.fs.api.FileService;
import com.quabevel.pro.tx.Transactional;
import com.quabevel.pro.user.api.group.GroupRepresentation;
import com.quabevel.pro.user.api.representations.UserRepresentation;
import com.quabevel.team.user.api.GroupFromDirectory;
import com.quabevel.team.user.api.MembershipType;
import com.quabevel.team.user.api.UserFromDirectory;
import com.quabevel.team.user.api.sync.SyncGroup;
import com.quabevel.team.user.api.sync.SyncGroupError;
import com.quabevel.team.user.api.sync.SyncReport;
import com.quabevel.team.user.api.sync.SyncUser;
import com.quabevel.team.user.api.sync.SyncUserError;
import com.quabevel.team.user.core.application.SavingEntityResult;
import com.quabevel.team.user.core.application.TeamUserApplicationService;
import com.quabevel.team.user.core.application.TeamUserManagementClientService;
import com.quabevel.team.user.core.application.directory.sync.ExtractDataFromDirectoryResult;
import com.quabevel.team.user.core.application.directory.sync.SyncAbortChecker;
import com.quabevel.team.user.core.application.directory.sync.SyncUtil;
import com.quabevel.team.user.core.application.directory.sync.UserDirectorySyncService;
import com.quabevel.team.user.core.application.directory.sync.job.SyncUserDirectoryException;
import com.quabevel.team.user.core.application.group.GroupServiceImpl;
import com.quabevel.team.user.core.application.group.SyncGroupRequest;
import com.quabevel.team.user.core.domain.model.directory.UserDirectory;
import com.quabevel.team.user.infrastructure.ldap.LdapConnectionFactory;
import com.quabevel.team.user.infrastructure.ldap.sync.strategy.ExtractDataFromDirectoryStrategy;
import com.quabevel.team.user.infrastructure.ldap.sync.strategy.GroupListUsersStrategy;
import com.quabevel.team.user.infrastructure.ldap.sync.strategy.OnlyUsersStrategy;
import com.quabevel.team.user.infrastructure.ldap.sync.strategy.UserListGroupsStrategy;

import io.vavr.control.Try;

import jakarta.inject.Inject;

import java.util.Collection;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class UnboundIdSyncService implements UserDirectorySyncService {
  /**
   * groupService and userManagementClientService do the writes; userService lists users and
   * disables them; fileService is used only to build the LDAP connection factory.
   */
  private final GroupServiceImpl groupService;
  private final TeamUserApplicationService userService;
  private final FileService fileService;
  private final TeamUserManagementClientService userManagementClientService;

  @Inject
  public UnboundIdSyncService(GroupServiceImpl groupService,
                              TeamUserApplicationService userService,
                              FileService fileService,
                              TeamUserManagementClientService userManagementClientService) {
    this.groupService = groupService;
    this.userService = userService;
    this.fileService = fileService;
    this.userManagementClientService = userManagementClientService;
  }

  @Nonnull
  @Override
  public Try<ExtractDataFromDirectoryResult> extractDataFromUserDirectory(UserDirectory userDirectory,
                                                                          SyncReport.SyncReportBuilder report,
                                                                          SyncAbortChecker abortChecker) {

    // withResources closes the connection once the strategy finishes, on success or failure. The
    // strategy's own Try is unwrapped with get(), so an extraction failure becomes a failure of
    // this Try and reaches onFailure.
    return Try.withResources(() -> LdapConnectionFactory.createForUserDirectory(userDirectory, fileService)
                    .getLDAPConnection())
            .of(connection -> resolveStrategy(userDirectory)
                    .orElseThrow(SyncUserDirectoryException::syncStrategyUndetermined)
                    .extract(userDirectory, connection, abortChecker).get())
            .onFailure(t -> {
              // The same message is logged with the cause and added to the report as a sync-level
              // error.
              var msg = String.format("Failed to sync '%s' LDAP Configuration", userDirectory.getName());
              log.error(msg, t);
              report.syncError(msg);
            });
  }

  // Falls back to syncing users only when group mapping is off or the membership type is not handled
  @Nonnull
  Optional<ExtractDataFromDirectoryStrategy> resolveStrategy(UserDirectory userDirectory) {
    var settings = userDirectory.getSettings();
    if (settings.isGroupMappingEnabled()) {
      // With group mapping enabled, a missing membership schema throws here. Inside extraction
      // that fails the whole extract Try and is reported as a sync error.
      MembershipType type = Objects.requireNonNull(settings.getMembershipSchema())
              .getType();
      if (type == MembershipType.GROUP_LISTS_USERS) {
        return Optional.of(GroupListUsersStrategy.create(settings));
      }
      if (type == MembershipType.USER_LISTS_GROUPS) {
        return Optional.of(UserListGroupsStrategy.create(settings));
      }
    }
    return Optional.of(OnlyUsersStrategy.create());
  }

  @Nonnull
  @Override
  public Try<SyncReport> saveExtractedData(ExtractDataFromDirectoryResult extractedData,
                                           SyncReport.SyncReportBuilder report,
                                           SyncAbortChecker abortChecker) {
    // The user phase must come first, since its map feeds the group requests. An exception thrown
    // outside the per-entity handlers makes this a failed Try instead of a report.
    return Try.of(() -> {
      abortChecker.checkAborted();
      Map<String, SyncUser> userByUsername = saveSyncedUsers(extractedData, report, abortChecker);

      abortChecker.checkAborted();
      saveSyncedGroups(extractedData, userByUsername, report, abortChecker);

      return report.build();
    });
  }

  @Nonnull
  Map<String, SyncUser> saveSyncedUsers(ExtractDataFromDirectoryResult extractedData,
                                        SyncReport.SyncReportBuilder report,
                                        SyncAbortChecker abortChecker) {
    // A user whose save fails yields an empty stream, so it is left out of the map and logged as
    // an error by saveSyncUser. For example, 3 extracted users with 1 failure give a map of 2.
    // Collectors.toMap throws on two saved users with the same username.
    Map<String, SyncUser> userByUsername = extractedData.getUsers()
            .stream()
            .flatMap(u -> saveSyncUser(u, report, abortChecker).toJavaStream())
            .collect(Collectors.toMap(SyncUser::getUsername, Function.identity()));

    // This set is taken from every extracted user, including any whose save failed, so a failed
    // save does not also get that user disabled.
    Set<String> userNamesInDirectory = extractedData.getUsers()
            .stream()
            .map(UserFromDirectory::getUsername)
            .collect(Collectors.toSet());

    // External users that are no longer present in the directory get disabled
    userService.allUsers()
            .stream()
            .filter(u -> u.isExternal() && u.isEnabled() && !userNamesInDirectory.contains(u.getUsername()))
            .forEach(u -> this.disableUser(u, report, abortChecker));

    return userByUsername;
  }

  void saveSyncedGroups(ExtractDataFromDirectoryResult extractedData,
                        Map<String, SyncUser> userByUsername,
                        SyncReport.SyncReportBuilder report,
                        SyncAbortChecker abortChecker) {
    Collection<GroupFromDirectory> groups = extractedData.getGroups();
    // Groups are saved one at a time. A failure in one group is caught in saveSyncGroup and does
    // not stop the rest.
    groups.stream()
            .map(g -> SyncGroupRequest.create(g, userByUsername))
            .forEach(syncGroupRequest -> saveSyncGroup(syncGroupRequest, report, abortChecker));

    // This is built from all extracted groups. When a strategy returns no groups, the set is empty
    // and every external group is passed to deleteOrDisableGroup.
    Set<String> groupNamesInDirectory = groups
            .stream()
            .map(GroupFromDirectory::getName)
            .collect(Collectors.toSet());

    // External groups that are no longer present in the directory get deleted
    groupService.listGroups().stream()
            .filter(GroupRepresentation::isExternal)
            .filter(g -> !groupNamesInDirectory.contains(g.getName()))
            .forEach(g -> this.deleteOrDisableGroup(g, report, abortChecker));
  }

  @Transactional
  Try<SyncUser> saveSyncUser(UserFromDirectory user,
                             SyncReport.SyncReportBuilder report,
                             SyncAbortChecker abortChecker) {

    // A failure, including one from the abort check, becomes a user error. It is built from the
    // directory user, since no saved model exists.
    return Try.of(() -> {
              abortChecker.checkAborted();
              return userManagementClientService.createOrUpdateExternalUser(user)
                      .apply((u, savingResult) -> {
                        SyncUser syncUser = SyncUtil.createFromModel(u);
                        // Any other saving result adds no report entry, but the user is still
                        // returned and enters the username map.
                        if (savingResult == SavingEntityResult.CREATED) {
                          report.createdUser(syncUser);
                        } else if (savingResult == SavingEntityResult.UPDATED) {
                          report.updatedUser(syncUser);
                        }

                        return syncUser;
                      });
            }
    )
            .onFailure(t -> report.userError(new SyncUserError(SyncUtil.createFromDirectoryUser(user), t.getMessage())));
  }

  private void disableUser(UserRepresentation user,
                           SyncReport.SyncReportBuilder report,
                           SyncAbortChecker abortChecker) {
    // Errors are caught per user and recorded, so one failure does not stop the remaining users
    // from being disabled.
    try {
      abortChecker.checkAborted();
      userService.setUserEnablement(user.getUniqueId(), false);
      report.disabledUser(SyncUtil.createFromRepresentation(user));
    } catch (Exception e) {
      report.userError(new SyncUserError(SyncUtil.createFromRepresentation(user), e.getMessage()));
    }
  }

  private void saveSyncGroup(SyncGroupRequest groupRequest,
                             SyncReport.SyncReportBuilder report,
                             SyncAbortChecker abortChecker) {
    try {
      abortChecker.checkAborted();
      // The returned SyncGroup is discarded. This call is made only for its report entries.
      groupService.createOrUpdateExternalGroup(groupRequest)
              .apply((g, savingResult) -> {
                SyncGroup syncGroup = SyncUtil.createFromRepresentation(g);
                if (savingResult == SavingEntityResult.CREATED) {
                  report.createdGroup(syncGroup);
                } else if (savingResult == SavingEntityResult.UPDATED) {
                  report.updatedGroup(syncGroup);
                }

                return syncGroup;
              });
    } catch (Exception e) {
      // The error is built from the request, since a failed save yields no saved group.
      report.groupError(new SyncGroupError(SyncUtil.createFromRequest(groupRequest), e.getMessage()));
    }
  }

  private void deleteOrDisableGroup(GroupRepresentation group,
                                    SyncReport.SyncReportBuilder report,
                                    SyncAbortChecker abortChecker) {
    try {
      abortChecker.checkAborted();
      // Only deletion is attempted here. On success the group is recorded as deleted, and any
      // exception becomes a group error.
      groupService.deleteExternalGroup(group.getId());
      report.deletedGroup(SyncUtil.createFromRepresentation(group));
    } catch (Exception e) {
      report.groupError(new SyncGroupError(SyncUtil.createFromRepresentation(group), e.getMessage()));
    }
  }
}
