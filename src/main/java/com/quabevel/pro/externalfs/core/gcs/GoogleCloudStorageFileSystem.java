/*
 * Maps the generic external file system operations onto Google Cloud Storage. Each operation reads
 * the connection's properties through GCSStoragePropertiesService, gets a Storage from
 * GCSAccountServiceFactory, and calls the SDK directly. For methods marked
 * HandleExternalFileSystemException, the interceptor and GCSErrorHandler convert any
 * StorageException. A name in folder form is a folder, an empty blob with that name marks one, and
 * any blob under the prefix proves it exists. Moves are copies followed by deletes, and listings
 * rely on the SDK's page size and start offset.
 */
package com.quabevel.pro.externalfs.core.gcs;

import com.quabevel.pro.common.utils.FlatFileSystemUtil;
import com.quabevel.pro.externalfs.api.Context;
import com.quabevel.pro.externalfs.api.ExternalFSException;
import com.quabevel.pro.externalfs.api.ExternalFSOptionsRepresentation;
import com.quabevel.pro.externalfs.api.ExternalFileSystemManager;
import com.quabevel.pro.externalfs.api.ExternalFileSystemObjectType;
import com.quabevel.pro.externalfs.api.FileSystemType;
import com.quabevel.pro.externalfs.api.ObjectNotFoundException;
import com.quabevel.pro.externalfs.api.representations.ConnectionTestResultRepresentation;
import com.quabevel.pro.externalfs.api.representations.IconSet;
import com.quabevel.pro.externalfs.api.representations.StorageInfoRepresentation;
import com.quabevel.pro.externalfs.api.representations.StorageRepresentation;
import com.quabevel.pro.externalfs.core.capabilities.ExternalFileSystemBrowsingCapabilities;
import com.quabevel.pro.externalfs.core.capabilities.ExternalFileSystemPlatformCapabilities;
import com.quabevel.pro.externalfs.core.exception.FunctionalityNotSupportedException;
import com.quabevel.pro.externalfs.core.exception.HandleExternalFileSystemException;
import com.quabevel.pro.externalfs.core.gcs.service.GCSAccountServiceFactory;
import com.quabevel.pro.externalfs.core.gcs.service.GCSStoragePropertiesService;
import com.quabevel.pro.externalfs.core.model.ExternalFileSystemInfo;
import com.quabevel.pro.externalfs.core.model.ExternalFileSystemListObjectsResult;
import com.quabevel.pro.externalfs.core.model.ExternalFileSystemObject;
import com.quabevel.pro.externalfs.core.model.ExternalFileSystemObjectMetadata;
import com.quabevel.pro.externalfs.core.model.PaginationSettings;
import com.quabevel.pro.externalfs.core.service.ExternalFileSystem;
import com.quabevel.pro.externalfs.view.connection.editor.gcs.GCSConnectionEditorView;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.api.gax.paging.Page;
import com.google.cloud.storage.Blob;
import com.google.cloud.storage.BlobId;
import com.google.cloud.storage.BlobInfo;
import com.google.cloud.storage.Bucket;
import com.google.cloud.storage.Storage;
import com.google.inject.Inject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.channels.Channels;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.StreamSupport;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Google Cloud Storage: buckets are the roots, folders are name prefixes ending with "/".
 */
public class GoogleCloudStorageFileSystem implements ExternalFileSystem {

    private static final String DEFINITION = new GCSConnectionEditorView().getDefinition();
    /**
     * The service-account key, client secret and refresh token are the secret properties; the set
     * is passed twice to the info below.
     */
    private static final Set<String> SECURE_PROPERTIES = Set.of(GCSStoragePropertiesService.SERVICE_ACCOUNT_KEY,
            GCSStoragePropertiesService.CLIENT_SECRET, GCSStoragePropertiesService.REFRESH_TOKEN);
    /**
     * The only metadata key offered; metadataDetails refuses any other.
     */
    private static final String BUCKETS_METADATA = "buckets";
    /**
     * Objects per listing page when the caller gives no page size.
     */
    private static final int DEFAULT_PAGE_SIZE = 1000;

