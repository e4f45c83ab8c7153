/*
 * Reads catalog names, access levels, asset text, parents and workspace trees for the language
 * services, through CatalogApplicationService and a @Cached CatalogPermissionService. Most lookups
 * catch RuntimeException and answer empty or null, logging at debug, so an unknown or removed
 * entity gives no result instead of failing the request. getProjectSemanticModels finds the
 * entity's project, then walks every workspace tree from getWorkspaceTrees for model files under
 * it.
 */
package com.quabevel.pro.lsp.core;

import com.quabevel.pro.catalog.api.CatalogApplicationService;
import com.quabevel.pro.catalog.api.model.CatalogTreeWorkspace;
import com.quabevel.pro.catalog.api.representations.AccessLevel;
import com.quabevel.pro.catalog.api.representations.AssetRepresentation;
import com.quabevel.pro.catalog.api.representations.CatalogFileNames;
import com.quabevel.pro.catalog.api.representations.CatalogNodeRepresentation;
import com.quabevel.pro.catalog.api.representations.CatalogNodeRepresentation.NodeEntityType;
import com.quabevel.pro.catalog.api.representations.ProjectRepresentation;
import com.quabevel.pro.catalog.api.representations.collaboration.CollaboratorType;
import com.quabevel.pro.catalog.core.model.EntityId;
import com.quabevel.pro.catalog.core.service.permission.CatalogPermissionService;
import com.quabevel.pro.catalog.core.service.permission.cache.Cached;

import jakarta.inject.Inject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The catalog as the language services read it, as the current user.
 */
public class CatalogService {
    private static final Logger log = LoggerFactory.getLogger(CatalogService.class);

    /** The workspaces by the root names that CSL import paths and the ontology index use. */
    private static final Map<CatalogTreeWorkspace, String> WORKSPACE_ROOTS = Map.of(
            CatalogTreeWorkspace.PERSONAL, "@Personal",
            CatalogTreeWorkspace.SHARED, "@Shared",
            CatalogTreeWorkspace.PROJECT_HUB, "@Project Hub",
            CatalogTreeWorkspace.LEGACY, "@Legacy");

    private final CatalogApplicationService catalog;
    private final CatalogPermissionService permissions;

    @Inject
    public CatalogService(final CatalogApplicationService catalog, @Cached final CatalogPermissionService permissions) {
        this.catalog = catalog;
        this.permissions = permissions;
    }

    /** The name now, or at the revision when one is given; empty when the entity or revision is unknown. */
    public Optional<String> getEntityName(final String entityId, @Nullable final Long revisionId) {
        try {
            if (revisionId == null) {
                return catalog.getAssetName(entityId);
            }
            // Searches the whole history for the entry whose version equals the revision. With
            // versions 1, 2 and 3, a revision of 2 gives that entry's name and a revision of 4
            // gives empty.
            return catalog.getEntityHistory(entityId).stream()
                    .filter(entry -> entry.version() == revisionId)
                    .map(entry -> entry.entity().getName())
                    .findFirst();
        } catch (RuntimeException e) {
            // The trailing exception goes to SLF4J as the throwable, so the stack trace is logged
            // with the message.
            log.debug("No name for catalog entity {} at revision {}", entityId, revisionId, e);
            return Optional.empty();
        }
    }

    /** The users with access to the entity, by user id; none when the entity is unknown, such as a removed one. */
    public Map<String, AccessLevel> getUserAccessLevels(final String entityId) {
        try {
            // A malformed id makes EntityId.fromString throw, and the catch below handles it. Only
            // USER collaborators are kept; a user id seen twice makes toMap throw, which also ends
            // in the empty map.
            return permissions.effectiveCollaboratorAccessLevelsForEntity(EntityId.fromString(entityId)).entrySet().stream()
                    .filter(entry -> entry.getKey().getType() == CollaboratorType.USER)
                    .collect(Collectors.toMap(entry -> entry.getKey().getId(), Map.Entry::getValue));
        } catch (RuntimeException e) {
            log.debug("No access levels for catalog entity {}", entityId, e);
            return Map.of();
        }
    }

    /** The latest text of a script, linter config or manifest; null when it can't be read. */
    @Nullable
    public String getAssetContent(final String assetId) {
        try {
            // Read first for its current revision, whose content is then fetched, so the text is
            // the latest one.
            final AssetRepresentation asset = catalog.getAssetById(assetId, false);
            return catalog.getSqlAssetContent(assetId, asset.getRevisionId()).data();
        } catch (RuntimeException e) {
            log.debug("No content for catalog asset {}", assetId, e);
            return null;
        }
    }

    public Optional<String> getParentFolderId(final String entityId) {
        try {
            // A null parent becomes empty; failures here are swallowed without a log line.
            return Optional.ofNullable(catalog.getEntityById(entityId).getParentFolderId());
        } catch (RuntimeException e) {
            return Optional.empty();
        }
    }

    /** The semantic models (.smdl assets) of the catalog project that holds the entity; none outside a project. */
    public List<CatalogNodeRepresentation> getProjectSemanticModels(final String entityId) {
        final String projectId;
        try {
            // The catch only covers finding the project; an exception from the tree walk below
            // reaches the caller.
            projectId = catalog.getParentProject(entityId).map(ProjectRepresentation::id).orElse(null);
        } catch (RuntimeException e) {
            log.debug("No project for catalog entity {}", entityId, e);
            return List.of();
        }
        final List<CatalogNodeRepresentation> models = new ArrayList<>();
        if (projectId != null) {
            // Every workspace tree is walked, starting outside the project, because the folder
            // with the project's id is looked for in all of them.
            getWorkspaceTrees().values().forEach(tree -> collectSemanticModels(tree, projectId, false, models));
        }
        return models;
    }

    private static void collectSemanticModels(final CatalogNodeRepresentation folder, final String projectId,
                                              final boolean inProject, final List<CatalogNodeRepresentation> models) {
        // Once a folder's id equals projectId, inside stays true for all its descendants. For root
        // > P > B > m.smdl with P the project, the walk enters P with inside true, B inherits it,
        // and m.smdl is added; a model directly under root is not.
        final boolean inside = inProject || projectId.equals(folder.getId());
        for (CatalogNodeRepresentation child : folder.getChildren()) {
            if (child.getEntityType() == NodeEntityType.FOLDER) {
                collectSemanticModels(child, projectId, inside, models);
            } else if (inside && CatalogFileNames.isSemanticModelFile(child.getName())) {
                models.add(child);
            }
        }
    }

    /** The trees of the workspaces the current user can see, by root name. */
    public Map<String, CatalogNodeRepresentation> getWorkspaceTrees() {
        // LinkedHashMap keeps the declaration order of CatalogTreeWorkspace; a workspace whose
        // tree is null is left out.
        final Map<String, CatalogNodeRepresentation> trees = new LinkedHashMap<>();
        for (CatalogTreeWorkspace workspace : CatalogTreeWorkspace.values()) {
            final CatalogNodeRepresentation tree = catalog.listWorkspaceTree(workspace);
            if (tree != null) {
                trees.put(WORKSPACE_ROOTS.get(workspace), tree);
            }
        }
        return trees;
    }
}
