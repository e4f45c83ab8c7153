/*
 * Builds the catalog as a map from node id to node for the current user and hands that map to
 * pluggable workspace builders, which shape it into a tree for each workspace. Entities are loaded
 * and mapped to nodes, with a synthetic dependencies folder added beside each project manifest,
 * and then linked into parent/child lists. An admin whose admin-ownership flag is set sees every
 * node as co-owner. Any other user gets a pruned tree: access levels come from user and group
 * folder permissions plus ownership, flow down to descendants, and reach the top through
 * level-NONE placeholder ancestors. The surviving nodes are then flagged for system ownership,
 * allowed operations, action errors and project sharing.
 */
package com.quabevel.pro.catalog.core.service;

import static com.quabevel.pro.catalog.api.representations.AccessLevel.highest;
import static com.quabevel.pro.catalog.api.representations.CatalogNodeRepresentation.newRootFolderNode;
import static com.quabevel.pro.catalog.api.representations.CatalogNodeRepresentation.noChildrenCopy;
import static com.quabevel.pro.common.utils.CollectorsUtil.toHashMap;
import static java.util.function.Function.identity;

import com.quabevel.pro.catalog.api.CatalogAdminOwnershipHolder;
import com.quabevel.pro.catalog.api.CatalogTreeWorkspaceBuilder;
import com.quabevel.pro.catalog.api.model.CatalogTreeWorkspace;
import com.quabevel.pro.catalog.api.representations.AccessLevel;
import com.quabevel.pro.catalog.api.representations.CatalogNodeRepresentation;
import com.quabevel.pro.catalog.api.representations.CatalogNodeRepresentation.NodeAssetType;
import com.quabevel.pro.catalog.api.representations.CatalogNodeRepresentation.NodeEntityType;
import com.quabevel.pro.catalog.api.representations.CatalogNodeRepresentation.NodeFolderType;
import com.quabevel.pro.catalog.api.representations.EntityType;
import com.quabevel.pro.catalog.core.model.CatalogQueryService;
import com.quabevel.pro.catalog.core.model.CatalogRepository;
import com.quabevel.pro.catalog.core.model.EntityId;
import com.quabevel.pro.catalog.core.model.EntityNode;
import com.quabevel.pro.catalog.core.model.ProjectAction;
import com.quabevel.pro.catalog.core.model.ProjectManifestService;
import com.quabevel.pro.catalog.core.service.mappers.EntityMapper;
import com.quabevel.pro.catalog.core.service.operation.CatalogSupportedOperationResolver;
import com.quabevel.pro.permission.api.PermissionService;
import com.quabevel.pro.permission.api.enums.SubjectType;
import com.quabevel.pro.user.api.UserClientService;
import com.quabevel.pro.user.api.group.GroupMemberRepresentation;
import com.quabevel.pro.user.api.group.GroupService;
import com.quabevel.pro.user.api.group.MemberType;
import com.quabevel.pro.user.api.representations.UserRepresentation;
import com.quabevel.script.api.project.ProjectManifest.DependenciesSection;
import com.google.common.collect.Maps;

import jakarta.inject.Inject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Nullable;

public class CatalogTreeBuilder {

    private final CatalogQueryService catalogQueryService;
    private final CatalogRepository catalogRepository;
    private final ProjectManifestService manifestService;
    private final EntityMapper entityMapper;

    private final UserClientService userService;
    private final GroupService groupService;
    private final PermissionService permissionService;
    private final CatalogSupportedOperationResolver supportedOperationResolver;
    /**
     * Read on every call of allEntitiesAsMap, so the admin shortcut follows the supplier's current
     * answer rather than a value fixed at construction.
     */
    private final BooleanSupplier isAdminCatalogOwner;
    /**
     * Searched in the set's iteration order; the first builder whose canHandle accepts a workspace
     * is the one used to build its tree.
     */
    private final Set<CatalogTreeWorkspaceBuilder> workspaceHandlers;