    private final IconSet storageIconSet = new IconSet("/assets/gcs/gcs_bucket.svg", "/assets/gcs/gcs_bucket_error.svg");
    /**
     * Built for each instance during construction. Listings are reported as paginated with pages
     * of 100, and the name pattern passed along rejects empty names and any containing carriage
     * return, line feed, '#', '[', ']', '*' or '?'.
     */
    private final ExternalFileSystemInfo info = new ExternalFileSystemInfo(FileSystemType.GOOGLE_CLOUD_STORAGE,
            new IconSet("/assets/gcs/gcs.svg", "/assets/gcs/gcs_error.svg"), DEFINITION, SECURE_PROPERTIES, SECURE_PROPERTIES,
            new ExternalFileSystemPlatformCapabilities(new ExternalFileSystemBrowsingCapabilities(true, 100),
                    connectionProperties(), extractPossibleProperties(DEFINITION), "^[^\\r\\n#\\[\\]*?]+$", List.of()));

    private final GCSStoragePropertiesService propertiesService;
    private final GCSAccountServiceFactory accountServiceFactory;

    @Inject
    public GoogleCloudStorageFileSystem(GCSStoragePropertiesService propertiesService,
                                        GCSAccountServiceFactory accountServiceFactory) {
        this.propertiesService = propertiesService;
        this.accountServiceFactory = accountServiceFactory;
    }

    /**
     * Reads the connection's properties on every call and asks the factory for a Storage that
     * matches them.
     */
    private Storage storage(ExternalFSOptionsRepresentation options) {
        return accountServiceFactory.storage(propertiesService.read(options));
    }

    @Override
    public boolean canHandle(@Nullable FileSystemType type) {
        return type == FileSystemType.GOOGLE_CLOUD_STORAGE;
    }

    @Override
    public ExternalFileSystemInfo info() {
        return info;
    }

    @Override
    @HandleExternalFileSystemException
    public ConnectionTestResultRepresentation tryConnect(@Nonnull ExternalFSOptionsRepresentation options, @Nullable Context context) {
        // The bucket list is fetched only for its side effect: a missing bucket or a refused
        // request throws, and otherwise the connection counts as working.
        bucketNames(options);
        return ConnectionTestResultRepresentation.success();
    }

    /** The buckets entered on the connection, else all of its project's; a missing bucket fails. */
    private List<String> bucketNames(ExternalFSOptionsRepresentation options) {
        // Properties are read once here, so the bucket list and the client come from the same
        // parse.
        var properties = propertiesService.read(options);
        var storage = accountServiceFactory.storage(properties);
        // When no buckets are entered, every bucket the client can see is listed, across all
        // pages.
        if (properties.buckets().isEmpty()) {
            return StreamSupport.stream(storage.list().iterateAll().spliterator(), false).map(Bucket::getName).toList();
        }
        // Each entered bucket costs one get request, and get returns null for a missing bucket,
        // which throws ObjectNotFoundException with an empty path. That exception is not a
        // StorageException, so the interceptor lets it through.
        properties.buckets().forEach(name -> {
            if (storage.get(name) == null) {
                throw ObjectNotFoundException.of(name, "");
            }
        });
        return properties.buckets();
    }

    @Override
    @HandleExternalFileSystemException
    public StorageInfoRepresentation listStorageInfo(@Nonnull ExternalFSOptionsRepresentation options, @Nullable Context context) {
        // Every bucket is reported as writable, accessible and without a display name.
        return new StorageInfoRepresentation(storageIconSet,
                bucketNames(options).stream().map(name -> new StorageRepresentation(name, true, null, false)).toList());
    }

    @Override
    public List<Object> availableMetadata(@Nonnull ExternalFSOptionsRepresentation options) {
        return List.of(BUCKETS_METADATA);
    }

    @Override
    @HandleExternalFileSystemException
    public Map<String, Object> metadataDetails(@Nonnull String path, @Nonnull ExternalFSOptionsRepresentation options,
                                               @Nullable Context context) {
        if (!BUCKETS_METADATA.equals(path)) {
            throw new FunctionalityNotSupportedException("Unknown metadata: " + path);
        }
        return Map.of(BUCKETS_METADATA, bucketNames(options));
    }

