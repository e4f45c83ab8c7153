package com.quabevel.pro.externalfs.core.service;

import com.quabevel.pro.common.exceptions.QuabevelRuntimeException;
import com.quabevel.pro.common.exceptions.PermissionDeniedException;
import com.quabevel.pro.externalfs.api.Compression;
import com.quabevel.pro.externalfs.api.Context;
import com.quabevel.pro.externalfs.api.ExternalFSException;
import com.quabevel.pro.externalfs.api.ExternalFSOptionsRepresentation;
import com.quabevel.pro.externalfs.api.ExternalFileSystemManager;
import com.quabevel.pro.externalfs.api.ExternalFileSystemOptionsProvider;
import com.quabevel.pro.externalfs.api.FileSystemType;
import com.quabevel.pro.externalfs.api.representations.ConnectionTestResultRepresentation;
import com.quabevel.pro.externalfs.api.representations.ExternalFileSystemListObjectsRepresentation;
import com.quabevel.pro.externalfs.api.representations.ExternalFileSystemObjectMetadataRepresentation;
import com.quabevel.pro.externalfs.api.representations.ExternalFileSystemObjectRepresentation;
import com.quabevel.pro.externalfs.api.representations.ExternalFileSystemPaginationPropertiesRepresentation;
import com.quabevel.pro.externalfs.api.representations.ExternalFileSystemRepresentation;
import com.quabevel.pro.externalfs.api.representations.StorageInfoRepresentation;
import com.quabevel.pro.externalfs.core.mappers.ExternalFileSystemMapper;
import com.quabevel.pro.externalfs.core.model.ExternalFileSystemListObjectsResult;
import com.quabevel.pro.externalfs.core.model.ExternalFileSystemObject;
import com.quabevel.pro.externalfs.core.model.PaginationSettings;

import jakarta.inject.Inject;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Routes every call to one of the injected ExternalFileSystem implementations, picked by the type
 * carried in the options. Each method does no work of its own beyond choosing the file system and,
 * for some methods, mapping models to representations.
 */
public class MultiExternalFileSystemManager implements ExternalFileSystemManager {

    private final Set<ExternalFileSystem> externalFileSystems;
    private final ExternalFileSystemMapper externalFsMapper;
    private final ExternalFileSystemOptionsProvider externalFileSystemOptionsProvider;

    /**
     * Constructs an instance of {@code ExternalFileSystemManager} with the provided implementations of {@link ExternalFileSystem}.
     *
     */
    @Inject
    public MultiExternalFileSystemManager(final Set<ExternalFileSystem> externalFileSystems,
                                          final ExternalFileSystemMapper externalFsMapper,
                                          final ExternalFileSystemOptionsProvider externalFileSystemOptionsProvider) {
        // Immutable snapshot of the injected set. Set.copyOf throws NullPointerException on a null
        // element, and its iteration order is unspecified. So each FileSystemType should be
        // accepted by exactly one implementation; otherwise the choice made in
        // findSuitableFileSystem is not predictable.
        this.externalFileSystems = Set.copyOf(externalFileSystems);
        this.externalFsMapper = externalFsMapper;
        this.externalFileSystemOptionsProvider = externalFileSystemOptionsProvider;
    }

    /**
     * Uploads data to the specified path in an external file system.
     *
     * @param rootDirectory     the root directory where file will be uploaded
     * @param path              the path where data should be uploaded
     * @param data              the input stream containing the data to be uploaded
     * @param options           external file system options representation
     * @param compression       compression to be performed
     * @param context           the context.
     */
    @Override
    public void upload(@Nonnull final String rootDirectory, @Nonnull final String path,
                       @Nonnull final InputStream data, @Nonnull ExternalFSOptionsRepresentation options,
                       @Nonnull Compression compression, @Nullable final Context context) throws PermissionDeniedException {
        // The file system is resolved before the compressor is opened, so an unsupported type
        // fails before the input stream is wrapped.
        final var fs = findSuitableFileSystem(options.type);
        // The resources close in reverse order: compressedStream first, then compressor. An
        // IOException from compressing, uploading or closing is rethrown unchecked as
        // QuabevelRuntimeException.
        try (final var compressor = new Compressor(compression, data);
             final var compressedStream = compressor.compressedStream()) {
            fs.upload(rootDirectory, path, compressedStream, options, context);
        } catch (IOException ex) {
            throw new QuabevelRuntimeException(ex);
        }
    }

