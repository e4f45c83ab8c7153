/*
 * Every operation rebuilds its properties from the options, with the root directory as the bucket,
 * and takes a new client from s3ClientFactory. No connection state is shared between calls; only
 * the probe pool lives across them. Folder-looking paths are handled through key prefixes:
 * listings use the properties' delimiter to stay one level deep, while keysUnder walks every depth
 * for moves and deletes. Direct and streamed uploads are both written to a temporary file first,
 * so the SDK gets a file of known length, and the file is removed afterwards.
 */
package com.quabevel.pro.externalfs.core.s3;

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
import com.quabevel.pro.externalfs.core.exception.FunctionalityNotSupportedException;
import com.quabevel.pro.externalfs.core.exception.HandleExternalFileSystemException;
import com.quabevel.pro.externalfs.core.exception.UnhandledExternalFileSystemException;
import com.quabevel.pro.externalfs.core.model.ExternalFileSystemListObjectsResult;
import com.quabevel.pro.externalfs.core.model.ExternalFileSystemObject;
import com.quabevel.pro.externalfs.core.model.ExternalFileSystemObjectMetadata;
import com.quabevel.pro.externalfs.core.model.ExternalFileSystemStorage;
import com.quabevel.pro.externalfs.core.model.PaginationSettings;
import com.quabevel.pro.externalfs.core.s3.foundry.Messages;
import com.quabevel.pro.externalfs.core.service.ExternalFileSystem;
import com.amazonaws.AmazonServiceException;
import com.amazonaws.HttpMethod;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.model.Bucket;
import com.amazonaws.services.s3.model.DeleteObjectsRequest;
import com.amazonaws.services.s3.model.HeadBucketRequest;
import com.amazonaws.services.s3.model.ListObjectsV2Request;
import com.amazonaws.services.s3.model.ListObjectsV2Result;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.amazonaws.services.s3.model.S3Object;
import com.amazonaws.services.s3.model.S3ObjectSummary;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ForkJoinPool;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * All object operations of a store that speaks the S3 API. Buckets are the roots; folders are
 * key prefixes ending with "/", kept as zero-byte "folder/" objects when created empty. Subclasses
 * say how a connection's properties are read and how the store looks.
 */
public abstract class AbstractS3CompatibleFileSystem<P extends AbstractS3CompatibleProperties> implements ExternalFileSystem {

    /**
     * Option keys that hold the credentials; only the secret is also listed as secure.
     */
    protected static final Set<String> SENSITIVE_PROPERTIES =
            Set.of(AbstractS3CompatibleProperties.ACCESS_KEY_ID_PROP, AbstractS3CompatibleProperties.SECRET_ACCESS_KEY_PROP);
    protected static final Set<String> SECURE_PROPERTIES = Set.of(AbstractS3CompatibleProperties.SECRET_ACCESS_KEY_PROP);

    /**
     * Metadata type names offered by availableMetadata; metadataDetails matches on them and uses
     * the same name as the key of its one-entry result map.
     */
    private static final String BUCKETS_METADATA = "buckets";
    private static final String REGIONS_METADATA = "regions";
    /**
     * Serves both as the default listing page size and as the batch size in deleteFolder.
     */
    private static final int DEFAULT_PAGE_SIZE = 1000;
    /**
     * Presigned URLs expire one hour after generatePresignedUris is called.
     */
    private static final Duration PRESIGNED_URL_VALIDITY = Duration.ofHours(1);

    protected final S3ClientFactory s3ClientFactory;
    // Bucket probes run here rather than in the common pool, so slow stores don't starve others.
    protected final ForkJoinPool customThreadPool = new ForkJoinPool(8);

    protected AbstractS3CompatibleFileSystem(S3ClientFactory s3ClientFactory) {
        this.s3ClientFactory = s3ClientFactory;
    }

    protected abstract FileSystemType getType();

    protected abstract IconSet getStorageIconSet();

    public abstract P createProperties(@Nonnull ExternalFSOptionsRepresentation options);

    public abstract P createProperties(@Nonnull ExternalFSOptionsRepresentation options, String bucket);

    /**
     * A new client on every call; each method reuses the local it got, but nothing is kept between
     * methods.
     */
    private AmazonS3 client(P properties) {
        return s3ClientFactory.createClient(properties);
    }