    @Override
    @HandleExternalFileSystemException
    public ExternalFileSystemListObjectsResult listObjects(@Nonnull String rootDirectory, @Nullable String path,
                                                           @Nullable PaginationSettings paginationSettings,
                                                           @Nonnull ExternalFSOptionsRepresentation options,
                                                           @Nullable Context context) {
        // Root requests list from the top of the bucket; any other path loses one leading '/' and
        // is put into folder form.
        var prefix = folderPrefix(path);
        var pageSize = paginationSettings == null || paginationSettings.getPageSize() == null
                ? DEFAULT_PAGE_SIZE : paginationSettings.getPageSize();
        // currentDirectory makes '/' the delimiter, so only direct children come back and
        // sub-folders appear as directory entries; pageSize bounds the single page that is
        // fetched.
        var listOptions = new ArrayList<>(List.of(Storage.BlobListOption.prefix(prefix),
                Storage.BlobListOption.currentDirectory(), Storage.BlobListOption.pageSize(pageSize)));
        if (paginationSettings != null && paginationSettings.getStartAfter() != null) {
            // startOffset is inclusive; the entry itself, and for a folder everything under it, was on the previous page.
            var startAfter = paginationSettings.getStartAfter();
            // Names sort by character code and '0' follows '/'. A folder 'docs/' therefore becomes
            // 'docs0', the first name past everything under 'docs/', and a file 'a.txt' becomes
            // 'a.txt' plus a NUL character, the first name strictly after it.
            listOptions.add(Storage.BlobListOption.startOffset(startAfter.endsWith("/")
                    ? startAfter.substring(0, startAfter.length() - 1) + "0" : startAfter + "\0"));
        }
        // Only this first page is read, and hasNextPage below reports whether more entries remain.
        Page<Blob> page = storage(options).list(rootDirectory, listOptions.toArray(Storage.BlobListOption[]::new));
        var objects = new ArrayList<ExternalFileSystemObjectMetadata>();
        for (Blob blob : page.getValues()) {
            // The folder's own marker, named exactly as the prefix, is dropped, so a page can hold
            // one entry fewer than the page size.
            if (!blob.getName().equals(prefix)) {
                objects.add(metadata(blob));
            }
        }
        return new ExternalFileSystemListObjectsResult(objects, "gs://%s/%s".formatted(rootDirectory, prefix), page.hasNextPage());
    }

    @Override
    @HandleExternalFileSystemException
    public ExternalFileSystemObjectMetadata objectInfo(@Nonnull String rootDirectory, @Nonnull String path,
                                                       @Nonnull ExternalFSOptionsRepresentation options, @Nullable Context context) {
        var storage = storage(options);
        // A name in folder form skips the blob lookup, and get returns null rather than throwing
        // for a missing blob.
        if (!isFolder(path)) {
            var blob = storage.get(BlobId.of(rootDirectory, path));
            if (blob != null) {
                return metadata(blob);
            }
        }
        // Otherwise any blob under the folder form proves a folder, which is reported with size 0
        // and no time.
        var folder = toFormattedFolder(path);
        if (folderExists(storage, rootDirectory, folder)) {
            return new ExternalFileSystemObjectMetadata(nameOf(folder), folder, 0L, null, ExternalFileSystemObjectType.FOLDER);
        }
        throw ObjectNotFoundException.of(rootDirectory, path);
    }

    @Override
    @HandleExternalFileSystemException
    public boolean exists(@Nonnull String rootDirectory, @Nonnull String path, @Nonnull ExternalFSOptionsRepresentation options,
                          @Nullable Context context) {
        var storage = storage(options);
        // Makes the same decision as objectInfo and returns a boolean instead of metadata.
        return (!isFolder(path) && storage.get(BlobId.of(rootDirectory, path)) != null)
                || folderExists(storage, rootDirectory, toFormattedFolder(path));
    }

    @Override
    @HandleExternalFileSystemException
    public ExternalFileSystemObject download(@Nonnull String rootDirectory, @Nonnull String path,
                                             @Nonnull ExternalFSOptionsRepresentation options, @Nullable Context context) {
        var storage = storage(options);
        // Only an exact blob is downloaded, with no folder fallback, so a missing name throws
        // ObjectNotFoundException before any reading starts.
        var blob = storage.get(BlobId.of(rootDirectory, path));
        if (blob == null) {
            throw ObjectNotFoundException.of(rootDirectory, path);
        }
        // The stream reads through the blob's read channel, and the caller must close it.
        return new ExternalFileSystemObject(metadata(blob), Channels.newInputStream(blob.reader()));
    }

