/*
 * Declares every operation the application performs on external object stores. Each call names an
 * object by a root directory plus a path inside it, takes the store's options (type and connection
 * properties) and usually a nullable Context naming the connection. Several calls declare
 * PermissionDeniedException. Results come back as classes from the representations package, and
 * streams handed out by openStream or download belong to the caller.
 */
package com.quabevel.pro.externalfs.api;

import com.quabevel.pro.common.exceptions.PermissionDeniedException;
import com.quabevel.pro.externalfs.api.representations.ConnectionTestResultRepresentation;
import com.quabevel.pro.externalfs.api.representations.ExternalFileSystemListObjectsRepresentation;
import com.quabevel.pro.externalfs.api.representations.ExternalFileSystemObjectMetadataRepresentation;
import com.quabevel.pro.externalfs.api.representations.ExternalFileSystemObjectRepresentation;
import com.quabevel.pro.externalfs.api.representations.ExternalFileSystemPaginationPropertiesRepresentation;
import com.quabevel.pro.externalfs.api.representations.ExternalFileSystemRepresentation;
import com.quabevel.pro.externalfs.api.representations.StorageInfoRepresentation;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Object operations on any supported external file system, chosen by the options' type.
 */
public interface ExternalFileSystemManager {

    /**
     * Writes the data stream into the object named by path under rootDirectory, with compression
     * chosen by the Compression argument.
     */
    void upload(@Nonnull String rootDirectory, @Nonnull String path, @Nonnull InputStream data,
                @Nonnull ExternalFSOptionsRepresentation options, @Nonnull Compression compression,
                @Nullable Context context) throws PermissionDeniedException;

    /**
     * Creates folderName inside path; checkDuplicate is chosen per call.
     */
    void createFolder(@Nonnull String rootDirectory, @Nonnull String path, @Nonnull String folderName,
                      @Nonnull ExternalFSOptionsRepresentation options, @Nullable Context context,
                      boolean checkDuplicate) throws PermissionDeniedException;

    void move(@Nonnull String rootDirectory, @Nonnull String sourceFolderPath, String targetFolderPath,
              String filename, String filePath, @Nonnull ExternalFSOptionsRepresentation options,
              @Nonnull Compression compression, @Nullable Context context);

    /**
     * Moves one object to another path within the same root directory.
     * ExternalFSException.objectAlreadyExists takes sourcePath and targetPath in the same roles as
     * these parameters.
     */
    void move(@Nonnull String rootDirectory, @Nonnull String sourcePath, @Nonnull String targetPath,
              @Nonnull ExternalFSOptionsRepresentation options, @Nullable Context context);

    /**
     * Returns the ExternalFileSystemOutputStream declared below. The caller writes to it and must
     * close it, since closing is what makes the written bytes the object's content.
     */
    ExternalFileSystemOutputStream openStream(@Nonnull String rootDirectory, @Nonnull String path,
                                              @Nonnull ExternalFSOptionsRepresentation options,
                                              @Nullable Context context) throws PermissionDeniedException;

    /**
     * Source and target each have their own root directory, but one options set and context serve
     * both ends.
     */
    void copy(@Nonnull String sourceRootDirectory, @Nonnull String sourcePath, @Nonnull String targetRootDirectory,
              @Nonnull String targetPath, @Nonnull ExternalFSOptionsRepresentation options,
              @Nullable Context context) throws PermissionDeniedException;

    void delete(@Nonnull String rootDirectory, @Nonnull String path, @Nonnull ExternalFSOptionsRepresentation options,
                @Nullable Context context) throws PermissionDeniedException;

    boolean exists(@Nonnull String rootDirectory, @Nonnull String path, @Nonnull ExternalFSOptionsRepresentation options,
                   @Nullable Context context) throws PermissionDeniedException;

    /**
     * Depends on options alone; it takes no path or Context and returns plain Objects.
     */
    List<Object> availableMetadata(@Nonnull ExternalFSOptionsRepresentation options);

    /**
     * templateId is a connection template id of the kind ExternalFileSystemOptionsProvider.provide
     * resolves to stored options; it may be null.
     */
    Map<String, Object> metadataDetails(@Nonnull String metadataType, @Nonnull ExternalFSOptionsRepresentation options,
                                        @Nullable String templateId, @Nullable Context context);

    /**
     * Takes no options, because it describes every supported file system at once.
     */
    List<ExternalFileSystemRepresentation> supportedFileSystems();

    /**
     * Declares no checked failure; the outcome comes back as a success flag with an optional
     * reason.
     */
    ConnectionTestResultRepresentation tryConnect(@Nonnull ExternalFSOptionsRepresentation options, @Nullable Context context);

    StorageInfoRepresentation listStorageInfo(@Nonnull ExternalFSOptionsRepresentation options, @Nullable Context context);

    /**
     * Differs from the overload above only in the nullable parentId.
     */
    StorageInfoRepresentation listStorageInfo(@Nonnull ExternalFSOptionsRepresentation options, @Nullable Context context,
                                              @Nullable String parentId);

    /**
     * Unlike most calls, path may be null. paginationSettings bounds the page, and the result
     * carries the objects, a uri and a truncated flag.
     */
    ExternalFileSystemListObjectsRepresentation listObjects(@Nonnull String rootDirectory, @Nullable String path,
                                                            @Nonnull ExternalFileSystemPaginationPropertiesRepresentation paginationSettings,
                                                            @Nonnull ExternalFSOptionsRepresentation options,
                                                            @Nullable Context context);

    /**
     * Returns the object's metadata together with an open content stream that the caller must
     * close.
     */
    ExternalFileSystemObjectRepresentation download(@Nonnull String rootDirectory, @Nonnull String path,
                                                    @Nonnull ExternalFSOptionsRepresentation options,
                                                    @Nullable Context context) throws PermissionDeniedException;

    /**
     * Returns metadata only, in the same representation that listObjects and download return.
     */
    ExternalFileSystemObjectMetadataRepresentation info(@Nonnull String rootDirectory, @Nonnull String path,
                                                        @Nonnull ExternalFSOptionsRepresentation options,
                                                        @Nullable Context context);

    /**
     * Needs only options, so a caller can get the rootDirectory argument the other calls expect.
     */
    String getRootDirectory(@Nonnull ExternalFSOptionsRepresentation options);

    /**
     * Accepts a possibly null Context and returns one built with the options at hand.
     */
    Context createCompleteContext(@Nonnull ExternalFSOptionsRepresentation options, @Nullable Context context);

    /**
     * Unlike most calls, this takes no Context; the keys name objects under rootDirectory.
     */
    Map<String, String> generatePresignedUris(@Nonnull Collection<String> objectKeys, @Nonnull String rootDirectory,
                                              @Nonnull ExternalFSOptionsRepresentation options);

    /**
     * Receives the same connection id that Context carries.
     */
    void onConnectionDeleted(@Nonnull String connectionId);

    /**
     * A stream into one object of a store; what was written becomes the object's content when it
     * is closed.
     */
    abstract class ExternalFileSystemOutputStream extends OutputStream {
    }
}