    /**
     * The buckets entered on the connection: its list of buckets, else its single bucket.
     */
    protected List<String> extractBucketNames(P properties) {
        var buckets = properties.getBuckets();
        // A list of only blank entries counts as none, so the single bucket is tried. For example,
        // ["", " "] with bucket "b" gives ["b"], while ["a", " ", "c"] gives ["a", "c"].
        if (buckets != null && buckets.stream().anyMatch(b -> !b.isBlank())) {
            return buckets.stream().filter(b -> !b.isBlank()).toList();
        }
        var bucket = properties.getBucket();
        // An empty list means no bucket was entered; callers then fall back to the whole account.
        return bucket == null || bucket.isBlank() ? List.of() : List.of(bucket);
    }

    /**
     * Only empty credentials produce a failure result; any SDK error from the calls below leaves
     * the method as an exception.
     */
    @Override
    @HandleExternalFileSystemException
    public ConnectionTestResultRepresentation tryConnect(@Nonnull ExternalFSOptionsRepresentation options,
                                                         @Nullable Context context) {
        P properties = createProperties(options);
        if (properties.areCredentialsEmpty()) {
            return ConnectionTestResultRepresentation.failure(Messages.credentialsNotSpecified(getType().label));
        }
        var client = client(properties);
        var configured = extractBucketNames(properties);
        if (configured.isEmpty()) {
            // With no bucket entered, listing the account's buckets is what checks the
            // credentials.
            client.listBuckets();
        } else {
            // Every bucket entered must exist and be readable; the first that isn't fails the test. A
            // listing is asked rather than HeadBucket, whose bodiless answer hides the error code.
            configured.forEach(bucket -> client.listObjectsV2(new ListObjectsV2Request().withBucketName(bucket).withMaxKeys(1)));
        }
        // Reached only when every call above returned without throwing.
        return ConnectionTestResultRepresentation.success();
    }

    @Override
    @HandleExternalFileSystemException
    public StorageInfoRepresentation listStorageInfo(@Nonnull ExternalFSOptionsRepresentation options,
                                                     @Nullable Context context) {
        // The probe result is passed negated, so an inaccessible bucket is still listed, only
        // flagged.
        var storages = buckets(options, true).stream()
                .map(bucket -> new StorageRepresentation(bucket.getStorageName(), bucket.isWritable(), null,
                        !bucket.isAccessible()))
                .toList();
        return new StorageInfoRepresentation(getStorageIconSet(), storages);
    }

    /**
     * The entered buckets, or all the account's buckets when none is entered. With
     * checkAccessibility each is probed, in parallel, and marked accessible or not.
     */
    protected List<ExternalFileSystemStorage> buckets(ExternalFSOptionsRepresentation options, boolean checkAccessibility) {
        // Built without a bucket, since this method works across all of them.
        P properties = createProperties(options);
        var client = client(properties);
        var configured = extractBucketNames(properties);
        var names = configured.isEmpty()
                ? client.listBuckets().stream().map(Bucket::getName).toList()
                : configured;
        // Without probing, every name is returned as is, with true passed for it.
        if (!checkAccessibility) {
            return names.stream().map(name -> new ExternalFileSystemStorage(name, true)).toList();
        }
        try {
            // Running the parallel stream inside a task submitted to customThreadPool makes its
            // work run on that pool's eight threads. get() blocks until every probe is done, and
            // toList keeps the order of names.
            return customThreadPool.submit(() -> names.parallelStream()
                    .map(name -> new ExternalFileSystemStorage(name, isAccessible(client, name), true))
                    .toList()).get();
        } catch (InterruptedException e) {
            // Restores the interrupt flag before converting to an unchecked exception.
            Thread.currentThread().interrupt();
            throw new UnhandledExternalFileSystemException(e.getMessage(), e);
        } catch (ExecutionException e) {
            // isAccessible swallows service errors, so what arrives here is anything else a probe
            // threw, such as an SdkClientException when the endpoint can't be reached. The cause's
            // message is the one reported.
            throw new UnhandledExternalFileSystemException(e.getCause().getMessage(), e);
        }
    }

    /**
     * Any error answer from the service, 403 and 404 alike, counts as inaccessible. Client-side
     * failures are not caught and end in the ExecutionException branch of buckets.
     */
    private static boolean isAccessible(AmazonS3 client, String bucket) {
        try {
            client.headBucket(new HeadBucketRequest(bucket));
            return true;
        } catch (AmazonServiceException e) {
            return false;
        }
    }