    /**
     * Creates a folder at the specified path in an external file system.
     *
     * @param rootDirectory     the root directory where the folder will be created
     * @param path              the path where the folder should be created
     * @param folderName        the name of directory
     * @param options           external file system options representation
     * @param context           the context.
     */
    @Override
    public void createFolder(@Nonnull final String rootDirectory, @Nonnull final String path,
                             @Nonnull final String folderName,
                             @Nonnull ExternalFSOptionsRepresentation options, @Nullable final Context context,
                             boolean checkDuplicate) throws PermissionDeniedException {
        final var fs = findSuitableFileSystem(options.type);
        fs.createFolder(rootDirectory, path, folderName, options, context, checkDuplicate);
    }

    /**
     * Builds both the source and the target path from filePath, joining each folder with it. For
     * example, folders "in" and "done" with filePath "a/b.csv" move "in/a/b.csv" to
     * "done/a/b.csv".
     */
    @Override
    public void move(@Nonnull final String rootDirectory, @Nonnull final String sourceFolderPath, final String targetFolderPath,
                     final String filename, final String filePath, @Nonnull final ExternalFSOptionsRepresentation options,
                     @Nonnull final Compression compression, @Nullable final Context context) {
        final var fs = findSuitableFileSystem(options.type);
        fs.move(rootDirectory, getFullPathToFile(sourceFolderPath, filePath), getFullPathToFile(targetFolderPath, filePath),
                options, context);
    }

    /**
     * Passes the paths through as given, with no joining.
     */
    @Override
    public void move(@Nonnull final String rootDirectory, @Nonnull final String sourcePath,
                     @Nonnull final String targetPath, @Nonnull final ExternalFSOptionsRepresentation options,
                     @Nullable final Context context) {
        final var fs = findSuitableFileSystem(options.type);
        fs.move(rootDirectory, sourcePath, targetPath, options, context);
    }

    /**
     * Plain concatenation with no normalisation. "in/" with "x" gives "in//x", and a null filePath
     * gives "in/null".
     */
    @Nonnull
    private static String getFullPathToFile(@Nonnull String folderPath, String filePath) {
        return folderPath + "/" + filePath;
    }

    /**
     * Opens a stream to write data to the specified path in an external file system.
     *
     * @param rootDirectory     the root directory where the stream will be opened
     * @param path              the path where data should be written
     * @param options           external file system options representation
     * @param context           the context
     * @return an {@link ExternalFileSystemOutputStream} to write data to the specified path.
     */
    @Override
    public ExternalFileSystemOutputStream openStream(@Nonnull final String rootDirectory, @Nonnull final String path,
                                                     @Nonnull ExternalFSOptionsRepresentation options, @Nullable Context context) throws PermissionDeniedException {
        final var fs = findSuitableFileSystem(options.type);
        return fs.openStream(rootDirectory, path, options, context);
    }

    @Override
    public void copy(@Nonnull final String sourceRootDirectory, @Nonnull final String sourcePath,
                     @Nonnull final String targetRootDirectory, @Nonnull final String targetPath,
                     @Nonnull final ExternalFSOptionsRepresentation options, @Nullable Context context) throws PermissionDeniedException {
        final var fs = findSuitableFileSystem(options.type);
        fs.copy(sourceRootDirectory, sourcePath, targetRootDirectory, targetPath, options, context);
    }

    /**
     * Deletes the objects at the given path.
     *
     * @param rootDirectory the root directory where the deletion should occur
     * @param path          the path to delete
     * @param options       external file system options representation
     * @param context       the context
     */
    @Override
    public void delete(@Nonnull final String rootDirectory, @Nonnull final String path,
                       @Nonnull ExternalFSOptionsRepresentation options, @Nullable Context context) throws PermissionDeniedException {
        final var fs = findSuitableFileSystem(options.type);
        fs.delete(rootDirectory, path, options, context);
    }

