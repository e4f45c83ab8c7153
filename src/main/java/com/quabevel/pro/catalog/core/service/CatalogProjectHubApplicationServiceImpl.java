/*
 * Serves Project Hub requests: publishing and removing projects (each followed by a tracking event
 * for the current user), listing published projects the caller may view, building release notes
 * across versions, returning a project's catalog tree with its latest version marked, and mapping
 * an asset to the same asset in its project's latest version. Published-project records come from
 * the published-project repository, folder structure from the catalog repository, and both are
 * filtered through the cached permission service and mapped to DTOs. Finding an entity's latest
 * version runs in a fixed order: read-permission check, workspace classification from parent
 * folders, locating the enclosing version folder and published project, then an FQN lookup through
 * the default workspace service.
 */
package com.quabevel.pro.catalog.core.service;

import com.quabevel.pro.catalog.api.CatalogClientService;
import com.quabevel.pro.catalog.api.CatalogFqnRequest;
import com.quabevel.pro.catalog.api.CatalogFqnWorkspaceService;
import com.quabevel.pro.catalog.api.CatalogProjectAddress;
import com.quabevel.pro.catalog.api.CatalogProjectHubApplicationService;
import com.quabevel.pro.catalog.api.model.CatalogTreeWorkspace;
import com.quabevel.pro.catalog.api.representations.CatalogNodeRepresentation;
import com.quabevel.pro.catalog.api.representations.EntityRepresentation;
import com.quabevel.pro.catalog.api.representations.EntityType;
import com.quabevel.pro.catalog.api.representations.FolderType;
import com.quabevel.pro.catalog.api.representations.projecthub.ProjectHubAssetSearchResult;
import com.quabevel.pro.catalog.api.representations.projecthub.ProjectReleaseNotesRepresentation;
import com.quabevel.pro.catalog.api.representations.projecthub.PublishProjectRequest;
import com.quabevel.pro.catalog.api.representations.projecthub.PublishedProjectRepresentation;
import com.quabevel.pro.catalog.api.representations.projecthub.RemoveFromProjectHubRequest;
import com.quabevel.pro.catalog.core.model.CatalogRepository;
import com.quabevel.pro.catalog.core.model.Entity;
import com.quabevel.pro.catalog.core.model.EntityId;
import com.quabevel.pro.catalog.core.model.Folder;
import com.quabevel.pro.catalog.core.model.projecthub.ProjectHubRemovalResult;
import com.quabevel.pro.catalog.core.model.projecthub.PublishedProject;
import com.quabevel.pro.catalog.core.model.projecthub.PublishedProjectRepository;
import com.quabevel.pro.catalog.core.model.projecthub.PublishedProjectVersion;
import com.quabevel.pro.catalog.core.service.crud.PublishProjectOperation;
import com.quabevel.pro.catalog.core.service.crud.RemoveFromProjectHubOperation;
import com.quabevel.pro.catalog.core.service.mappers.PublishedProjectMapper;
import com.quabevel.pro.catalog.core.service.permission.CatalogPermissionService;
import com.quabevel.pro.catalog.core.service.permission.cache.Cached;
import com.quabevel.pro.catalog.core.service.projecthub.CatalogProjectHubReleaseNotesMapper;
import com.quabevel.pro.catalog.core.service.projecthub.PublishedProjectVersionComparator;
import com.quabevel.pro.catalog.infrastructure.events.ProjectHubTrackingService;
import com.quabevel.pro.tx.Transactional;
import com.quabevel.pro.user.api.UserClientService;
import com.google.common.collect.MoreCollectors;

import jakarta.inject.Inject;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;

public class CatalogProjectHubApplicationServiceImpl implements CatalogProjectHubApplicationService {

  private static final String FQN_PROCESSOR_ERROR_MESSAGE = "Couldn't find default FQN processor";

