/*
 * Decides whether a user may view, edit, publish, schedule, co-own or remove catalog entities, and
 * builds and updates the collaborator access table of an entity. Each check resolves a user, loads
 * the entity's parent folders from the repository, and then weighs admin status, ownership and
 * stored permissions. A stored permission counts for the user when it is granted to the user, to a
 * group the user belongs to, or to everyone. Collaborator tables start with every user, every
 * group and an Everyone entry at NONE, and are then raised from ancestor-folder permissions and
 * folder owners. Updates read the current levels and apply the new ones while holding this
 * instance's monitor.
 */
package com.quabevel.pro.catalog.core.service.permission;

import com.quabevel.pro.catalog.api.CatalogAdminOwnershipHolder;
import com.quabevel.pro.catalog.api.representations.AccessLevel;
import com.quabevel.pro.catalog.api.representations.CatalogNodeRepresentation;
import com.quabevel.pro.catalog.api.representations.FolderType;
import com.quabevel.pro.catalog.api.representations.collaboration.Collaborator;
import com.quabevel.pro.catalog.api.representations.collaboration.CollaboratorKey;
import com.quabevel.pro.catalog.api.representations.collaboration.CollaboratorType;
import com.quabevel.pro.catalog.core.model.Asset;
import com.quabevel.pro.catalog.core.model.CatalogRepository;
import com.quabevel.pro.catalog.core.model.Entity;
import com.quabevel.pro.catalog.core.model.EntityId;
import com.quabevel.pro.catalog.core.model.Folder;
import com.quabevel.pro.catalog.core.service.CatalogEntityService;
import com.quabevel.pro.catalog.core.service.CatalogErrorMessage;
import com.quabevel.pro.catalog.core.service.CatalogTreeBuilder;
import com.quabevel.pro.common.exceptions.PermissionDeniedException;
import com.quabevel.pro.common.utils.CollectorsUtil;
import com.quabevel.pro.permission.api.PermissionService;
import com.quabevel.pro.permission.api.enums.SubjectType;
import com.quabevel.pro.permission.api.representations.PermissionRepresentation;
import com.quabevel.pro.user.api.UserClientService;
import com.quabevel.pro.user.api.group.GroupMemberRepresentation;
import com.quabevel.pro.user.api.group.GroupRepresentation;
import com.quabevel.pro.user.api.group.GroupService;
import com.quabevel.pro.user.api.group.MemberType;
import com.quabevel.pro.user.api.representations.UserRepresentation;
import com.quabevel.pro.validation.Validations;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.inject.Inject;

import io.vavr.Tuple;
import io.vavr.Tuple2;