    @Inject
    public CatalogTreeBuilder(
            CatalogQueryService catalogQueryService,
            CatalogRepository catalogRepository,
            ProjectManifestService manifestService,
            EntityMapper entityMapper,
            UserClientService userService,
            GroupService groupService,
            PermissionService permissionService,
            CatalogSupportedOperationResolver supportedOperationResolver,
            Set<CatalogTreeWorkspaceBuilder> workspaceHandlers,
            @CatalogAdminOwnershipHolder BooleanSupplier isAdminCatalogOwner) {
        this.catalogQueryService = catalogQueryService;
        this.catalogRepository = catalogRepository;
        this.manifestService = manifestService;
        this.entityMapper = entityMapper;
        this.userService = userService;
        this.groupService = groupService;
        this.permissionService = permissionService;
        this.supportedOperationResolver = supportedOperationResolver;
        // Stored as an unmodifiable view, so this class cannot add or remove handlers through the
        // field.
        this.workspaceHandlers = Collections.unmodifiableSet(workspaceHandlers);
        this.isAdminCatalogOwner = isAdminCatalogOwner;
    }

    /**
     * @return true when some {@link CatalogTreeWorkspaceBuilder} knows how to build the tree for the given workspace.
     */
    public boolean canViewWorkspace(CatalogTreeWorkspace workspace) {
        return workspaceHandlers.stream().anyMatch(e -> e.canHandle(workspace));
    }

    public CatalogNodeRepresentation listWorkspaceTree(CatalogTreeWorkspace workspace) {
        // Throws NoSuchElementException when no handler accepts the workspace; callers can check
        // canViewWorkspace first.
        CatalogTreeWorkspaceBuilder workspaceTreeBuilder = workspaceTreeBuilderFor(workspace);
        // The builder receives the whole permission-filtered and flagged node map of the current
        // user and must return the root it builds from it.
        CatalogNodeRepresentation root = workspaceTreeBuilder.buildWorkspaceTree(allEntitiesAsMap());
        if (Objects.isNull(root)) {
            throw new IllegalStateException(Messages.getNodeAbsentMessage("root"));
        }
        return root;
    }

    public CatalogNodeRepresentation listWorkspaceTreeHiddenItemsIncluded(CatalogTreeWorkspace workspace) {
        CatalogTreeWorkspaceBuilder workspaceTreeBuilder = workspaceTreeBuilderFor(workspace);
        // Same flow as listWorkspaceTree; only the builder method that receives the map differs.
        CatalogNodeRepresentation root = workspaceTreeBuilder.buildWorkspaceTreeHiddenItemsIncluded(allEntitiesAsMap());
        if (Objects.isNull(root)) {
            throw new IllegalStateException(Messages.getNodeAbsentMessage("root"));
        }
        return root;
    }

    public CatalogNodeRepresentation getNode(String id) {
        // Only the subtree under id is loaded. If neither id nor anything below it is granted, id
        // is missing from the result and the check below throws. If only a descendant is granted,
        // id comes back as a level-NONE placeholder holding just the path down.
        Map<String, CatalogNodeRepresentation> entitiesMap = allEntitiesAsMap(currentUser(), id);
        CatalogNodeRepresentation root = entitiesMap.get(id);
        if (Objects.isNull(root)) {
            throw new IllegalStateException(Messages.getNodeAbsentMessage(id));
        }
        return root;
    }

    public Map<String, CatalogNodeRepresentation> allEntitiesAsMap() {
        return allEntitiesAsMap(currentUser(), null);
    }

    public Map<String, CatalogNodeRepresentation> allEntitiesAsMap(UserRepresentation currentUser, @Nullable String id) {
        // A null id loads every entity; otherwise only the top-down subtree of that id is loaded.
        Map<String, CatalogNodeRepresentation> nodesByEntityId = allEntitiesAsNodeMap(id);

        // Both checks must hold; an admin without the ownership flag takes the permission path
        // like any other user.
        if (currentUser.isAdmin() && isAdminCatalogOwner.getAsBoolean()) {
            populateTree(nodesByEntityId, AccessLevel.CO_OWNER);
        } else {
            // Links every node under its parent and clears its level, including the NONE set on
            // dependencies folders; real levels are assigned afterwards from grants.
            populateTree(nodesByEntityId, null);
            String currentUserId = currentUser.getUniqueId();
            // The pruned map replaces the full one. It holds only granted nodes, their descendants
            // and placeholder ancestors, so every later step sees just that set.
            nodesByEntityId = constructNewPermissionsBasedTree(nodesByEntityId, currentUserId);
            detachNotOwnScheduledEventsFolders(nodesByEntityId, currentUserId);
        }

        // These passes run over the final map only, so pruned nodes get no flags.
        markSystemFolders(nodesByEntityId);
        calculateAllowedOperations(nodesByEntityId, currentUser);
        markInvalidActions(nodesByEntityId);
        markSharedProjects(nodesByEntityId);
        return nodesByEntityId;
    }

