/*
 * Static checks shared by the create, copy and convert operations: name rules, an optimistic
 * revision check, a free-name check that locks the name first, and project detection across a
 * folder and its ancestors.
 */
package com.quabevel.pro.catalog.core.service.crud;

import com.quabevel.pro.catalog.api.exception.CatalogItemAlreadyExistsException;
import com.quabevel.pro.catalog.api.representations.FolderType;
import com.quabevel.pro.catalog.core.model.CatalogRepository;
import com.quabevel.pro.catalog.core.model.Entity;
import com.quabevel.pro.catalog.core.model.EntityId;
import com.quabevel.pro.catalog.core.model.Folder;
import com.quabevel.pro.validation.ValidationException;

import java.util.ConcurrentModificationException;
import java.util.stream.Stream;

/** The checks the create and update operations share. */
final class CatalogChecks {
    /**
     * Name under which each project folder's manifest asset is looked up.
     */
    static final String MANIFEST_NAME = "project.toml";

    private CatalogChecks() {
    }

    /** The caller must name the revision it read; an older one means someone changed the item since. */
    static void requireRevision(Entity entity, long revisionId) {
        // Example: a caller who read revision 4 while the item is now at 5 gets a
        // ConcurrentModificationException, and nothing is changed.
        if (entity.getRevisionId() != revisionId) {
            throw new ConcurrentModificationException("'%s' is at revision %d, not %d"
                    .formatted(entity.getName(), entity.getRevisionId(), revisionId));
        }
    }

    static void validateName(String name) {
        if (name == null || name.isBlank()) {
            throw new ValidationException("A name is required");
        }
        // Null and blank names fail first. After that, only '/' is rejected, so "a/b" fails here
        // while "a.b" passes.
        if (name.contains("/")) {
            throw new ValidationException("A name can't contain '/'");
        }
    }

    /** Locks the folder's names and fails when another item there has the name. */
    static void requireFreeName(CatalogRepository repository, EntityId folderId, String name) {
        // lockName runs before the lookup, so the existence check is made only after the name has
        // been claimed in that folder.
        repository.lockName(folderId, name);
        if (repository.getEntityByName(folderId, name).isPresent()) {
            throw new CatalogItemAlreadyExistsException("'%s' already exists in this folder".formatted(name));
        }
    }

    /** Whether the folder, or a folder above it, is a project. */
    static boolean isInProject(CatalogRepository repository, EntityId folderId) {
        // The folder itself is checked along with all its parents, so a project folder counts as
        // in a project. An id with no entity adds nothing of its own, but its parents are still
        // searched.
        return Stream.concat(repository.getEntityById(folderId).stream(), repository.allParentFolders(folderId).stream())
                .anyMatch(CatalogChecks::isProject);
    }

    static boolean isProject(Entity entity) {
        // Only a Folder whose type is PROJECT counts. Assets and folders of any other type give
        // false.
        return entity instanceof Folder folder && folder.getFolderType() == FolderType.PROJECT;
    }
}