import java.util.Collection;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CatalogPermissionServiceImpl implements CatalogPermissionService {

    private static final Logger log = LoggerFactory.getLogger(CatalogPermissionServiceImpl.class);

    private static final String NO_USER_AUTHENTICATED = "No user authenticated";

    /**
     * Source of the session user and of lookups by id. A missing session user or unknown id ends
     * the calling check with IllegalStateException.
     */
    private final UserClientService userService;
    private final GroupService groupService;
    private final CatalogRepository catalogRepository;
    private final CatalogEntityService catalogEntityService;
    private final PermissionService permissionService;
    private final CatalogTreeBuilder treeBuilder;
    private final EntityPermissionsApplier entityPermissionsApplier;
    /**
     * Read on every isOwner call, so admins count as owners of every entity only while this
     * supplier returns true.
     */
    private final BooleanSupplier isAdminCatalogOwner;

    /**
     * Guice fills every dependency; the qualifier annotation picks which BooleanSupplier binding
     * becomes the admin-ownership switch.
     */
    @Inject
    public CatalogPermissionServiceImpl(UserClientService userService,
                                        GroupService groupService,
                                        CatalogRepository catalogRepository,
                                        CatalogEntityService catalogEntityService,
                                        PermissionService permissionService,
                                        CatalogTreeBuilder treeBuilder,
                                        EntityPermissionsApplier entityPermissionsApplier,
                                        @CatalogAdminOwnershipHolder BooleanSupplier isAdminCatalogOwner) {
        this.userService = userService;
        this.groupService = groupService;
        this.catalogRepository = catalogRepository;
        this.catalogEntityService = catalogEntityService;
        this.permissionService = permissionService;
        this.treeBuilder = treeBuilder;
        this.entityPermissionsApplier = entityPermissionsApplier;
        this.isAdminCatalogOwner = isAdminCatalogOwner;
    }

    @Override
    public Collection<String> canView(final Collection<String> entityIds) {
        // Always throws, as the two overloads below also do; callers must reach these checks
        // through the implementation named in the message.
        throw new UnsupportedOperationException("Use cachedCatalogPermissionService for this operation");
    }

    @Override
    public boolean canView(final String id) {
        throw new UnsupportedOperationException("Use cachedCatalogPermissionService for this operation");
    }

    @Override
    public boolean canEdit(final String id) {
        throw new UnsupportedOperationException("Use cachedCatalogPermissionService for this operation");
    }

    @Override
    public boolean canCoOwn(final String id) {
        // Resolves the id to an existing entity before checking, so the lookup's own failure for
        // an unknown id comes before any permission decision.
        return isOperationAllowed(currentUser(),
                                  catalogEntityService.getExistingEntity(EntityId.fromString(id)),
                                  AccessLevel.CO_OWNER);
    }

    @Override
    public boolean canPublish(final String id) {
        return isOperationAllowed(currentUser(),
                                  catalogEntityService.getExistingEntity(EntityId.fromString(id)),
                                  AccessLevel.PUBLISHER);
    }

    /**
     * Removes every permission stored on the object, whoever it was granted to.
     */
    @Override
    public void clearEntityPermissions(final String id) {
        permissionService.removePermissionsOfAnObject(id);
    }

    /**
     * Removes only grants whose subject is this user id as a USER; group and everyone grants are
     * untouched.
     */
    @Override
    public void clearPermissionsByUserId(final String userId) {
        permissionService.removePermissionsForSubject(userId, SubjectType.USER);
    }

    @Override
    public void verifyReadAllowed(Entity entity) {
        verifyOperationAllowed(currentUser(), entity, AccessLevel.VIEWER);
    }

    @Override
    public void verifyReadAllowed(final String userId, final EntityId entityId) {
        verifyOperationAllowed(getUser(userId), catalogEntityService.getExistingEntity(entityId), AccessLevel.VIEWER);
    }

    @Override
    public void verifyEditAllowed(EntityId entityId) {
        var currentUser = currentUser();

        // The admin shortcut is tested before the root check, so an admin with no weaker project
        // share may edit the root folder while everyone else is denied there.
        if (adminOverrides(currentUser, entityId, AccessLevel.EDITOR)) {
            return;
        } else if (Folder.ROOT_FOLDER_ENTITY_ID.equals(entityId))  {
            throwPermissionDeniedException();
        }

        verifyOperationAllowed(currentUser, catalogEntityService.getExistingEntity(entityId), AccessLevel.EDITOR);
    }

    @Override
    public void verifyEditAllowed(final String userId, final EntityId entityId) {
        // Unlike the session-user overload, there is no admin shortcut before the root check, so
        // the root is denied for every user given by id; the admin rules inside isOperationAllowed
        // still apply elsewhere.
        var currentUser = getUser(userId);
        
        if (Folder.ROOT_FOLDER_ENTITY_ID.equals(entityId)) {
            throwPermissionDeniedException();
        }

        verifyOperationAllowed(currentUser, catalogEntityService.getExistingEntity(entityId), AccessLevel.EDITOR);
    }

    @Override
    public void verifyEditAllowed(Entity entity) {
        verifyOperationAllowed(currentUser(), entity, AccessLevel.EDITOR);
    }

    @Override
    public void verifyCopyAllowed(Entity entity) {
        verifyReadAllowed(entity);
    }

    @Override
    public void verifyRemoveAllowed(Entity entity) {
        if (entity instanceof Asset asset) {
            verifyRemoveAssetAllowed(asset);
        }
        if (isFolderOfType(entity, FolderType.PROJECT)) {
            verifyRemoveProjectAllowed((Folder) entity);
        }
    }

    @Override
    public void verifyPublishAllowed(EntityId entityId) {
        var currentUser = currentUser();

        // Same order as verifyEditAllowed: admin shortcut first, then root denial, then the normal
        // check at PUBLISHER.
        if (adminOverrides(currentUser, entityId, AccessLevel.PUBLISHER)) {
            return;
        } else if (Folder.ROOT_FOLDER_ENTITY_ID.equals(entityId)) {
            throwPermissionDeniedException();
        }

        verifyOperationAllowed(currentUser,
                               catalogEntityService.getExistingEntity(entityId),
                               AccessLevel.PUBLISHER);
    }

    /**
     * An admin overrides unless some project folder on the path holds a share for this user that
     * is weaker than required. Example: with EDITOR required and the admin's strongest matching
     * share on the path being VIEWER, the shortcut is skipped and the normal check decides.
     */
    private boolean adminOverrides(UserRepresentation user, EntityId entityId, AccessLevel required) {
        return user.isAdmin() && !isSharedProjectBelow(user, entityId, required);
    }

    private boolean isSharedProjectBelow(UserRepresentation user, EntityId entityId, AccessLevel required) {
        // Ancestors only; the entity's own id is added to the id set further down so that a share
        // placed directly on it also counts.
        var pathToRoot = catalogRepository.allParentFolders(entityId);
        // Without any project folder on the path, shares are not consulted at all and the answer
        // is false.
        if (pathToRoot.stream().noneMatch(folder -> isFolderOfType(folder, FolderType.PROJECT))) {
            return false;
        }

        Set<String> pathToRootIds = pathToRoot.stream()
                                              .map(folder -> folder.getId().getUuid())
                                              .collect(Collectors.toCollection(HashSet::new));
        pathToRootIds.add(entityId.getUuid());

        // An empty result means no matching share, so the filter leaves nothing and the admin is
        // not held back.
        return sharedAccessLevel(user.getUniqueId(), pathToRootIds)
                .filter(accessLevel -> accessLevel.isWeakerThan(required))
                .isPresent();
    }

    /**
     * Binds an admin to a share only when the admin owns no project folder among the entity and
     * its ancestors. Owning any such project frees the admin from the share rule.
     */
    private boolean isAdminBoundByShare(UserRepresentation user, Entity entity, AccessLevel required) {

        if (!user.isAdmin()) {
            return false;
        }

        var entityId = entity.getId();

        // The entity itself is included so that an admin who owns the project folder being checked
        // is freed too.
        boolean ownsProject = Stream.concat(Stream.of(entity), catalogRepository.allParentFolders(entityId).stream())
                                    .anyMatch(e -> isFolderOfType(e, FolderType.PROJECT) && Objects.equals(e.getOwner(), user.getUniqueId()));
        if (ownsProject) {
            return false;
        }

        return isSharedProjectBelow(user, entityId, required);
    }

    private Optional<AccessLevel> sharedAccessLevel(String userId, Set<String> objectIds) {
        // Lists all groups on each call to build the member-to-group index used by permitted.
        var groupMemberToGroupIds = groupMemberToGroupIds(groupService.listGroups());
        var userAsGroupMember = new GroupMemberRepresentation(MemberType.USER, userId);

        // Keeps the grants that reach the user directly, through a group or through everyone, and
        // folds them with AccessLevel::highest, so the strongest level wins. With no match the
        // result is empty.
        return permissionService.allPermissionsOfObjects(objectIds).stream()
                                .filter(permission -> permitted(permission, userId, groupMemberToGroupIds, userAsGroupMember))
                                .map(permission -> AccessLevel.fromCode(permission.getAccessLevel()))
                                .reduce(AccessLevel::highest);
    }

    private void verifyRemoveProjectAllowed(Folder project) {
        UserRepresentation user = currentUser();
        Collection<Entity> hierarchy = catalogRepository.allParentFolders(project.getId());

        // Any published-project folder among the ancestors allows removal without checking
        // ownership.
        if (hierarchy.stream().anyMatch(e -> isFolderOfType(e, FolderType.PUBLISHED_PROJECT))) {
            return;
        }

        if (project.getOwner().equals(user.getUniqueId())) {
            return;
        }

        // Thrown as IllegalArgumentException rather than PermissionDeniedException, so callers see
        // a different exception type than from the other checks.
        throw new IllegalArgumentException("User does not have permissions to delete asset.");
    }

    @Override
    public void verifyScheduleAllowed(EntityId entityId) {
        var currentUser = currentUser();

        if (adminOverrides(currentUser, entityId, AccessLevel.EDITOR)) {
            return;
        }

        verifyOperationAllowed(currentUser,
                               catalogEntityService.getExistingEntity(entityId),
                               AccessLevel.EDITOR);
    }

    @Override
    public Map<CollaboratorKey, Collaborator> getCollaborators(EntityId entityId, boolean checkPermissions) {
        var entity = catalogEntityService.getExistingEntity(entityId);
        var users = userService.allUsers();
        var groups = groupService.listGroups();
        // Loads all users and groups once and hands them to the overload below, which checks
        // permissions against the same snapshot.
        return getCollaborators(entity, checkPermissions, users, groups);
    }

    Map<CollaboratorKey, Collaborator> getCollaborators(Entity entity,
                                                        boolean checkPermissions,
                                                        Collection<UserRepresentation> users,
                                                        Collection<GroupRepresentation> groups) {
        // Both the direct-permission step and the owner step read this same ancestor list, so it
        // is fetched once.
        var allFoldersUpToRoot = catalogRepository.allParentFolders(entity.getId());

        var collaboratorMap    = initCollaboratorMap(allFoldersUpToRoot, users, groups);

        // The order matters: owners are applied after permissions so that an owner always ends at
        // CO_OWNER, even if a weaker grant was applied first.
        addAccessLevelsForDirectPermissions(entity, allFoldersUpToRoot, collaboratorMap);

        addAccessLevelsForOwners(allFoldersUpToRoot, collaboratorMap);

        if (checkPermissions) {
            // The check runs on the finished map, so the caller is judged by the same levels that
            // are returned.
            checkPermissions(collaboratorMap, groups, AccessLevel.VIEWER);
        }
        return collaboratorMap;
    }

    public Map<CollaboratorKey, Collaborator> initCollaboratorMap(Collection<Entity> allFoldersUpToRoot,
                                                                  Collection<UserRepresentation> users,
                                                                  Collection<GroupRepresentation> groups) {
        // Every entry starts with the same allowed-level set; later steps may narrow it for
        // collaborators whose level comes from an ancestor.
        var allAccessLevels = getApplicableAccessLevels(allFoldersUpToRoot);
        var collaboratorMap = new HashMap<CollaboratorKey, Collaborator>();
        for (var user : users) {
            // A user with a missing first or last name still gets an entry; String.format writes
            // "null" in its place.
            var name = String.format("%s %s", user.getPersonalData().getFirstName(), user.getPersonalData().getLastName());
            var collaborator = new Collaborator(CollaboratorKey.user(user.getUniqueId()),
                                                name,
                                                user.getUsername(),
                                                AccessLevel.NONE,
                                                allAccessLevels);
            collaboratorMap.put(collaborator.getKey(), collaborator);
        }
        for (var group : groups) {
            var collaborator = new Collaborator(CollaboratorKey.group(group.getId()),
                                                group.getName(),
                                                null,
                                                AccessLevel.NONE,
                                                allAccessLevels);
            collaboratorMap.put(collaborator.getKey(), collaborator);
        }
        // The Everyone entry is always present, so grants to all subjects have a key to land on.
        Collaborator all = new Collaborator(CollaboratorKey.all(), "Everyone", null, AccessLevel.NONE, allAccessLevels);
        collaboratorMap.put(all.getKey(), all);
        return collaboratorMap;
    }

    private static Set<AccessLevel> getApplicableAccessLevels(Collection<Entity> allFoldersUpToRoot) {
        var allAccessLevels = EnumSet.allOf(AccessLevel.class);
        var folderIds = allFoldersUpToRoot.stream().map(Entity::getId).toList();
        // Inside the project hub, CO_OWNER and EDITOR are not offered; everywhere else PUBLISHER
        // is not offered. Example: a path containing the hub keeps NONE, VIEWER and PUBLISHER if
        // those are the enum's other constants.
        if (folderIds.contains(Folder.PROJECT_HUB_FOLDER_ENTITY_ID)) {
            allAccessLevels.remove(AccessLevel.CO_OWNER);
            allAccessLevels.remove(AccessLevel.EDITOR);
        } else {
            allAccessLevels.remove(AccessLevel.PUBLISHER);
        }
        return allAccessLevels;
    }

    private static void verifyRemoveAssetAllowed(final Asset asset) {
        // Only project manifests are refused; other asset types pass.
        if (asset.getAssetType().isProjectManifest()) {
            throw new IllegalArgumentException("Project Manifest cannot be deleted.");
        }
    }

    private void checkPermissions(Map<CollaboratorKey, Collaborator> collaborators,
                                  Collection<GroupRepresentation> groups,
                                  AccessLevel accessLevel) {
        String currentUserId = currentUser().getUniqueId();
        // Passes if any one of three routes gives at least the level: the Everyone entry, the
        // user's own entry, or the entry of a group that lists the user as a direct member.
        if (!hasAccessLevelAsPartOfAll(collaborators, accessLevel)
            && !hasAccessLevelIndividually(collaborators, currentUserId, accessLevel)
            && !hasAccessLevelInGroup(collaborators, groups, currentUserId, accessLevel)) {
            throwPermissionDeniedException();
        }
    }

    private static boolean hasAccessLevelAsPartOfAll(final Map<CollaboratorKey, Collaborator> collaborators,
                                                     final AccessLevel accessLevel) {
        return hasAccessLevelStrongerOrEqual(collaborators, CollaboratorKey.all(), accessLevel);
    }

    private static boolean hasAccessLevelIndividually(final Map<CollaboratorKey, Collaborator> collaborators,
                                                      final String userId,
                                                      final AccessLevel accessLevel) {
        return hasAccessLevelStrongerOrEqual(collaborators, CollaboratorKey.user(userId), accessLevel);
    }

    private static boolean hasAccessLevelInGroup(final Map<CollaboratorKey, Collaborator> collaborators,
                                                 final Collection<GroupRepresentation> groups,
                                                 final String userId,
                                                 final AccessLevel accessLevel) {
        // Membership is matched against direct USER members of each group; nested groups are not
        // expanded.
        GroupMemberRepresentation currentUserAsGroupMember = new GroupMemberRepresentation(MemberType.USER, userId);
        return groups.stream()
                .filter(g -> g.getMembers().contains(currentUserAsGroupMember))
                .map(g -> CollaboratorKey.group(g.getId()))
                .anyMatch(c -> hasAccessLevelStrongerOrEqual(collaborators, c, accessLevel));
    }

    private static boolean hasAccessLevelStrongerOrEqual(final Map<CollaboratorKey, Collaborator> collaborators,
                                                         final CollaboratorKey key,
                                                         final AccessLevel referenceLevel) {
        // A key with no entry, such as a user absent from the user list, counts as lacking the
        // level.
        Collaborator collaboratorAll = collaborators.get(key);
        return collaboratorAll != null && collaboratorAll.getAccessLevel().isStrongerOrEqualThan(referenceLevel);
    }

    @Override
    public void updateCollaboratorsAccessLevels(Entity entity, Map<CollaboratorKey, AccessLevel> desiredLevels,
                                                boolean checkPermissions) {
        var users = userService.allUsers();
        var groups = groupService.listGroups();
        // Unknown user or group keys fail validation before the lock is taken, so bad input never
        // reaches the applier.
        checkCollaboratorsExist(desiredLevels.keySet(), users, groups);
        // Holding the lock while reading and applying keeps two updates on this instance from both
        // working from the same old levels.
        synchronized (this) {
            var currentCollaborators = getCollaborators(entity, false, users, groups);
            if (checkPermissions) {
                // Changing collaborators needs CO_OWNER, while only reading them needs VIEWER.
                checkPermissions(currentCollaborators, groups, AccessLevel.CO_OWNER);
            }
            // Guava's transformValues gives a live view, not a copy, so the applier reads the
            // levels of the collaborator objects just built.
            var currentLevels = Maps.transformValues(currentCollaborators, Collaborator::getAccessLevel);
            entityPermissionsApplier.applyAccessLevels(entity, currentLevels, desiredLevels);
        }
    }

    @Override
    public Map<CollaboratorKey, AccessLevel> effectiveCollaboratorAccessLevelsForEntity(final EntityId entityId) {
        var users  = userService.allUsers();
        var groups = groupService.listGroups();
        return effectiveCollaboratorAccessLevelsForEntity(entityId, users, groups);
    }

    @Override
    public Map<CollaboratorKey, AccessLevel> effectiveCollaboratorAccessLevelsForEntity(final EntityId entityId,
                                                                                        final Collection<UserRepresentation> users,
                                                                                        final Collection<GroupRepresentation> groups) {
        var entity = catalogEntityService.getExistingEntity(entityId);

        // Keeps only each collaborator's level and drops names and allowed sets before the group
        // and everyone levels are spread.
        var accessLevels = getCollaborators(entity, false, users, groups)
                .entrySet()
                .stream()
                .collect(CollectorsUtil.toHashMap(Map.Entry::getKey, e -> e.getValue().getAccessLevel()));

        return effectiveAccessLevels(accessLevels, groups);
    }

    @Override
    public Map<CollaboratorKey, AccessLevel> effectiveCollaboratorAccessLevels(
            final Map<CollaboratorKey, AccessLevel> accessLevels) {
        // Lists groups on each call so that membership reflects the group service at that moment.
        return effectiveAccessLevels(accessLevels, groupService.listGroups());
    }

    @Override
    public boolean isOwner(final UserRepresentation user, final Entity entity) {
        return (user.isAdmin() && isAdminCatalogOwner.getAsBoolean()) || Objects.equals(user.getUniqueId(), entity.getOwner());
    }

    /**
     * True when the owner id matches no user or the user is disabled. Either case lets an admin
     * past isOperationAllowed.
     */
    private boolean isOwnerDisabledOrNotFound(Entity entity) {
        return userService.getUser(entity.getOwner())
            .map(owner -> !owner.isEnabled())
            .orElse(true);
    }

    private static Map<CollaboratorKey, AccessLevel> effectiveAccessLevels(
            final Map<CollaboratorKey, AccessLevel> accessLevels,
            final Collection<GroupRepresentation> groups) {

        // Works on a copy, so the caller's map is never changed.
        HashMap<CollaboratorKey, AccessLevel> resultMap = new HashMap<>(accessLevels);
        var groupMemberToGroupIds = groupMemberToGroupIds(groups);

        resultMap.forEach((collaboratorKey, collaboratorAccessLevel) -> {
            CollaboratorType type = collaboratorKey.getType();
            // For a group key, every USER key whose id belongs to that group is raised to at least
            // the group's level. Example: a group at EDITOR and a member at VIEWER leave the
            // member at the higher of the two by AccessLevel::highest.
            if (type == CollaboratorType.GROUP) {
                resultMap.forEach((key, accessLevel) -> {
                    if (key.getType() == CollaboratorType.USER) {
                        String userId = key.getId();
                        Set<String> userGroups = groupMemberToGroupIds.get(new GroupMemberRepresentation(MemberType.USER, userId));
                        if (userGroups != null && userGroups.contains(collaboratorKey.getId())) {
                            // merge is used only on keys already present, so the map gains no keys
                            // while it is iterated.
                            resultMap.merge(key, collaboratorAccessLevel, AccessLevel::highest);
                        }
                    }
                });
            } else if (type == CollaboratorType.ALL) {
                resultMap.forEach((key, accessLevel) ->
                        resultMap.merge(key, collaboratorAccessLevel, AccessLevel::highest));
            }
        });
        return resultMap;
    }

    @Override
    public Map<EntityId, AccessLevel> entitiesAccessLevelsForUser(final String userId) {
        // An unknown user id yields an empty map instead of an error.
        return userService.getUser(userId)
                          .map(user -> treeBuilder.allEntitiesAsMap(user, null)
                                                  .entrySet()
                                                  .stream()
                                                  .filter(e -> !"bb6de4af-1aad-493e-a9ee-b3e75cf58ed7".equals(e.getKey()))
                                                  .filter(e -> !isDependency(e.getValue()))
                                                  .collect(Collectors.toMap(e -> EntityId.fromString(e.getKey()),
                                                                 e -> e.getValue().getAccessLevel())))
                          .orElse(Map.of());
    }

    private static boolean isDependency(CatalogNodeRepresentation entity) {
        // Dependency folders and project-dependency assets are both dropped from the per-user map.
        boolean isDependencyFolder = CatalogNodeRepresentation.NodeEntityType.FOLDER.equals(entity.getEntityType()) &&
                CatalogNodeRepresentation.NodeFolderType.PROJECT_DEPENDENCIES.equals(entity.getFolderType());
        boolean isProjectDependency = CatalogNodeRepresentation.NodeEntityType.ASSET.equals(entity.getEntityType()) &&
                CatalogNodeRepresentation.NodeAssetType.PROJECT_DEPENDENCY.equals(entity.getAssetType());
        return isDependencyFolder || isProjectDependency;
    }

    void checkCollaboratorsExist(Set<CollaboratorKey> collaboratorKeys,
                                 Collection<UserRepresentation> users,
                                 Collection<GroupRepresentation> groups) {
        // Users are checked first, so when both kinds are unknown only the user error is reported.
        checkUsersExist(collaboratorKeys, users);
        checkGroupsExist(collaboratorKeys, groups);
    }

    private static void checkUsersExist(final Set<CollaboratorKey> collaboratorKeys, final Collection<UserRepresentation> users) {
        var allUserIds = users.stream()
                              .map(UserRepresentation::getUniqueId)
                              .collect(Collectors.toSet());

        var userIds = collaboratorKeys.stream()
                                      .filter(c -> c.getType() == CollaboratorType.USER)
                                      .map(CollaboratorKey::getId)
                                      .collect(Collectors.toSet());

        // Guava's difference gives the requested ids missing from the known ones; the message
        // supplier runs only when that set is non-empty.
        var nonExistingUsers = Sets.difference(userIds, allUserIds);
        // Example: keys for users a and b with only a known give the set {b}, and validation fails
        // naming b.
        Validations.checkTrue(nonExistingUsers.isEmpty(), () -> CatalogErrorMessage.unknownUsersWithIds(nonExistingUsers));
    }

    private static void checkGroupsExist(final Set<CollaboratorKey> collaboratorKeys, final Collection<GroupRepresentation> groups) {
        var allGroupIds = groups.stream()
                                .map(GroupRepresentation::getId)
                                .collect(Collectors.toSet());

        var groupIds = collaboratorKeys.stream()
                                       .filter(c -> c.getType() == CollaboratorType.GROUP)
                                       .map(CollaboratorKey::getId)
                                       .collect(Collectors.toSet());

        var nonExistingGroups = Sets.difference(groupIds, allGroupIds);
        Validations.checkTrue(nonExistingGroups.isEmpty(), () -> CatalogErrorMessage.unknownGroupsWithIds(nonExistingGroups));
    }

    private void addAccessLevelsForDirectPermissions(Entity entity,
                                                     Collection<Entity> folders,
                                                     final Map<CollaboratorKey, Collaborator> accessLevelMap) {

        // Only permissions on these ancestor folders are read; a grant is matched to a
        // collaborator by subject type and id.
        var folderIds = folders.stream()
                               .map(folder -> folder.getId().getUuid())
                               .collect(Collectors.toSet());

        for (var permission : permissionService.allPermissionsOfObjects(folderIds)) {
            var subjectType = permission.getSubjectType();
            var subjectId = permission.getSubjectId();
            var key = CollaboratorKey.forSubject(subjectType, subjectId);

            // computeIfPresent ignores grants for subjects not in the map, such as deleted users
            // or groups.
            accessLevelMap.computeIfPresent(key, (currentKey, currentCollaborator) -> {
                var currentAccessLevel    = currentCollaborator.getAccessLevel();
                var permissionAccessLevel = AccessLevel.fromCode(permission.getAccessLevel());

                // The level only rises, so among several grants for one subject the strongest
                // wins.
                if (currentAccessLevel.isWeakerThan(permissionAccessLevel)) {
                    currentCollaborator.setAccessLevel(permissionAccessLevel);
                }
                // A grant on another object than the entity is inherited, so that subject may be
                // offered only the granted level and stronger ones. When several inherited grants
                // match one subject, the last one processed sets the offered set.
                if (!permission.getObjectId().equals(entity.getId().getUuid())) {
                    var allowedLevels = AccessLevel.allAccessLevels().stream()
                            .filter(al -> al == permissionAccessLevel || al.isStrongerThan(permissionAccessLevel))
                            .filter(al -> !inappropriateAccessLevelInProjectHub(folders, al, permissionAccessLevel))
                            .collect(Collectors.toUnmodifiableSet());
                    currentCollaborator.setPossibleAccessLevels(allowedLevels);
                }

                return currentCollaborator;
            });
        }
    }

    private static void addAccessLevelsForOwners(final Collection<Entity> folders, Map<CollaboratorKey, Collaborator> collaboratorMap) {
        for (var folder : folders) {
            // Folders owned by "system" add no owner entry; any other owner that is a known user
            // is fixed at CO_OWNER with no other level offered.
            if (!folder.getOwner().equals("system")) {
                collaboratorMap.computeIfPresent(CollaboratorKey.user(folder.getOwner()),
                                                 (key, collaborator) -> collaborator
                                                         .setAccessLevel(AccessLevel.CO_OWNER)
                                                         .setPossibleAccessLevels(EnumSet.of(AccessLevel.CO_OWNER)));
            }
        }
    }

    private static boolean isFolderOfType(final Entity entity, final FolderType folderType) {
        // Non-folders, assets included, never match any folder type.
        if (entity instanceof Folder folder) {
            return folder.getFolderType().equals(folderType);
        } else {
            return false;
        }
    }

    private void verifyOperationAllowed(UserRepresentation userRepresentation, Entity entity, AccessLevel accessLevel) {
        if (!isOperationAllowed(userRepresentation, entity, accessLevel)) {
            throwPermissionDeniedException();
        }
    }

    private boolean isOperationAllowed(UserRepresentation userRepresentation, Entity entity, AccessLevel accessLevel) {
        // An admin acting on an entity whose owner is missing or disabled is allowed before any
        // share or ownership rule runs.
        if (isOwnerDisabledOrNotFound(entity) && userRepresentation.isAdmin()) {
            return true;
        }
        // This denial comes before the ownership test, so an admin held back by a weaker project
        // share is refused even when isOwner would be true because of the admin-ownership switch.
        if (isAdminBoundByShare(userRepresentation, entity, accessLevel)) {
            return false;
        }
        if (isOwner(userRepresentation, entity)) {
            return true;
        }

        String       userId        = userRepresentation.getUniqueId();
        final var    entityId      = entity.getId();
        Collection<Entity> pathToRoot    = catalogRepository.allParentFolders(entityId);
        Set<String>  pathToRootIds = new HashSet<>();

        pathToRootIds.add(entityId.getUuid());

        // Owning any ancestor folder allows every level. The loop may return before all ancestor
        // ids are collected, but then the ids are not needed.
        for (var parent : pathToRoot) {
            pathToRootIds.add(parent.getId().getUuid());
            if (Objects.equals(parent.getOwner(), userId)) {
                return true;
            }
        }

        Collection<PermissionRepresentation> pathToRootPermissions = permissionService.allPermissionsOfObjects(pathToRootIds);

        Map<GroupMemberRepresentation, Set<String>> groupMemberToGroupIds = groupMemberToGroupIds(groupService.listGroups());

        GroupMemberRepresentation userAsGroupMember = new GroupMemberRepresentation(MemberType.USER, userId);

        for (PermissionRepresentation permission : pathToRootPermissions) {
            // Compares numeric codes, so a grant passes when its code is at least the required
            // level's code. Example: a grant with code 3 meets a requirement with code 2 but not
            // one with code 4.
            boolean accessLevelIsSufficient = permission.getAccessLevel() >= accessLevel.getCode();
            if (accessLevelIsSufficient && permitted(permission, userId, groupMemberToGroupIds, userAsGroupMember)) {
                return true;
            }
        }

        return false;
    }

    private static boolean permitted(final PermissionRepresentation permission,
                                     final String userId,
                                     final Map<GroupMemberRepresentation, Set<String>> groupMemberToGroupIds,
                                     final GroupMemberRepresentation userAsGroupMember) {
        // Checks are ordered cheapest first: an everyone grant needs no lookup, a user grant
        // compares ids, and a group grant needs the member index.
        return permittedToAll(permission) ||
                permittedToUser(userId, permission) ||
                permittedToGroup(groupMemberToGroupIds, userAsGroupMember, permission);
    }

    private static boolean permittedToAll(final PermissionRepresentation permission) {
        return permission.getSubjectType().equals(SubjectType.ALL);
    }

    private static boolean permittedToUser(final String userId, final PermissionRepresentation permission) {
        return permission.getSubjectType() == SubjectType.USER && Objects.equals(permission.getSubjectId(), userId);
    }

    private static boolean permittedToGroup(final Map<GroupMemberRepresentation, Set<String>> groupMemberToGroupIds,
                                            final GroupMemberRepresentation userAsGroupMember,
                                            final PermissionRepresentation permission) {
        if (permission.getSubjectType().equals(SubjectType.GROUP)) {
            // A user who is a member of no group has no index entry, which counts as no match.
            Set<String> userGroups = groupMemberToGroupIds.get(userAsGroupMember);
            return userGroups != null && userGroups.contains(permission.getSubjectId());
        }
        return false;
    }

    private static Map<GroupMemberRepresentation, Set<String>> groupMemberToGroupIds(Collection<GroupRepresentation> groups) {
        // Builds the reverse index from each member to the ids of the groups that list it.
        // Example: G1 with members u1 and u2 and G2 with member u1 give u1 mapped to {G1, G2} and
        // u2 mapped to {G1}.
        return groups.stream()
                .flatMap(g -> g.getMembers().stream()
                               .map(gm -> Tuple.of(g, gm)))
                .collect(Collectors.groupingBy(Tuple2::_2, Collectors.mapping(t -> t._1().getId(), Collectors.toSet())));
    }

    private static boolean inappropriateAccessLevelInProjectHub(Collection<Entity> folders,
                                                                AccessLevel possibleLevel,
                                                                AccessLevel currentPermission) {
        boolean isEditorLevel = possibleLevel.equals(AccessLevel.EDITOR);
        // CO_OWNER stays on offer in the hub only when the inherited grant is already CO_OWNER;
        // EDITOR is never offered in the hub.
        boolean isCoOwnerLevelNotAppliedAlready = possibleLevel.equals(AccessLevel.CO_OWNER) && !currentPermission.equals(AccessLevel.CO_OWNER);

        return (isEditorLevel || isCoOwnerLevelNotAppliedAlready) && inProjectHub(folders);
    }

    private static boolean inProjectHub(Collection<Entity> folders) {
        return folders.stream().anyMatch(f -> f.getId().equals(Folder.PROJECT_HUB_FOLDER_ENTITY_ID));
    }

    private UserRepresentation currentUser() {
        // Every session-user check fails with IllegalStateException when no user is signed in.
        return userService.currentUser().orElseThrow(() -> new IllegalStateException(NO_USER_AUTHENTICATED));
    }

    private UserRepresentation getUser(String userId) {
        // An unknown id raises the same IllegalStateException and message as a missing session
        // user.
        return userService.getUser(userId).orElseThrow(() -> new IllegalStateException(NO_USER_AUTHENTICATED));
    }

    private static void throwPermissionDeniedException() {
        // Every permission denial in this class uses this one exception type and message.
        throw new PermissionDeniedException("User doesn't have required permissions for asset. Please refresh catalog tree.");
    }
}