    @Override
    public List<Object> availableMetadata(@Nonnull ExternalFSOptionsRepresentation options) {
        return List.of(BUCKETS_METADATA, REGIONS_METADATA);
    }

    @Override
    @HandleExternalFileSystemException
    public Map<String, Object> metadataDetails(@Nonnull String metadataType, @Nonnull ExternalFSOptionsRepresentation options,
                                               @Nullable Context context) {
        // Buckets are listed without probing; regions are every name in the SDK's Regions enum,
        // whatever the connection.
        return switch (metadataType) {
            case BUCKETS_METADATA -> Map.of(BUCKETS_METADATA, buckets(options, false).stream()
                    .map(ExternalFileSystemStorage::getStorageName).toList());
            case REGIONS_METADATA -> Map.of(REGIONS_METADATA, Arrays.stream(Regions.values()).map(Regions::getName).toList());
            // Any other name, including a differently spelled form of the two above, ends here.
            default -> throw new FunctionalityNotSupportedException("Unknown metadata: " + metadataType);
        };
    }

    @Override
    @HandleExternalFileSystemException
    public ExternalFileSystemListObjectsResult listObjects(@Nonnull String rootDirectory, @Nullable String path,
                                                           @Nullable PaginationSettings paginationSettings,
                                                           @Nonnull ExternalFSOptionsRepresentation options,
                                                           @Nullable Context context) {
        // The root directory is the bucket name for all object operations.
        P properties = createProperties(options, rootDirectory);
        // Null, "" and "/" list the bucket root with an empty prefix.
        var prefix = folderPrefix(path);
        // With the delimiter, keys more than one level down come back folded into common prefixes,
        // so only direct children are returned.
        var request = new ListObjectsV2Request().withBucketName(rootDirectory).withPrefix(prefix)
                .withDelimiter(properties.delimiter()).withMaxKeys(DEFAULT_PAGE_SIZE);
        if (paginationSettings != null) {
            // A null page size or start key leaves the default in place. Paging resumes after a
            // key through startAfter, since no continuation token is carried between calls.
            Optional.ofNullable(paginationSettings.getPageSize()).ifPresent(request::setMaxKeys);
            Optional.ofNullable(paginationSettings.getStartAfter()).ifPresent(request::setStartAfter);
        }
        ListObjectsV2Result result = client(properties).listObjectsV2(request);
        var objects = new ArrayList<ExternalFileSystemObjectMetadata>();
        // Common prefixes become folders with size 0 and no date, placed ahead of the files.
        for (String folder : result.getCommonPrefixes()) {
            objects.add(new ExternalFileSystemObjectMetadata(nameOf(folder), folder, 0L, null,
                    ExternalFileSystemObjectType.FOLDER));
        }
        for (S3ObjectSummary summary : result.getObjectSummaries()) {
            // The folder's own marker object is the folder itself, not one of its entries.
            if (!summary.getKey().equals(prefix)) {
                // nameOf keeps the last segment: "docs/a.txt" gives "a.txt".
                objects.add(new ExternalFileSystemObjectMetadata(nameOf(summary.getKey()), summary.getKey(),
                        summary.getSize(), instant(summary.getLastModified()), ExternalFileSystemObjectType.FILE));
            }
        }
        // isTruncated tells the caller that more entries follow the last one returned.
        return new ExternalFileSystemListObjectsResult(objects, properties.absolutePath(prefix), result.isTruncated());
    }

    @Override
    @HandleExternalFileSystemException
    public ExternalFileSystemObjectMetadata objectInfo(@Nonnull String rootDirectory, @Nonnull String path,
                                                       @Nonnull ExternalFSOptionsRepresentation options,
                                                       @Nullable Context context) {
        P properties = createProperties(options, rootDirectory);
        var client = client(properties);
        // A path that doesn't look like a folder is tried as an object first, and only a 404 falls
        // through. So "docs", with no such object but keys under the folder "docs", is reported as
        // a folder. Other errors propagate.
        if (!isFolder(path)) {
            try {
                ObjectMetadata metadata = client.getObjectMetadata(rootDirectory, path);
                return new ExternalFileSystemObjectMetadata(nameOf(path), path, metadata.getContentLength(),
                        instant(metadata.getLastModified()), ExternalFileSystemObjectType.FILE);
            } catch (AmazonServiceException e) {
                if (e.getStatusCode() != 404) {
                    throw e;
                }
            }
        }
        // A folder exists whenever any key lies under its prefix.
        var folder = toFormattedFolder(path);
        if (folderExists(client, rootDirectory, folder)) {
            return new ExternalFileSystemObjectMetadata(nameOf(folder), folder, 0L, null, ExternalFileSystemObjectType.FOLDER);
        }
        // Reached when neither an object nor a non-empty prefix matched.
        throw ObjectNotFoundException.of(rootDirectory, path);
    }