    private void markSharedProjects(Map<String, CatalogNodeRepresentation> nodesByEntityId) {
        Set<String> projectIds = nodesByEntityId.values().stream()
                .filter(node -> node.getFolderType() == NodeFolderType.PROJECT)
                .map(CatalogNodeRepresentation::getId)
                .collect(Collectors.toSet());
        // All project folder ids are checked in one call; any returned id that is not in this map
        // is ignored.
        Set<String> sharedProjectInfo = permissionService.checkSharedObjects(projectIds);

        for (String objectId : sharedProjectInfo) {
            CatalogNodeRepresentation node = nodesByEntityId.get(objectId);
            if (node != null) {
                node.setSharedProject(true);
            }
        }
    }

    private static void markSystemFolders(Map<String, CatalogNodeRepresentation> nodes) {
        // Applies to every node, not only folders: the flag is true exactly when the owner string
        // is "system" and is set to false for every other node.
        nodes.values().forEach(node -> node.setSystemOwned("system".equals(node.getOwner())));
    }

    private void calculateAllowedOperations(
            Map<String, CatalogNodeRepresentation> nodesByEntityId, UserRepresentation user) {
        // Only the delete check depends on the user; the edit, export and copy checks look at the
        // node alone.
        nodesByEntityId.values().forEach(entity -> {
            entity.setEditable(supportedOperationResolver.isEditOperationAllowed(entity));
            entity.setDeletable(supportedOperationResolver.isDeleteOperationAllowed(entity, user));
            entity.setExportable(supportedOperationResolver.isExportOperationAllowed(entity));
            entity.setCopyable(supportedOperationResolver.isCopyOperationAllowed(entity));
        });
    }

    private void markInvalidActions(Map<String, CatalogNodeRepresentation> nodesByEntityId) {
        nodesByEntityId.values().stream()
                .filter(entity -> entity.getEntityType().equals(NodeEntityType.ASSET))
                .filter(entity -> entity.getAssetType().isProjectAction())
                .forEach(projectAction -> {
                    // Each project action is loaded again from the repository; a missing entity
                    // aborts the whole build with IllegalStateException.
                    ProjectAction actionEntity = (ProjectAction) catalogRepository
                            .getEntityById(EntityId.fromString(projectAction.getId()))
                            .orElseThrow(() -> new IllegalStateException("Action entity not found, should not happen"));
                    String error = actionEntity.getError();
                    projectAction.setErrorText(error);
                    // A null error gives active true with no error text; any error string marks
                    // the action inactive and shows that text.
                    projectAction.setActive(Objects.isNull(error));
                });
    }

    /**
     * Removes scheduled-events folders that belong to someone other than the given user, both from
     * their parent's children and from the map.
     */
    void detachNotOwnScheduledEventsFolders(Map<String, CatalogNodeRepresentation> nodesById, String currentUserId) {
        nodesById.values().stream()
                .filter(node -> node.getFolderType() == NodeFolderType.SCHEDULED_EVENTS)
                .toList()
                .forEach(scheduledEventsFolder -> {
                    if (!Objects.equals(scheduledEventsFolder.getOwner(), currentUserId)) {
                        CatalogNodeRepresentation parent = nodesById.get(scheduledEventsFolder.getParentFolderId());
                        // A folder whose parent is not in the map is left where it is.
                        if (parent != null) {
                            parent.getChildren().remove(scheduledEventsFolder);
                            nodesById.remove(scheduledEventsFolder.getId());
                            // Removes only the ids of the folder's direct children from the map;
                            // entries further down are not touched here.
                            scheduledEventsFolder.getChildren().forEach(child -> nodesById.remove(child.getId()));
                        }
                    }
                });
    }

