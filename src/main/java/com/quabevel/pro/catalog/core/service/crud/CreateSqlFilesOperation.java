/*
 * Files are handled in command order: each path is validated and split at its last slash into a
 * directory and a file name. The directory is resolved to a folder id by ensureFolder, and the
 * asset is created with createAssetNoTx. folderIds is a per-call cache from relative directory to
 * folder id, so files in the same directory share one folder lookup or creation. Folder and asset
 * creation both use the NoTx operations, called from within the @Transactional createSqlFiles.
 */
package com.quabevel.pro.catalog.core.service.crud;

import com.quabevel.pro.catalog.api.commands.CreateSqlFilesCommand;
import com.quabevel.pro.catalog.api.commands.FolderCommand;
import com.quabevel.pro.catalog.api.commands.SqlEntityCommand;
import com.quabevel.pro.catalog.api.representations.AssetType;
import com.quabevel.pro.catalog.api.representations.CreatedSqlFileRepresentation;
import com.quabevel.pro.catalog.api.representations.EntityType;
import com.quabevel.pro.catalog.api.representations.FolderType;
import com.quabevel.pro.catalog.api.representations.SqlEntityRepresentation;
import com.quabevel.pro.catalog.core.model.CatalogRepository;
import com.quabevel.pro.catalog.core.model.Entity;
import com.quabevel.pro.catalog.core.model.EntityId;
import com.quabevel.pro.tx.Transactional;
import com.quabevel.pro.validation.ValidationException;

import jakarta.inject.Inject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * Creates SQL assets from a batch of {@code (relativePath, content)} pairs. Folders are created as
 * needed (reusing existing ones), and all SQL assets are created in one
 * <em>transaction</em>. The result keeps the order of the files.
 */
public class CreateSqlFilesOperation {

    private final CatalogRepository catalogRepository;
    private final CreateFolderOperation createFolderOperation;
    private final CreateAssetOperation createAssetOperation;

    @Inject
    public CreateSqlFilesOperation(
        final CatalogRepository catalogRepository,
        final CreateFolderOperation createFolderOperation,
        final CreateAssetOperation createAssetOperation) {
        this.catalogRepository = catalogRepository;
        this.createFolderOperation = createFolderOperation;
        this.createAssetOperation = createAssetOperation;
    }

    @Transactional
    public List<CreatedSqlFileRepresentation> createSqlFiles(CreateSqlFilesCommand command) {
        HashMap<String, String> folderIds = new HashMap<>();
        // The empty directory maps to the command's parent folder; this entry ends the recursion
        // in ensureFolder.
        folderIds.put("", command.parentFolderId());

        ArrayList<CreatedSqlFileRepresentation> created = new ArrayList<>();
        for (CreateSqlFilesCommand.SqlFile file : command.files()) {
            String path = validatedPath(file.relativePath());
            // E.g. "reports/daily/a.sql" gives directory "reports/daily" and name "a.sql"; "a.sql"
            // has no slash (-1), so directory "" and name is the whole path.
            int slash = path.lastIndexOf('/');
            String parentId = ensureFolder(folderIds, slash < 0 ? "" : path.substring(0, slash));
            String name = path.substring(slash + 1);
            // The cast assumes an SQL command yields a SqlEntityRepresentation; a failure on any
            // file throws out of the whole batch.
            SqlEntityRepresentation asset = (SqlEntityRepresentation)
                createAssetOperation.createAssetNoTx(new SqlEntityCommand(parentId, name, file.content(), AssetType.SQL, null));
            created.add(new CreatedSqlFileRepresentation(path, asset));
        }
        // Returns an unmodifiable copy in input order, pairing each validated path with its asset.
        return List.copyOf(created);
    }

    /** Returns the id of the folder at the given relative directory, creating it if necessary. */
    private String ensureFolder(Map<String, String> folderIds, String directory) {
        // A cache hit, including the "" root, ends the recursion.
        String known = folderIds.get(directory);
        if (known != null) {
            return known;
        }
        int slash = directory.lastIndexOf('/');
        // Resolves the parent directory first, so ancestors are found or created top-down; e.g.
        // "a/b" resolves "a" under the root, then "b" inside it.
        String parentId = ensureFolder(folderIds, slash < 0 ? "" : directory.substring(0, slash));
        String name = directory.substring(slash + 1);

        // An existing entry with this name is reused only if it is a folder; any other entity type
        // is a ValidationException.
        Optional<Entity> existing = catalogRepository.getEntityByName(EntityId.fromString(parentId), name);
        String id;
        if (existing.isPresent()) {
            if (existing.get().getEntityType() != EntityType.FOLDER) {
                throw new ValidationException("'%s' already exists and is not a folder".formatted(directory));
            }
            id = existing.get().getId().getUuid();
        } else {
            id = createFolderOperation.createFolderNoTx(new FolderCommand(parentId, name, FolderType.REGULAR)).getId();
        }
        // Caches the id so later files in this directory or its subdirectories skip the
        // repository.
        folderIds.put(directory, id);
        return id;
    }

    private static String validatedPath(String relativePath) {
        // The -1 limit keeps trailing empty segments, so "a/", "/a", "a//b" and "" each yield a
        // blank segment and are rejected, as are "." and "..". A valid path is returned unchanged.
        String[] segments = relativePath.split("/", -1);
        for (String segment : segments) {
            if (segment.isBlank() || ".".equals(segment) || "..".equals(segment)) {
                throw new ValidationException("'%s' is not a valid relative path".formatted(relativePath));
            }
        }
        return relativePath;
    }
}