    @Override
    @HandleExternalFileSystemException
    public boolean exists(@Nonnull String rootDirectory, @Nonnull String path,
                          @Nonnull ExternalFSOptionsRepresentation options, @Nullable Context context) {
        var client = client(createProperties(options, rootDirectory));
        // The object check is skipped for folder-looking paths. For other paths, a missing object
        // still lets the path count as a folder.
        return (!isFolder(path) && client.doesObjectExist(rootDirectory, path))
                || folderExists(client, rootDirectory, toFormattedFolder(path));
    }

    /**
     * Any key under the prefix counts, so a folder exists even without a marker object. One key is
     * enough, hence maxKeys 1.
     */
    private static boolean folderExists(AmazonS3 client, String bucket, String folder) {
        return client.listObjectsV2(new ListObjectsV2Request().withBucketName(bucket).withPrefix(folder).withMaxKeys(1))
                .getKeyCount() > 0;
    }

    @Override
    @HandleExternalFileSystemException
    public ExternalFileSystemObject download(@Nonnull String rootDirectory, @Nonnull String path,
                                             @Nonnull ExternalFSOptionsRepresentation options, @Nullable Context context) {
        // The content stream is returned open. The caller must close it, as the SDK holds the HTTP
        // connection until then.
        S3Object object = client(createProperties(options, rootDirectory)).getObject(rootDirectory, path);
        var metadata = new ExternalFileSystemObjectMetadata(nameOf(path), path,
                object.getObjectMetadata().getContentLength(), instant(object.getObjectMetadata().getLastModified()),
                ExternalFileSystemObjectType.FILE);
        return new ExternalFileSystemObject(metadata, object.getObjectContent());
    }

    @Override
    @HandleExternalFileSystemException
    public void upload(@Nonnull String rootDirectory, @Nonnull String path, @Nonnull InputStream content,
                       @Nonnull ExternalFSOptionsRepresentation options, @Nullable Context context) {
        var client = client(createProperties(options, rootDirectory));
        // The length must be known before sending, or the SDK holds the whole content in memory.
        Path buffer = null;
        try {
            // The whole input is copied to disk first; the caller's stream is read to its end but
            // not closed here.
            buffer = Files.createTempFile("upload", ".part");
            try (OutputStream out = Files.newOutputStream(buffer)) {
                content.transferTo(out);
            }
            // Passing a File lets the SDK take the length from it.
            client.putObject(rootDirectory, path, buffer.toFile());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } finally {
            // Runs on success and on failure; buffer is still null when createTempFile itself
            // failed.
            deleteQuietly(buffer);
        }
    }

    @Override
    @HandleExternalFileSystemException
    public void createFolder(@Nonnull String rootDirectory, @Nonnull String parentPath, @Nonnull String folderName,
                             @Nonnull ExternalFSOptionsRepresentation options, @Nullable Context context,
                             boolean checkDuplicate) {
        var client = client(createProperties(options, rootDirectory));
        // The parent path and the folder name are joined, then formatted as a folder key.
        var folder = toFormattedFolder(FlatFileSystemUtil.getRelativePath(parentPath, folderName));
        // With checkDuplicate off, an existing folder's marker is simply written again. With it
        // on, any key under the prefix counts as a duplicate, marker or not.
        if (checkDuplicate && folderExists(client, rootDirectory, folder)) {
            throw new ExternalFSException("Folder '%s' already exists".formatted(folder));
        }
        var metadata = new ObjectMetadata();
        // A zero length lets the SDK send the empty body without buffering it to measure.
        metadata.setContentLength(0);
        client.putObject(rootDirectory, folder, new ByteArrayInputStream(new byte[0]), metadata);
    }

