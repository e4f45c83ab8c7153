/*
 * Guards that each Foundry operation applies before it touches a path. Each guard resolves the
 * client's path against the connection root through FoundryTabPath.resolve. It throws
 * FunctionalityNotSupportedException or PermissionDeniedException when the target is outside a
 * dataset, names no valid dataset, or lies in a read-only one. fileAt serves reads. folderAt
 * serves creation and also admits a dataset's root, and changeableAt builds on folderAt but also
 * refuses that root. relocated maps listed objects back to the client's path form using the
 * location's prefix.
 */
package com.quabevel.pro.externalfs.core.s3.foundry;

import com.quabevel.pro.common.exceptions.PermissionDeniedException;
import com.quabevel.pro.externalfs.core.exception.FunctionalityNotSupportedException;
import com.quabevel.pro.externalfs.core.model.ExternalFileSystemObjectMetadata;

import javax.annotation.Nullable;

/**
 * The rules for where in Foundry a call may go: reads anywhere inside a dataset, changes only to
 * the files of a writable dataset, never to folders or a dataset as a whole.
 */
final class FoundryLocations {

    private FoundryLocations() {
    }

    /** A dataset pinned to a transaction is read-only; folders are never written. */
    static boolean isWritable(String rid) {
        // The container test comes first and short-circuits, so parse is only called for a
        // non-container rid.
        return !FoundryBucketName.isContainer(rid) && !FoundryBucketName.parse(rid).isReadOnly();
    }

    static void refuseIfNotADataset(String rootDirectory) {
        // Any error reported while parsing the name becomes a FunctionalityNotSupportedException
        // with that error's text; when there is no error, the method returns normally.
        FoundryBucketName.parse(rootDirectory).error().ifPresent(error -> {
            throw new FunctionalityNotSupportedException(error);
        });
    }

    static void refuseIfReadOnly(@Nullable String bucket) {
        // A null bucket passes without any check.
        if (bucket != null && FoundryBucketName.parse(bucket).isReadOnly()) {
            throw new PermissionDeniedException(Messages.readOnlyStorage(bucket));
        }
    }

    /** Something inside a dataset, to be read. */
    static FoundryTabPath fileAt(String rootDirectory, String path) {
        var location = FoundryTabPath.resolve(rootDirectory, path);
        // A path that stops among folders, such as the root folder itself, has a null datasetRid
        // and cannot be read as a file.
        if (!location.isInsideADataset()) {
            throw new FunctionalityNotSupportedException(Messages.notAFile(path));
        }
        // The check runs after resolving, because the dataset may be a segment walked into rather
        // than the root.
        refuseIfNotADataset(location.datasetRid());
        return location;
    }

    /** A file or folder inside a writable dataset, to be changed. */
    static FoundryTabPath changeableAt(String rootDirectory, String path) {
        var location = folderAt(rootDirectory, path);
        // An empty key means the dataset root, as when the path ends right after the dataset
        // segment; folderAt accepts that, but a change to it is refused here.
        if (location.key().isEmpty()) {
            throw new FunctionalityNotSupportedException(Messages.datasetItself(location.datasetRid()));
        }
        return location;
    }

    /** A folder of a writable dataset (its root included) that something is created in. */
    static FoundryTabPath folderAt(String rootDirectory, String path) {
        var location = FoundryTabPath.resolve(rootDirectory, path);
        if (!location.isInsideADataset()) {
            throw new FunctionalityNotSupportedException(Messages.folderLevelChange(location.folderRid()));
        }
        refuseIfNotADataset(location.datasetRid());
        // Read-only is checked only once the dataset name has passed refuseIfNotADataset.
        refuseIfReadOnly(location.datasetRid());
        return location;
    }

    /** An object listed inside the location's dataset, with its path as the client addressed it. */
    static ExternalFileSystemObjectMetadata relocated(ExternalFileSystemObjectMetadata object, FoundryTabPath location) {
        // Only the path changes: the path listed relative to the dataset is prefixed with the
        // segments walked through, so the client can address the object again under the same root.
        return new ExternalFileSystemObjectMetadata(object.getName(), location.pathOf(object.getPath()),
                object.getSize(), object.getLastModified(), object.getObjectType());
    }
}