    private Map<String, CatalogNodeRepresentation> constructNewPermissionsBasedTree(
            Map<String, CatalogNodeRepresentation> nodesById, String userId) {
        HashMap<String, AccessLevel> accessLevels = new HashMap<>();
        accessLevels.putAll(accessLevelMapByPermission(userId));
        // Permission levels are written first and ownership second, so on any node the user owns,
        // the CO_OWNER entry replaces a permission-based level.
        accessLevels.putAll(accessLevelMapByOwnership(nodesById, userId));

        HashMap<String, CatalogNodeRepresentation> visitedNodesById = new HashMap<>();

        // This live filtered view skips grants on objects that were not loaded, such as those
        // outside a getNode subtree. The full accessLevels map is still passed down for lookups on
        // each child.
        Map<String, AccessLevel> presentAccessLevels = Maps.filterKeys(accessLevels, nodesById::containsKey);
        for (Entry<String, AccessLevel> accessLevelEntry : presentAccessLevels.entrySet()) {
            String nodeId = accessLevelEntry.getKey();
            AccessLevel accessLevel = accessLevelEntry.getValue();

            // The first pass pushes each grant down through the original children lists and
            // records every node it reaches in visitedNodesById.
            setAccessLevelsToNodeAndChildrenRecursively(
                    nodesById.get(nodeId), accessLevel, accessLevels, visitedNodesById);
        }

        // The second pass starts only after all levels are set, so the upward walk can tell
        // granted ancestors from the NONE placeholders it creates.
        for (Entry<String, AccessLevel> accessLevelEntry : presentAccessLevels.entrySet()) {
            addSelfToParentRecursively(accessLevelEntry.getKey(), visitedNodesById, nodesById);
        }

        // Nodes that no grant reaches are absent from this map and therefore drop out of the tree
        // callers receive.
        return visitedNodesById;
    }

    private Map<String, AccessLevel> accessLevelMapByPermission(String userId) {
        // Only folder permissions are read here; grants on other object types do not count toward
        // these levels.
        Set<String> objectTypes = Set.of(EntityType.FOLDER.name());

        HashMap<String, AccessLevel> result = new HashMap<>(accessLevelMapByUserPermission(userId, objectTypes));
        // When an object is granted both to the user and to one of the user's groups, merge keeps
        // AccessLevel.highest of the two.
        accessLevelMapByGroupPermission(userId, objectTypes)
                .forEach((id, accessLevel) -> result.merge(id, accessLevel, AccessLevel::highest));

        return result;
    }

    private Map<String, AccessLevel> accessLevelMapByUserPermission(String userId, Set<String> objectTypes) {
        // transformValues gives a lazy view that converts codes on each read; copying it into the
        // HashMap in accessLevelMapByPermission fixes the values once.
        return Maps.transformValues(permissionService.allAccessLevelsOfObjectTypesBySubject(
                        userId, SubjectType.USER, objectTypes),
                AccessLevel::fromCode);
    }

    private Map<String, AccessLevel> accessLevelMapByGroupPermission(String userId, Set<String> objectTypes) {
        GroupMemberRepresentation currentUserAsGroupMember = new GroupMemberRepresentation(MemberType.USER, userId);
        // A group counts only when its member list contains this user as a USER member, compared
        // through GroupMemberRepresentation equality.
        return groupService.listGroups().stream()
                .filter(g -> g.getMembers().contains(currentUserAsGroupMember))
                .flatMap(g -> permissionService
                        .allAccessLevelsOfObjectTypesBySubject(g.getId(), SubjectType.GROUP, objectTypes)
                        .entrySet()
                        .stream())
                .collect(Collectors.toMap(
                        Entry::getKey, e -> AccessLevel.fromCode(e.getValue()), AccessLevel::highest, HashMap::new));
    }

    private static Map<String, AccessLevel> accessLevelMapByOwnership(
            Map<String, CatalogNodeRepresentation> nodesById, String userId) {
        // Every node the user owns, folder or asset, counts as a CO_OWNER grant.
        return nodesById.values().stream()
                .filter(node -> Objects.equals(node.getOwner(), userId))
                .collect(toHashMap(CatalogNodeRepresentation::getId, node -> AccessLevel.CO_OWNER));
    }