    @Override
    @HandleExternalFileSystemException
    public void move(@Nonnull String rootDirectory, @Nonnull String sourcePath, @Nonnull String targetPath,
                     @Nonnull ExternalFileSystemObjectType objectType,
                     @Nonnull ExternalFSOptionsRepresentation options, @Nullable Context context) {
        P properties = createProperties(options, rootDirectory);
        var client = client(properties);
        if (objectType == ExternalFileSystemObjectType.FILE) {
            // A file move is a copy followed by a delete; if the delete throws, the object exists
            // at both paths.
            client.copyObject(rootDirectory, sourcePath, rootDirectory, targetPath);
            client.deleteObject(rootDirectory, sourcePath);
            return;
        }
        var source = toFormattedFolder(sourcePath);
        var target = toFormattedFolder(targetPath);
        // Each key keeps its part below the source folder: with source "a/" and target "b/", key
        // "a/x/y.txt" is copied to "b/x/y.txt". All copies complete before any delete, so a failed
        // copy leaves the source whole.
        keysUnder(client, rootDirectory, source).forEach(key ->
                client.copyObject(rootDirectory, key, rootDirectory, target + key.substring(source.length())));
        // Deletion goes through deleteFolder, which lists the source keys anew from
        // properties.bucket().
        deleteFolder(source, properties);
    }

    @Override
    @HandleExternalFileSystemException
    public void copy(@Nonnull String sourceRootDirectory, @Nonnull String sourcePath, @Nonnull String targetRootDirectory,
                     @Nonnull String targetPath, @Nonnull ExternalFSOptionsRepresentation options, @Nullable Context context) {
        // A single copyObject call with the source root's client, so the path is copied as one key
        // and folders are not walked.
        client(createProperties(options, sourceRootDirectory))
                .copyObject(sourceRootDirectory, sourcePath, targetRootDirectory, targetPath);
    }

    @Override
    @HandleExternalFileSystemException
    public void delete(@Nonnull String rootDirectory, @Nonnull String path,
                       @Nonnull ExternalFSOptionsRepresentation options, @Nullable Context context) {
        P properties = createProperties(options, rootDirectory);
        var client = client(properties);
        // Order matters here. A folder-looking path is deleted without an existence check, so an
        // absent folder deletes nothing and raises no error. A plain path is tried as an object,
        // then as a folder, and only then reported missing.
        if (isFolder(path)) {
            deleteFolder(path, properties);
        } else if (client.doesObjectExist(rootDirectory, path)) {
            client.deleteObject(rootDirectory, path);
        } else if (folderExists(client, rootDirectory, toFormattedFolder(path))) {
            deleteFolder(toFormattedFolder(path), properties);
        } else {
            throw ObjectNotFoundException.of(rootDirectory, path);
        }
    }

    /**
     * Deletes every object under the folder path in the properties' bucket, the folder's marker
     * included.
     */
    public void deleteFolder(@Nonnull String path, @Nonnull P properties) {
        var client = client(properties);
        // Every key is gathered into memory before the first delete.
        var keys = keysUnder(client, properties.bucket(), toFormattedFolder(path));
        // DeleteObjects takes at most 1000 keys a request.
        for (int from = 0; from < keys.size(); from += DEFAULT_PAGE_SIZE) {
            // Keys go in slices of DEFAULT_PAGE_SIZE: 2500 keys give the slices 0 to 1000, 1000 to
            // 2000 and 2000 to 2500.
            var batch = keys.subList(from, Math.min(keys.size(), from + DEFAULT_PAGE_SIZE)).stream()
                    .map(DeleteObjectsRequest.KeyVersion::new).toList();
            client.deleteObjects(new DeleteObjectsRequest(properties.bucket()).withKeys(batch));
        }
    }

    /**
     * Without a delimiter, keys at every depth are gathered; pages follow continuation tokens
     * until a result is not truncated.
     */
    private static List<String> keysUnder(AmazonS3 client, String bucket, String prefix) {
        var keys = new ArrayList<String>();
        var request = new ListObjectsV2Request().withBucketName(bucket).withPrefix(prefix);
        ListObjectsV2Result result;
        do {
            result = client.listObjectsV2(request);
            result.getObjectSummaries().forEach(summary -> keys.add(summary.getKey()));
            // On the last page the token is null, and the loop ends on isTruncated instead.
            request.setContinuationToken(result.getNextContinuationToken());
        } while (result.isTruncated());
        return keys;
    }