  private final PublishedProjectMapper publishedProjectMapper;
  private final PublishedProjectRepository publishedProjectRepository;
  private final PublishProjectOperation publishProjectOperation;
  private final PublishedProjectVersionComparator publishedProjectVersionComparator;
  private final UserClientService userClientService;
  private final RemoveFromProjectHubOperation removeFromProjectHubOperation;
  private final ProjectHubTrackingService projectHubTrackingService;
  private final CatalogPermissionService catalogPermissionService;
  private final CatalogProjectHubReleaseNotesMapper releaseNotesMapper;
  private final CatalogTreeBuilder treeBuilder;
  private final CatalogRepository catalogRepository;
  /**
   * Holds the single workspace service flagged as default, chosen once at construction and used
   * only for FQN lookups of published entities.
   */
  private final CatalogFqnWorkspaceService defaultWorkspaceService;
  private final CatalogClientService catalogClientService;

  @Inject
  public CatalogProjectHubApplicationServiceImpl(PublishedProjectMapper publishedProjectMapper,
                                                 PublishedProjectRepository publishedProjectRepository,
                                                 PublishProjectOperation publishProjectOperation,
                                                 PublishedProjectVersionComparator publishedProjectVersionComparator,
                                                 UserClientService userClientService,
                                                 RemoveFromProjectHubOperation removeFromProjectHubOperation,
                                                 ProjectHubTrackingService projectHubTrackingService,
                                                 @Cached CatalogPermissionService catalogPermissionService,
                                                 CatalogProjectHubReleaseNotesMapper releaseNotesMapper,
                                                 CatalogTreeBuilder treeBuilder,
                                                 CatalogRepository catalogRepository,
                                                 Set<CatalogFqnWorkspaceService> workspaceServices,
                                                 CatalogClientService catalogClientService) {
    this.publishedProjectMapper = publishedProjectMapper;
    this.publishedProjectRepository = publishedProjectRepository;
    this.publishProjectOperation = publishProjectOperation;
    this.publishedProjectVersionComparator = publishedProjectVersionComparator;
    this.userClientService = userClientService;
    this.removeFromProjectHubOperation = removeFromProjectHubOperation;
    this.projectHubTrackingService = projectHubTrackingService;
    this.catalogPermissionService = catalogPermissionService;
    this.releaseNotesMapper = releaseNotesMapper;
    this.treeBuilder = treeBuilder;
    this.catalogRepository = catalogRepository;
    // Takes the first injected service whose isDefault is true. If none is flagged, construction
    // fails with IllegalStateException. If several are flagged, the one chosen depends on the
    // set's iteration order.
    this.defaultWorkspaceService =
        workspaceServices.stream()
            .filter(CatalogFqnWorkspaceService::isDefault)
            .findFirst()
            .orElseThrow(() -> new IllegalStateException(FQN_PROCESSOR_ERROR_MESSAGE));
    this.catalogClientService = catalogClientService;
  }

  @Override
  @Transactional
  public Optional<CatalogProjectAddress> getProjectAddress(String projectId) {
    return catalogClientService.getProjectAddress(projectId);
  }

  @Override
  @Transactional
  public PublishedProjectRepresentation publishProject(PublishProjectRequest publishProjectRequest) {
    // Publishing runs first because the tracking event needs the new publication's id. The
    // request's version name and latest flag are passed to the tracker unchanged.
    PublishedProjectRepresentation publicationResult = publishProjectOperation
        .publishProject(publishProjectRequest, userClientService.existingCurrentUserId());
    projectHubTrackingService
        .onProjectPublished(userClientService.existingCurrentUserId(), publicationResult.id(),
                            publishProjectRequest.projectVersion(), publishProjectRequest.latestVersion());
    return publicationResult;
  }

  @Override
  @Transactional
  public Collection<PublishedProjectRepresentation> findPublishedProjectsByPackageName(String packageName) {
    // Projects the caller cannot view are dropped before mapping. No match, or only hidden
    // matches, yields an empty list rather than an error.
    return publishedProjectRepository.findByPackageName(packageName)
                                     .stream()
                                     .filter(publishedProject -> catalogPermissionService
                                         .canView(publishedProject.getId()))
                                     .map(publishedProjectMapper::toDto)
                                     .toList();
  }