    /**
     * Returns whether a file/directory exists in the given path
     *
     * @param rootDirectory     Amazon S3 bucket name, GCS bucket name or Azure Storage container name or Foundry repository id
     * @param path              path
     * @param options           external file system options representation
     * @param context           the context
     * @return True if the object or directory exists, false otherwise
     */
    @Override
    public boolean exists(@Nonnull final String rootDirectory, @Nonnull final String path,
                          @Nonnull ExternalFSOptionsRepresentation options, @Nullable Context context) throws PermissionDeniedException {
        final var fs = findSuitableFileSystem(options.type);
        return fs.exists(rootDirectory, path, options, context);
    }

    /**
     * Determines the metadata (region, location etc.) available based on provided connection {@code options}.
     *
     * @param options external file system options representation
     * @return list of metadata info
     */
    @Override
    public List<Object> availableMetadata(@Nonnull ExternalFSOptionsRepresentation options) {
        final var fs = findSuitableFileSystem(options.type);
        return fs.availableMetadata(options);
    }

    /**
     * Fetches detailed information about a specific metadata result.
     *
     * @param metadataType the type of metadata to fetch, must match object and property type as defined in API.
     * @param options      external file system options representation
     * @param templateId   corporate profile template id
     * @return map with result
     */
    @Override
    public Map<String, Object> metadataDetails(@Nonnull String metadataType, @Nonnull ExternalFSOptionsRepresentation options,
                                               @Nullable String templateId, @Nullable final Context context) {
        // The template-resolved options replace the incoming ones before the type is read. This
        // means the file system is chosen from the provider's result, not from the caller's
        // options.
        if (templateId != null) {
            options = externalFileSystemOptionsProvider.provide(templateId, options);
        }
        return findSuitableFileSystem(options.type).metadataDetails(metadataType, options, context);
    }

    /**
     * Returns a list of all supported external file systems.
     *
     * @return A list of {@link ExternalFileSystemRepresentation} objects, sorted alphabetically by label.
     */
    @Override
    public List<ExternalFileSystemRepresentation> supportedFileSystems() {
          // Labels are compared ignoring case, so "azure" sorts before "Google" and before "S3". A
          // null label makes the sort throw NullPointerException.
          return externalFileSystems.stream()
                  .map(fs -> externalFsMapper.map(fs.info()))
                  .sorted(Comparator.comparing(ExternalFileSystemRepresentation::getLabel, String::compareToIgnoreCase))
                  .toList();

    }

    /**
     * Tests connectivity to an underlying external file system.
     *
     * @param options external file system options representation
     * @param context the context
     * @return test result
     */
    @Override
    public ConnectionTestResultRepresentation tryConnect(@Nonnull final ExternalFSOptionsRepresentation options,
                                                         @Nullable final Context context) {
        final var fs = findSuitableFileSystem(options.type);
        return fs.tryConnect(options, context);
    }

    /**
     * Returns a list of compute and storage resources connected for a connection.
     *
     * @param options external file system options representation
     * @param context the context
     * @return StorageInfoRepresentation
     */
    @Override
    public StorageInfoRepresentation listStorageInfo(@Nonnull final ExternalFSOptionsRepresentation options,
                                                     @Nullable final Context context) {
        return findSuitableFileSystem(options.type).listStorageInfo(options, context);
    }

    /**
     * Returns a list of compute and storage resources connected for a connection, filtered by a specified parent.
     *
     * @param options  external file system options representation
     * @param context  the context
     * @param parentId parent scope identifier, or {@code null} for unscoped listing
     * @return StorageInfoRepresentation
     */
    @Override
    public StorageInfoRepresentation listStorageInfo(@Nonnull final ExternalFSOptionsRepresentation options,
                                                     @Nullable final Context context, @Nullable final String parentId) {
        return findSuitableFileSystem(options.type).listStorageInfo(options, context, parentId);
    }