    /**
     * Walks up from a granted node. Missing ancestors become childless copies with level NONE that
     * hold only the path down. Recursion stops at a node with no loaded parent, at an existing
     * placeholder, or at a granted ancestor, which already holds the node among its original
     * children.
     */
    private static void addSelfToParentRecursively(
            String nodeId,
            Map<String, CatalogNodeRepresentation> visitedNodesById,
            Map<String, CatalogNodeRepresentation> allNodesById) {
        // Never null, because callers pass only ids already put into visitedNodesById. Example:
        // with Root→A→B→C and only C granted, B, A and Root each become a NONE placeholder holding
        // one child, and the climb stops at Root because it has no parent id.
        CatalogNodeRepresentation node = visitedNodesById.get(nodeId);

        String parentFolderId = node.getParentFolderId();
        // The climb also stops at the top of a subtree loaded by getNode, because that node's
        // parent was not loaded.
        if (parentFolderId == null || !allNodesById.containsKey(parentFolderId)) {
            return;
        }

        CatalogNodeRepresentation parentNode = visitedNodesById.get(parentFolderId);
        if (parentNode == null) {
            // The copy carries the parent's data but starts with an empty children list, so it
            // exposes only the paths to granted nodes.
            parentNode = noChildrenCopy(allNodesById.get(parentFolderId));
            parentNode.getChildren().add(node);
            parentNode.setAccessLevel(AccessLevel.NONE);
            visitedNodesById.put(parentNode.getId(), parentNode);
        } else if (Objects.equals(parentNode.getAccessLevel(), AccessLevel.NONE)) {
            // An existing placeholder is already linked to its own ancestors, so adding this child
            // is enough and the climb ends.
            parentNode.getChildren().add(node);
            return;
        } else if (parentNode.getAccessLevel() != null) {
            return;
        }

        // Reached after a new placeholder is created, or when a visited parent has a null level;
        // the climb continues from the parent.
        addSelfToParentRecursively(parentFolderId, visitedNodesById, allNodesById);
    }

    private static void setAccessLevelsToNodeAndChildrenRecursively(
            CatalogNodeRepresentation node,
            AccessLevel accessLevel,
            Map<String, AccessLevel> directAccessLevels,
            Map<String, CatalogNodeRepresentation> visitedNodesById) {
        String nodeId = node.getId();

        CatalogNodeRepresentation visitedNode = visitedNodesById.get(nodeId);
        if (visitedNode != null) {
            AccessLevel visitedAccessLevel = visitedNode.getAccessLevel();
            // A node reached by several grants keeps the stronger level. An equal or weaker
            // earlier level does not stop the walk, so the subtree is walked again with the
            // current level.
            if (visitedAccessLevel.isStrongerThan(accessLevel)) {
                return;
            }
        }

        node.setAccessLevel(accessLevel);
        visitedNodesById.put(nodeId, node);

        for (CatalogNodeRepresentation childNode : node.getChildren()) {
            // This is null when the child has no direct grant. Example: for a VIEWER folder with a
            // child the user owns, the child gets highest(VIEWER, CO_OWNER).
            AccessLevel directChildAccessLevel = directAccessLevels.get(childNode.getId());
            setAccessLevelsToNodeAndChildrenRecursively(
                    childNode, highest(accessLevel, directChildAccessLevel), directAccessLevels, visitedNodesById);
        }
    }

    private Map<String, CatalogNodeRepresentation> allEntitiesAsNodeMap(@Nullable String id) {
        Collection<EntityNode> entityNodes = id == null
                ? catalogQueryService.getAllAsNodes()
                : catalogQueryService.getTopDownSubtreeAllAsNodes(EntityId.fromString(id));

        return Stream.concat(
                        Stream.of(newRootFolderNode()),
                        entityNodes.stream().flatMap(entity -> {
                            CatalogNodeRepresentation node = entityMapper.toNode(entity);
                            if (node.getEntityType() == NodeEntityType.ASSET
                                    && node.getAssetType().isProjectManifest()) {
                                // A project manifest emits a second node, its dependencies folder.
                                // Individual dependencies hang as children of that folder and are
                                // not keys in the map.
                                return Stream.of(node, getDependenciesNode(node));
                            }
                            return Stream.of(node);
                        }))
                .collect(toHashMap(CatalogNodeRepresentation::getId, identity()));
    }