    @Override
    @HandleExternalFileSystemException
    public void upload(@Nonnull String rootDirectory, @Nonnull String path, @Nonnull InputStream content,
                       @Nonnull ExternalFSOptionsRepresentation options, @Nullable Context context) {
        try {
            // Any existing content at the path is replaced. createFrom's IOException leaves as
            // UncheckedIOException, which the interceptor does not convert.
            storage(options).createFrom(BlobInfo.newBuilder(rootDirectory, path).build(), content);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    @HandleExternalFileSystemException
    public void createFolder(@Nonnull String rootDirectory, @Nonnull String parentPath, @Nonnull String folderName,
                             @Nonnull ExternalFSOptionsRepresentation options, @Nullable Context context, boolean checkDuplicate) {
        var storage = storage(options);
        // The folder path is built from the parent and the name, then put into folder form.
        var folder = toFormattedFolder(FlatFileSystemUtil.getRelativePath(parentPath, folderName));
        // Any blob under the prefix counts as an existing folder, whether or not it has a marker.
        if (checkDuplicate && folderExists(storage, rootDirectory, folder)) {
            throw new ExternalFSException("Folder '%s' already exists".formatted(folder));
        }
        // An empty object named with the folder form marks the folder; listObjects hides this
        // object when listing that folder.
        storage.create(BlobInfo.newBuilder(rootDirectory, folder).build());
    }

    @Override
    @HandleExternalFileSystemException
    public void move(@Nonnull String rootDirectory, @Nonnull String sourcePath, @Nonnull String targetPath,
                     @Nonnull ExternalFileSystemObjectType objectType, @Nonnull ExternalFSOptionsRepresentation options,
                     @Nullable Context context) {
        var storage = storage(options);
        // A file move copies and then deletes the source, so the source survives if the copy
        // throws.
        if (objectType == ExternalFileSystemObjectType.FILE) {
            copy(storage, rootDirectory, sourcePath, rootDirectory, targetPath);
            storage.delete(BlobId.of(rootDirectory, sourcePath));
            return;
        }
        var source = toFormattedFolder(sourcePath);
        var target = toFormattedFolder(targetPath);
        // All blobs under the source prefix, nested ones and the marker included, are collected
        // before the loop, then rebased and moved one at a time: source 'a/', target 'b/' and
        // 'a/x/y' give 'b/x/y'. An error partway leaves the earlier blobs already moved.
        for (Blob blob : blobsUnder(storage, rootDirectory, source)) {
            copy(storage, rootDirectory, blob.getName(), rootDirectory, target + blob.getName().substring(source.length()));
            blob.delete();
        }
    }

    @Override
    @HandleExternalFileSystemException
    public void copy(@Nonnull String rootDirectory, @Nonnull String sourcePath, @Nonnull String targetRootDirectory,
                     @Nonnull String targetPath, @Nonnull ExternalFSOptionsRepresentation options, @Nullable Context context) {
        // The source and target buckets are reached with the same connection's credentials.
        copy(storage(options), rootDirectory, sourcePath, targetRootDirectory, targetPath);
    }

    private static void copy(Storage storage, String sourceBucket, String source, String targetBucket, String target) {
        // getResult waits until the rewrite has finished, so a large object is fully copied before
        // the call returns and before a move deletes its source.
        storage.copy(Storage.CopyRequest.of(BlobId.of(sourceBucket, source), BlobId.of(targetBucket, target))).getResult();
    }

    @Override
    @HandleExternalFileSystemException
    public void delete(@Nonnull String rootDirectory, @Nonnull String path, @Nonnull ExternalFSOptionsRepresentation options,
                       @Nullable Context context) {
        var storage = storage(options);
        // delete returns false when no blob has that name, and a name in folder form skips the
        // call; either case falls through to folder deletion.
        if (!isFolder(path) && storage.delete(BlobId.of(rootDirectory, path))) {
            return;
        }
        // The recursive listing is collected in full before any delete; an empty list means
        // nothing exists at the path.
        var blobs = blobsUnder(storage, rootDirectory, toFormattedFolder(path));
        if (blobs.isEmpty()) {
            throw ObjectNotFoundException.of(rootDirectory, path);
        }
        blobs.forEach(Blob::delete);
    }

    @Override
    @HandleExternalFileSystemException
    public ExternalFileSystemManager.ExternalFileSystemOutputStream openStream(@Nonnull String rootDirectory, @Nonnull String path,
                                                                               @Nonnull ExternalFSOptionsRepresentation options,
                                                                               @Nullable Context context) {
        // The writer is opened inside the intercepted call, but writes and close happen after it
        // returns, so their StorageExceptions are not converted. The caller must close the stream
        // to finish the upload.
        OutputStream out = Channels.newOutputStream(storage(options).writer(BlobInfo.newBuilder(rootDirectory, path).build()));
        return new ExternalFileSystemManager.ExternalFileSystemOutputStream() {
            @Override
            public void write(int b) throws IOException {
                out.write(b);
            }

            @Override
            public void write(byte[] b, int off, int len) throws IOException {
                out.write(b, off, len);
            }

            @Override
            public void close() throws IOException {
                out.close();
            }
        };
    }

    @Override
    public String getRootDirectory(@Nonnull ExternalFSOptionsRepresentation options) {
        // The first entered bucket is the default root; when none is entered the result is null.
        var buckets = propertiesService.read(options).buckets();
        return buckets.isEmpty() ? null : buckets.getFirst();
    }

    @Override
    @HandleExternalFileSystemException
    public Map<String, String> generatePresignedUris(@Nonnull Collection<String> paths, @Nonnull String rootDirectory,
                                                     @Nonnull ExternalFSOptionsRepresentation options) {
        var storage = storage(options);
        var uris = new LinkedHashMap<String, String>();
        // Each path gets its own V4 signed URL valid for one hour. Paths are not checked for
        // existence, and a repeated path keeps a single entry, in the caller's order.
        paths.forEach(path -> uris.put(path, storage.signUrl(BlobInfo.newBuilder(rootDirectory, path).build(), 1,
                TimeUnit.HOURS, Storage.SignUrlOption.withV4Signature()).toString()));
        return uris;
    }

    private static List<Blob> blobsUnder(Storage storage, String bucket, String prefix) {
        // iterateAll walks every page, and the result is collected into a list so that callers can
        // delete blobs while iterating over it.
        return StreamSupport.stream(storage.list(bucket, Storage.BlobListOption.prefix(prefix)).iterateAll().spliterator(), false)
                .toList();
    }

    private static boolean folderExists(Storage storage, String bucket, String folder) {
        // A single-entry page is enough: any blob whose name starts with the folder form makes the
        // folder exist.
        return storage.list(bucket, Storage.BlobListOption.prefix(folder), Storage.BlobListOption.pageSize(1))
                .getValues().iterator().hasNext();
    }

    private ExternalFileSystemObjectMetadata metadata(Blob blob) {
        // Directory entries from a delimited listing and names in folder form are folders with
        // size 0. The update time is kept whenever the SDK supplies one and is null otherwise.
        var folder = blob.isDirectory() || isFolder(blob.getName());
        return new ExternalFileSystemObjectMetadata(nameOf(blob.getName()), blob.getName(),
                folder || blob.getSize() == null ? 0L : blob.getSize(),
                blob.getUpdateTimeOffsetDateTime() == null ? null : blob.getUpdateTimeOffsetDateTime().toInstant(),
                folder ? ExternalFileSystemObjectType.FOLDER : ExternalFileSystemObjectType.FILE);
    }

    private String folderPrefix(@Nullable String path) {
        // The flat separator constant, an empty string or null all mean the top of the bucket;
        // only one leading '/' is stripped.
        if (path == null || path.isEmpty() || path.equals(DEFAULT_FLAT_FILE_SYSTEM_SEPARATOR)) {
            return "";
        }
        return toFormattedFolder(path.startsWith("/") ? path.substring(1) : path);
    }

    private static String nameOf(String key) {
        // One trailing '/' is removed, then the text after the last '/' is kept: 'a/b/' gives 'b',
        // and 'top' gives 'top'.
        var trimmed = key.endsWith("/") ? key.substring(0, key.length() - 1) : key;
        return trimmed.substring(trimmed.lastIndexOf('/') + 1);
    }

    private static String connectionProperties() {
        try {
            // Returns the node under CONNECTION_PROPERTY_KEY of the parsed definition, serialised
            // back to JSON text; a parse error becomes IllegalArgumentException.
            return new ObjectMapper().readTree(DEFINITION).get(CONNECTION_PROPERTY_KEY).toString();
        } catch (JsonProcessingException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
