/*
 * Wraps CatalogRepository with typed lookups: every read by id goes through getEntity, and the
 * typed forms narrow its result with an instanceof filter. An item that exists but is of another
 * kind therefore reads as empty, and the getExisting forms report it as not found. asProject turns
 * a project folder into its API form by reading the manifest that sits beside it.
 */
package com.quabevel.pro.catalog.core.service;

import com.quabevel.pro.catalog.api.representations.FolderType;
import com.quabevel.pro.catalog.api.representations.ProjectRepresentation;
import com.quabevel.pro.catalog.core.model.Asset;
import com.quabevel.pro.catalog.core.model.CatalogRepository;
import com.quabevel.pro.catalog.core.model.Entity;
import com.quabevel.pro.catalog.core.model.EntityId;
import com.quabevel.pro.catalog.core.model.Folder;
import com.quabevel.pro.catalog.core.model.ProjectManifest;
import com.quabevel.pro.catalog.core.model.SqlEntity;
import com.quabevel.pro.validation.Validations;

import jakarta.inject.Inject;

import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.Set;

/** Reads catalog items by id or path and checks their kind; the getExisting* forms fail when there is none. */
public class CatalogEntityService {
    private static final String MANIFEST_NAME = "project.toml";

    private final CatalogRepository catalogRepository;

    @Inject
    public CatalogEntityService(CatalogRepository catalogRepository) {
        this.catalogRepository = catalogRepository;
    }

    public Optional<Entity> getEntity(EntityId id) {
        // Every typed lookup by id relies on this one call, so changing its flag changes all of
        // them.
        return catalogRepository.getEntityById(id, true);
    }

    public Entity getExistingEntity(EntityId id) {
        // Any kind of item passes here, a folder as well as an asset; the message names the id as
        // it was given.
        return Validations.checkOptional(getEntity(id), "Cannot find catalog item with id '%s'".formatted(id));
    }

    public Optional<Asset> getAssetById(EntityId id) {
        return getEntity(id).filter(Asset.class::isInstance).map(Asset.class::cast);
    }

    public Asset getExistingAssetById(EntityId id) {
        return Validations.checkOptional(getAssetById(id), "Cannot find asset with id '%s'".formatted(id));
    }

    public List<Asset> getAssetsByIds(Set<EntityId> ids) {
        // Ids whose items are not assets are dropped without notice, so the list can be shorter
        // than ids.
        return catalogRepository.getEntitiesByIds(ids).stream()
                .filter(Asset.class::isInstance)
                .map(Asset.class::cast)
                .toList();
    }

    public Optional<Folder> getFolderById(EntityId id) {
        return getEntity(id).filter(Folder.class::isInstance).map(Folder.class::cast);
    }

    public Folder getExistingFolderById(EntityId id) {
        return Validations.checkOptional(getFolderById(id), "Cannot find folder with id '%s'".formatted(id));
    }

    public Optional<SqlEntity> getSqlEntityById(EntityId id) {
        return getEntity(id).filter(SqlEntity.class::isInstance).map(SqlEntity.class::cast);
    }

    public Optional<SqlEntity> getSqlEntityByFqn(String fqn) {
        return catalogRepository.getEntityByFqn(fqn).filter(SqlEntity.class::isInstance).map(SqlEntity.class::cast);
    }

    /**
     * Only filters the given items; it reads nothing from the repository.
     */
    public Collection<SqlEntity> sqlEntities(Collection<Entity> entities) {
        return entities.stream().filter(SqlEntity.class::isInstance).map(SqlEntity.class::cast).toList();
    }

    /** A project folder as a project, with the text of its project.toml (null when it has none). */
    public Optional<ProjectRepresentation> asProject(Entity entity) {
        // Folders of other types and all assets give empty, so callers can pass any item.
        if (!(entity instanceof Folder folder) || folder.getFolderType() != FolderType.PROJECT) {
            return Optional.empty();
        }
        // Looks for a child named project.toml in this folder; a child of another kind under that
        // name counts as no manifest.
        String manifest = catalogRepository.getEntityByName(folder.getId(), MANIFEST_NAME)
                .filter(ProjectManifest.class::isInstance)
                .map(e -> ((ProjectManifest) e).getContent())
                .orElse(null);
        return Optional.of(new ProjectRepresentation(folder.getId().getUuid(), folder.getName(), manifest));
    }
}