    private CatalogNodeRepresentation getDependenciesNode(CatalogNodeRepresentation manifest) {
        CatalogNodeRepresentation dependenciesNode = createDependenciesNode(manifest);

        DependenciesSection dependencies;
        try {
            // Any failure while loading, casting or validating the manifest is caught below. The
            // folder is then returned inactive, with "(Error)" as extra text and no children.
            com.quabevel.pro.catalog.core.model.ProjectManifest manifestEntity =
                    (com.quabevel.pro.catalog.core.model.ProjectManifest) catalogRepository
                            .getEntityById(EntityId.fromString(manifest.getId()))
                            .orElseThrow(() -> new IllegalStateException("Manifest entity not found, should not happen"));
            dependencies =
                    manifestService.readAndValidateManifestContent(manifestEntity.getContent()).dependencies();
        } catch (Exception e) {
            dependenciesNode.setActive(false);
            dependenciesNode.setExtraText("(Error)");
            dependenciesNode.setErrorText("Error reading dependencies: %s".formatted(e.getMessage()));
            return dependenciesNode;
        }

        // A manifest without a dependencies section yields an empty dependencies folder.
        if (dependencies != null) {
            dependencies
                    .dependencies()
                    .forEach((k, v) ->
                            dependenciesNode.add(createDependencyNode(k, v.path(), v.version(), dependenciesNode)));
        }
        return dependenciesNode;
    }

    private static CatalogNodeRepresentation createDependenciesNode(CatalogNodeRepresentation manifest) {
        CatalogNodeRepresentation dependenciesNode = new CatalogNodeRepresentation(
                "%s-dependencies".formatted(manifest.getParentFolderId()),
                manifest.getParentFolderId(),
                "Dependencies",
                NodeEntityType.FOLDER,
                null,
                NodeFolderType.PROJECT_DEPENDENCIES,
                manifest.getOwner(),
                new ArrayList<>(),
                manifest.getRevisionId());
        // For nodes in the map, populateTree later overwrites this NONE with the level it is
        // given.
        dependenciesNode.setAccessLevel(AccessLevel.NONE);
        return dependenciesNode;
    }

    private static CatalogNodeRepresentation createDependencyNode(
            String name, @Nullable String path, @Nullable String version, CatalogNodeRepresentation parent) {
        CatalogNodeRepresentation dependency = new CatalogNodeRepresentation(
                "%s-dep-%s".formatted(parent.getId(), name),
                parent.getId(),
                name,
                NodeEntityType.ASSET,
                NodeAssetType.PROJECT_DEPENDENCY,
                null,
                parent.getOwner(),
                new ArrayList<>(),
                parent.getRevisionId());
        // Dependency nodes are not keys in the map, so populateTree does not reset this VIEWER
        // level.
        dependency.setAccessLevel(AccessLevel.VIEWER);
        // Shows the dependency's path when one is given, otherwise its version.
        dependency.setExtraText(Objects.requireNonNullElse(path, version));
        return dependency;
    }

    private static void populateTree(Map<String, CatalogNodeRepresentation> entitiesMap, AccessLevel accessLevel) {
        // All nodes are in the map before linking starts, so the iteration order does not matter.
        // A node whose parent is missing stays in the map but is attached to no folder.
        for (CatalogNodeRepresentation node : entitiesMap.values()) {
            node.setAccessLevel(accessLevel);
            String folderId = node.getParentFolderId();
            if (folderId != null) {
                CatalogNodeRepresentation folder = entitiesMap.get(folderId);
                if (folder != null) {
                    folder.getChildren().add(node);
                }
            }
        }
    }

    private UserRepresentation currentUser() {
        return userService.currentUser().orElseThrow(() -> new IllegalStateException("No user authenticated"));
    }

    /** Returns the first builder that can handle the given workspace; throws if there is none. */
    private CatalogTreeWorkspaceBuilder workspaceTreeBuilderFor(CatalogTreeWorkspace workspace) {
        return workspaceHandlers.stream()
                .filter(e -> e.canHandle(workspace))
                .findFirst()
                .orElseThrow();
    }
}