  @Override
  @Transactional
  public Optional<PublishedProjectRepresentation> getPublishedProjectByPackageName(String name) {
    // Returns the mapped project when the repository finds one by this package name, otherwise an
    // empty Optional.
    return publishedProjectRepository.getByPackageName(name).map(publishedProjectMapper::toDto);
  }

  @Override
  @Transactional
  public Collection<PublishedProjectRepresentation> listViewablePublishedProjects() {
    // Walks the direct children of the Project Hub folder and keeps only folders typed
    // PUBLISHED_PROJECT that the caller can view. Each kept folder's UUID doubles as the published
    // project id, and a folder with no matching record drops out through the empty Optional
    // stream.
    return catalogRepository.allChildEntities(Folder.PROJECT_HUB_FOLDER_ENTITY_ID)
                            .stream()
                            .filter(entity -> entity instanceof Folder folder
                                && folder.getFolderType() == FolderType.PUBLISHED_PROJECT)
                            .filter(entity -> catalogPermissionService.canView(entity.getId()
                                                                                    .getUuid()))
                            .flatMap(entity -> publishedProjectRepository.getById(entity.getId()
                                                                                        .getUuid())
                                                                         .stream())
                            .map(publishedProjectMapper::toDto)
                            .toList();
  }

  @Override
  @Transactional
  public ProjectReleaseNotesRepresentation getPublishedProjectReleaseNotes(String publishedProjectId,
                                                                           String versionName) {

    // An unknown id fails here with IllegalArgumentException, before any version data is read.
    PublishedProject publishedProject = getPublishedProject(publishedProjectId);

    // The copy is required because getReleaseNotes removes the latest entry from the map on its
    // latest-version path. Working on a copy leaves the project's own version info untouched.
    HashMap<String, PublishedProjectVersion> versionMap = new HashMap<>(publishedProject.getVersionInfo());
    String name = publishedProject.getName();

    return new ProjectReleaseNotesRepresentation(name, versionName, getReleaseNotes(versionName,
                                                                                    publishedProject,
                                                                                    versionMap));
  }

  @Override
  public void removeFromProjectHub(RemoveFromProjectHubRequest request) {
    // The operation alone decides what was removed. One removal event is sent per removed project
    // version, carrying its latest flag and attributed to the current user. An empty result sends
    // no events.
    ProjectHubRemovalResult removalResult = removeFromProjectHubOperation.removeFromProjectHub(request);
    removalResult.removedProjects()
                 .forEach(
                     removedProject -> projectHubTrackingService
                         .onProjectRemoved(userClientService.existingCurrentUserId(),
                                           removedProject.projectId(),
                                           removedProject.versionName(),
                                           removedProject.isLatestVersion()));
  }

  /**
   * Builds release notes that start at the requested version and continue through older versions,
   * newest first, using the comparator in reverse. It has two paths depending on whether the
   * requested name equals the project's latest version.
   */
  private List<String> getReleaseNotes(String versionName, PublishedProject publishedProject,
                                       Map<String, PublishedProjectVersion> versionMap) {
    // Latest path: the latest entry is taken out of the map and placed first, followed by every
    // other version in descending comparator order. This keeps the latest version at the head
    // whatever the comparator says. Example: latest "2.0" with versions 1.0, 1.5 and 2.0 gives
    // 2.0, then 1.5, then 1.0, provided the comparator ranks 1.0 below 1.5.
    if (versionName.equals(publishedProject.getLatestVersion())) {
      PublishedProjectVersion latestVersion = versionMap.remove(publishedProject.getLatestVersion());

      Stream<PublishedProjectVersion> versions =
          Stream.concat(Stream.of(latestVersion),
                        versionMap.values()
                                  .stream()
                                  .sorted(Collections.reverseOrder(publishedProjectVersionComparator::compare))
          );
      return releaseNotesMapper.versionStreamToReleaseNotes(versions);

    } else {
      // Other path: only versions the comparator ranks strictly below the requested one are kept,
      // so newer versions and the requested one itself are left out of the tail. Example:
      // requesting 1.5 among 1.0, 1.5 and 2.0 gives 1.5, then 1.0.
      PublishedProjectVersion requestedVersion = versionMap.get(versionName);
      List<PublishedProjectVersion> previousVersions =
          versionMap.values()
                    .stream()
                    .filter(entry -> publishedProjectVersionComparator.compare(entry, requestedVersion) < 0)
                    .sorted(Collections.reverseOrder(publishedProjectVersionComparator::compare))
                    .toList();

      return releaseNotesMapper.versionStreamToReleaseNotes(
          Stream.concat(Stream.of(requestedVersion), previousVersions.stream()));
    }
  }