    @Override
    @HandleExternalFileSystemException
    public ExternalFileSystemManager.ExternalFileSystemOutputStream openStream(@Nonnull String rootDirectory, @Nonnull String path,
                                                                               @Nonnull ExternalFSOptionsRepresentation options,
                                                                               @Nullable Context context) {
        var client = client(createProperties(options, rootDirectory));
        try {
            // Nothing reaches the store until close; then the temporary file is uploaded to path
            // and deleted.
            return new TemporaryFileOutputStream(Files.createTempFile("stream", ".part"),
                    file -> client.putObject(rootDirectory, path, file.toFile()));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public String getRootDirectory(@Nonnull ExternalFSOptionsRepresentation options) {
        var configured = extractBucketNames(createProperties(options));
        // The first entered bucket, or null when none is entered.
        return configured.isEmpty() ? null : configured.getFirst();
    }

    @Override
    @HandleExternalFileSystemException
    public Map<String, String> generatePresignedUris(@Nonnull Collection<String> paths, @Nonnull String rootDirectory,
                                                     @Nonnull ExternalFSOptionsRepresentation options) {
        var client = client(createProperties(options, rootDirectory));
        // One expiry time is shared by every URL.
        var expiration = Date.from(Instant.now().plus(PRESIGNED_URL_VALIDITY));
        var uris = new LinkedHashMap<String, String>();
        // Keyed by path in the collection's order; a repeated path keeps one entry, holding its
        // last URL.
        paths.forEach(path -> uris.put(path, client.generatePresignedUrl(rootDirectory, path, expiration, HttpMethod.GET).toString()));
        return uris;
    }

    /**
     * "" and "/" are the bucket's root; any other path is taken as a folder.
     */
    private String folderPrefix(@Nullable String path) {
        if (path == null || path.isEmpty() || path.equals(DEFAULT_FLAT_FILE_SYSTEM_SEPARATOR)) {
            return "";
        }
        // A leading "/" is dropped before formatting, so "/docs" is handled as "docs".
        var relative = path.startsWith(DEFAULT_FLAT_FILE_SYSTEM_SEPARATOR) ? path.substring(1) : path;
        return toFormattedFolder(relative);
    }

    private static String nameOf(String key) {
        // For example, "docs/sub/" trims to "docs/sub" and gives "sub". A key with no separator,
        // "top", gives "top", since lastIndexOf returns -1.
        var trimmed = key.endsWith(DEFAULT_FLAT_FILE_SYSTEM_SEPARATOR) ? key.substring(0, key.length() - 1) : key;
        return trimmed.substring(trimmed.lastIndexOf(DEFAULT_FLAT_FILE_SYSTEM_SEPARATOR) + 1);
    }

    @Nullable
    private static Instant instant(@Nullable Date date) {
        return date == null ? null : date.toInstant();
    }

    private static void deleteQuietly(@Nullable Path file) {
        try {
            // file is null when the temporary file was never created.
            if (file != null) {
                Files.deleteIfExists(file);
            }
        } catch (IOException ignored) {
            // a left-over temporary file is removed by the system
        }
    }

    /**
     * Collects what is written in a temporary file and stores it as the object on close.
     */
    private static final class TemporaryFileOutputStream extends ExternalFileSystemManager.ExternalFileSystemOutputStream {
        private final Path file;
        private final OutputStream out;
        private final java.util.function.Consumer<Path> onClose;
        /**
         * Guards close so the file is uploaded at most once.
         */
        private boolean closed;

        private TemporaryFileOutputStream(Path file, java.util.function.Consumer<Path> onClose) throws IOException {
            this.file = file;
            this.out = Files.newOutputStream(file);
            this.onClose = onClose;
        }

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
            if (closed) {
                return;
            }
            // Set before the work, so a close whose upload failed is not retried by a second
            // close.
            closed = true;
            try {
                out.close();
                // The file stream is closed first so every byte is on disk before the upload reads
                // it. If the upload throws, finally still removes the file and the exception
                // propagates.
                onClose.accept(file);
            } finally {
                deleteQuietly(file);
            }
        }
    }
}