    /**
     * Lists objects/files at the specified path within an external file system.
     *
     * @param rootDirectory                        the root directory where files should be listed
     * @param path                                 the path where files should be listed
     * @param paginationSettingsRepresentation     pagination setting for listing files
     * @param options                              external file system options representation
     * @param context                              the context
     * @return list objects
     */
    @Override
    public ExternalFileSystemListObjectsRepresentation listObjects(@Nonnull final String rootDirectory,
                                                                   @Nullable final String path,
                                                                   @Nonnull final ExternalFileSystemPaginationPropertiesRepresentation paginationSettingsRepresentation,
                                                                   @Nonnull final ExternalFSOptionsRepresentation options,
                                                                   @Nullable final Context context) {
        // The pagination settings are mapped before the file system lookup, so a mapping failure
        // surfaces ahead of an unsupported-type error.
        final PaginationSettings paginationSettings = externalFsMapper.map(paginationSettingsRepresentation);
        final var fs = findSuitableFileSystem(options.type);
        final ExternalFileSystemListObjectsResult result =  fs.listObjects(rootDirectory, path, paginationSettings, options, context);
        return externalFsMapper.map(result);
    }

    /**
     * Download details returned.
     *
     * @param rootDirectory  the rootDirectory of download object path
     * @param path           the download object path
     * @param options        external file system options representation
     * @param context        the context
     * @return objectRepresentation
     * @throws PermissionDeniedException
     */
    @Override
    public ExternalFileSystemObjectRepresentation download(@Nonnull final String rootDirectory, @Nonnull String path,
                                                           @Nonnull ExternalFSOptionsRepresentation options,
                                                           @Nullable Context context) throws PermissionDeniedException {
        final var fs = findSuitableFileSystem(options.type);
        final ExternalFileSystemObject downloadObject = fs.download(rootDirectory, path, options, context);
        return externalFsMapper.map(downloadObject);
    }

    @Override
    public ExternalFileSystemObjectMetadataRepresentation info(@Nonnull final String rootDirectory,
                                                               @Nonnull final String path,
                                                               @Nonnull final ExternalFSOptionsRepresentation options,
                                                               @Nullable final Context context) {
        final var fs = findSuitableFileSystem(options.type);
        return externalFsMapper.map(fs.objectInfo(rootDirectory, path, options, context));
    }

    /**
     * Returns the first implementation in set iteration order that accepts the type. If none
     * accepts it, an ExternalFSException built by noSuitableFileSystem is thrown, so callers never
     * receive null.
     */
    private ExternalFileSystem findSuitableFileSystem(FileSystemType type) {
        return externalFileSystems.stream()
                .filter(it -> it.canHandle(type))
                .findFirst()
                .orElseThrow(() -> ExternalFSException.noSuitableFileSystem(type));
    }

    @Override
    public String getRootDirectory(@Nonnull final ExternalFSOptionsRepresentation options) {
        final var fs = findSuitableFileSystem(options.type);
        return fs.getRootDirectory(options);
    }

    @Override
    public Context createCompleteContext(@Nonnull ExternalFSOptionsRepresentation options, @Nullable Context context) {
        final var fs = findSuitableFileSystem(options.type);
        return fs.createCompleteContext(options, context);
    }

    @Override
    public Map<String, String> generatePresignedUris(@Nonnull Collection<String> objectKeys, @Nonnull String rootDirectory, @Nonnull final ExternalFSOptionsRepresentation options) {
        final var fs = findSuitableFileSystem(options.type);
        return fs.generatePresignedUris(objectKeys, rootDirectory, options);
    }

    @Override
    public void onConnectionDeleted(@Nonnull final String connectionId) {
        // A connection id carries no type, so every file system is notified. An exception from one
        // stops forEach, and the remaining ones are not notified.
        externalFileSystems.forEach(fileSystem -> fileSystem.onConnectionDeleted(connectionId));
    }
}