  @Override
  @Transactional
  public CatalogNodeRepresentation getPublishedProjectTreeById(String publishedProjectId) {
    PublishedProject publishedProject = getPublishedProject(publishedProjectId);
    String latestVersion = publishedProject.getLatestVersion();
    // The tree builder's map is keyed by entity id, so the published project's id selects its root
    // node. That node's children are the version folders, named by version.
    CatalogNodeRepresentation projectRoot =
        treeBuilder.allEntitiesAsMap()
                   .get(publishedProject.getId());

    // The latest version folder is found by name. If no child is named after the latest version,
    // IllegalStateException is thrown.
    CatalogNodeRepresentation latestVersionFolder =
        projectRoot
            .getChildren()
            .stream()
            .filter(f -> f.getName().equals(latestVersion))
            .findFirst()
            .orElseThrow(() -> new IllegalStateException("Cannot find latest version in the project"));
    // Both returned nodes are labelled: the latest version folder with "Latest", and the project
    // root with the latest version name.
    latestVersionFolder.setExtraText("Latest");
    projectRoot.setExtraText(publishedProject.getLatestVersion());
    return projectRoot;
  }

  @Override
  @Transactional
  public Optional<String> findLatestProjectHubEntityVersion(String entityId) {
    // Read permission is checked before any traversal, so a denied caller fails before the
    // workspace or project is resolved.
    catalogPermissionService.verifyReadAllowed(userClientService.existingCurrentUserId(), EntityId.fromString(entityId));
    CatalogTreeWorkspace itemWorkspace = getCatalogTreeWorkspace(entityId);
    // Only entities under the Project Hub folder have the version-folder and published-project
    // ancestors that findProjectByAsset requires.
    if (itemWorkspace != CatalogTreeWorkspace.PROJECT_HUB) {
      throw new IllegalStateException("Cannot search in Project Hub if entity is not in Project Hub");
    }
    ProjectHubAssetSearchResult searchResult = findProjectByAsset(entityId);
    String latestVersion = searchResult.publishedProject().latestVersion();
    String fqn = searchResult.fqn();
    String publishedProjectId = searchResult.publishedProject().id();

    // The asset's FQN, taken relative to its own version folder, is reused under the latest
    // version. The result is empty when no entity exists at that path in the latest version.
    Optional<EntityRepresentation> latestVersionEntity = getPublishedProjectEntityByFqn(fqn,
                                                                                        publishedProjectId,
                                                                                        latestVersion);

    return latestVersionEntity.map(EntityRepresentation::getId);
  }

  private PublishedProject getPublishedProject(String publishedProjectId) {
    Optional<PublishedProject> publishedProjectOpt = publishedProjectRepository.getById(publishedProjectId);

    // IllegalArgumentException marks the caller-supplied id as unknown, unlike the
    // IllegalStateException used where stored data is inconsistent.
    return publishedProjectOpt.orElseThrow(() -> new IllegalArgumentException(
        "Cannot find specified published project with ID " + publishedProjectId));
  }

  /**
   * Classifies an item by its ancestor folders, checked in a fixed order: legacy, then Project
   * Hub, then the current user's home folder, otherwise shared. The first check that matches wins.
   */
  private CatalogTreeWorkspace getCatalogTreeWorkspace(String catalogItemId) {
    EntityId entityId = EntityId.fromString(catalogItemId);
    // root folder id
    if ("bb6de4af-1aad-493e-a9ee-b3e75cf58ed7".equals(catalogItemId)) {
      throw new IllegalArgumentException("Cannot get workspace for root folder");
    }

    // Only folder-typed ancestors are kept. Their UUID strings are compared with the fixed ids
    // below.
    List<String> parentIds = catalogRepository.allParentFolders(entityId).stream()
                                              .filter(e -> e.getEntityType()
                                                            .equals(EntityType.FOLDER))
                                              .map(Entity::getId)
                                              .map(EntityId::getUuid)
                                              .toList();

    // legacy catalog folder id
    if (parentIds.contains("168d6838-1274-4217-8657-80a23c16552b")) {
      return CatalogTreeWorkspace.LEGACY;
    }

    // project hub folder id
    if (parentIds.contains("976ba238-0c8e-42ba-a969-15109ba40cdc")) {
      return CatalogTreeWorkspace.PROJECT_HUB;
    }

    // The personal check needs the current user's home folder, looked up by username under the
    // users folder. A missing home folder throws instead of falling back to SHARED.
    String user = userClientService.existingCurrentUser().getUsername();

    Entity userHomeFolder = catalogRepository.getEntityByName(Folder.USERS_FOLDER_ENTITY_ID, user)
                                             .orElseThrow(() -> new IllegalStateException(
                                                 "Cannot find user home folder for user %s".formatted(user)));
    if (parentIds.contains(userHomeFolder.getId().getUuid())) {
      return CatalogTreeWorkspace.PERSONAL;
    }

    return CatalogTreeWorkspace.SHARED;
  }

  private ProjectHubAssetSearchResult findProjectByAsset(String assetId) {
    Collection<Entity> parents = catalogRepository.allParentFolders(EntityId.fromString(assetId));
    // Guava's onlyElement requires exactly one PROJECT-typed ancestor. It throws
    // NoSuchElementException when there is none and IllegalArgumentException when there is more
    // than one.
    Entity versionFolder = parents.stream()
                                  .filter(e -> e instanceof Folder folder
                                      && folder.getFolderType().equals(FolderType.PROJECT))
                                  .collect(MoreCollectors.onlyElement());
    // The FQN is computed relative to the version folder, so it leaves out the version segment
    // that getPublishedProjectEntityByFqn later prepends.
    String assetFqn = catalogRepository.getFqnById(EntityId.fromString(assetId), versionFolder.getId())
                                       .orElseThrow(() -> new IllegalStateException(
                                           "Can't calculate FQN for asset %s".formatted(assetId)));
    // The same exactly-one rule applies to the PUBLISHED_PROJECT ancestor. Its UUID is the key
    // into the published-project repository.
    EntityId publishedProjectId = parents.stream()
                                         .filter(e -> e instanceof Folder folder && folder.getFolderType()
                                                                                          .equals(FolderType.PUBLISHED_PROJECT))
                                         .collect(MoreCollectors.onlyElement()).getId();
    PublishedProject publishedProject = publishedProjectRepository.getById(publishedProjectId.getUuid())
                                                                  .orElseThrow(() -> new IllegalStateException(
                                                                      "Can't find published project with ID %s".formatted(
                                                                          publishedProjectId)));

    // The version folder's name is carried as the version in the result, next to the mapped
    // project and the relative FQN.
    return new ProjectHubAssetSearchResult(publishedProjectMapper.toDto(publishedProject),
                                           versionFolder.getName(),
                                           assetFqn);
  }

  private Optional<EntityRepresentation> getPublishedProjectEntityByFqn(String fqn,
                                                                        String publishedProjectId,
                                                                        String version) {
    // The version name and the FQN are joined with nothing inserted between them, so whatever
    // separator the FQN begins with is what divides the two parts.
    String fqnWithVersion = version + fqn;

    // The lookup is scoped by the published project id, with null passed as the request's second
    // component.
    return defaultWorkspaceService.getEntityByFqn(
        new CatalogFqnRequest(fqnWithVersion, null, publishedProjectId));
  }

}
