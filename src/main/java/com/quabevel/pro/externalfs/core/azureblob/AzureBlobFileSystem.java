/*
 * Maps the generic external file system operations onto Azure Blob Storage. Each operation gets a
 * container or service client for the connection's properties through BlobClientProvider, runs the
 * SDK call inside call(), and returns the project's models. A name in folder form is treated as a
 * folder, and any blob whose name starts with that form proves the folder exists. Copies run on
 * the service side from a short-lived read-only signed URL, and moves are copies followed by
 * deletes. Store errors are mapped here, because ExternalFileSystemErrorHandler does not catch
 * this SDK's exceptions.
 */
package com.quabevel.pro.externalfs.core.azureblob;

import com.quabevel.pro.common.exceptions.PermissionDeniedException;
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
import com.quabevel.pro.externalfs.core.exception.UnhandledExternalFileSystemException;
import com.quabevel.pro.externalfs.core.model.ExternalFileSystemInfo;
import com.quabevel.pro.externalfs.core.model.ExternalFileSystemListObjectsResult;
import com.quabevel.pro.externalfs.core.model.ExternalFileSystemObject;
import com.quabevel.pro.externalfs.core.model.ExternalFileSystemObjectMetadata;
import com.quabevel.pro.externalfs.core.model.PaginationSettings;
import com.quabevel.pro.externalfs.core.service.ExternalFileSystem;
import com.quabevel.pro.externalfs.view.connection.editor.azureblob.AzureBlobConnectionEditorView;
import com.azure.storage.blob.BlobContainerClient;
import com.azure.storage.blob.BlobServiceClient;
import com.azure.storage.blob.models.BlobContainerItem;
import com.azure.storage.blob.models.BlobItem;
import com.azure.storage.blob.models.BlobStorageException;
import com.azure.storage.blob.models.ListBlobsOptions;
import com.azure.storage.blob.sas.BlobSasPermission;
import com.azure.storage.blob.sas.BlobServiceSasSignatureValues;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.inject.Inject;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Azure Blob Storage: containers are the roots, folders are name prefixes ending with "/".
 */
public class AzureBlobFileSystem implements ExternalFileSystem {

    /**
     * Definition text of the connection editor, read once when the class loads;
     * connectionProperties and extractPossibleProperties both parse it.
     */
    private static final String DEFINITION = new AzureBlobConnectionEditorView().getDefinition();
    private static final String CONTAINERS = "containers";
    /**
     * The account key is the only property listed, and the set is passed twice to the info below.
     */
    private static final Set<String> SECURE_PROPERTIES = Set.of(BlobClientProvider.ACCOUNT_KEY);
    /**
     * Objects per listing page when the caller gives no page size.
     */
    private static final int DEFAULT_PAGE_SIZE = 1000;

    /**
     * Icon pair attached to every container that listStorageInfo returns.
     */
    private final IconSet storageIconSet = new IconSet("/assets/azureblob/container.svg", "/assets/azureblob/container_error.svg");
    /**
     * Built for each instance during construction, so an unparsable definition makes construction
     * fail. Listings are reported as paginated with pages of 100, and the name pattern passed
     * along matches only non-empty strings that contain no backslash.
     */
    private final ExternalFileSystemInfo info = new ExternalFileSystemInfo(FileSystemType.AZURE_BLOB,
            new IconSet("/assets/azureblob/azureblob.svg", "/assets/azureblob/azureblob_error.svg"), DEFINITION,
            SECURE_PROPERTIES, SECURE_PROPERTIES,
            new ExternalFileSystemPlatformCapabilities(new ExternalFileSystemBrowsingCapabilities(true, 100),
                    connectionProperties(), extractPossibleProperties(DEFINITION), "^[^\\\\]+$", List.of()));

    private final BlobClientProvider clientProvider;

    @Inject
    public AzureBlobFileSystem(BlobClientProvider clientProvider) {
        this.clientProvider = clientProvider;
    }

    @Override
    public boolean canHandle(@Nullable FileSystemType type) {
        return type == FileSystemType.AZURE_BLOB;
    }

    @Override
    public ExternalFileSystemInfo info() {
        return info;
    }

    /**
     * Client for one container of the connection's account. BlobClientProvider builds a new
     * service client on every call, so operations share no client.
     */
    private BlobContainerClient container(ExternalFSOptionsRepresentation options, String container) {
        return clientProvider.serviceClient(options.getProperties()).getBlobContainerClient(container);
    }

    /** The containers entered on the connection, else all of the account's; a missing one fails. */
    private List<String> containers(ExternalFSOptionsRepresentation options) {
        BlobServiceClient service = clientProvider.serviceClient(options.getProperties());
        var entered = options.getProperties().get(CONTAINERS);
        // A missing or blank property lists every container of the account, across all pages.
        if (entered == null || entered.isBlank()) {
            return service.listBlobContainers().stream().map(BlobContainerItem::getName).toList();
        }
        // Entries are split on commas, trimmed, and empty ones are dropped: 'logs, data,,' gives
        // [logs, data].
        var names = Arrays.stream(entered.split(",")).map(String::trim).filter(n -> !n.isEmpty()).toList();
        // Each entered container costs its own existence request; the first missing one throws
        // ObjectNotFoundException with an empty path.
        names.forEach(name -> {
            if (!service.getBlobContainerClient(name).exists()) {
                throw ObjectNotFoundException.of(name, "");
            }
        });
        return names;
    }

    @Override
    public ConnectionTestResultRepresentation tryConnect(@Nonnull ExternalFSOptionsRepresentation options, @Nullable Context context) {
        // The container list is fetched only for its side effect: a missing container, a bad key
        // or refused access throws, and otherwise the connection counts as working.
        call(() -> containers(options));
        return ConnectionTestResultRepresentation.success();
    }

    @Override
    public StorageInfoRepresentation listStorageInfo(@Nonnull ExternalFSOptionsRepresentation options, @Nullable Context context) {
        // No per-container access check is made, so every container is reported as writable,
        // accessible and without a display name.
        return new StorageInfoRepresentation(storageIconSet, call(() -> containers(options)).stream()
                .map(name -> new StorageRepresentation(name, true, null, false)).toList());
    }

    @Override
    public List<Object> availableMetadata(@Nonnull ExternalFSOptionsRepresentation options) {
        return List.of(CONTAINERS);
    }

    @Override
    public Map<String, Object> metadataDetails(@Nonnull String path, @Nonnull ExternalFSOptionsRepresentation options,
                                               @Nullable Context context) {
        // 'containers' is the only metadata key, and details for any other path are refused.
        if (!CONTAINERS.equals(path)) {
            throw new FunctionalityNotSupportedException("Unknown metadata: " + path);
        }
        return Map.of(CONTAINERS, call(() -> containers(options)));
    }

    @Override
    public ExternalFileSystemListObjectsResult listObjects(@Nonnull String rootDirectory, @Nullable String path,
                                                           @Nullable PaginationSettings paginationSettings,
                                                           @Nonnull ExternalFSOptionsRepresentation options,
                                                           @Nullable Context context) {
        // Root requests (null, empty or '/') list from the top of the container. Any other path
        // loses one leading '/' and is put into folder form, so 'docs' and '/docs' give the same
        // prefix.
        var prefix = path == null || path.isEmpty() || path.equals("/") ? ""
                : toFormattedFolder(path.startsWith("/") ? path.substring(1) : path);
        var pageSize = paginationSettings == null || paginationSettings.getPageSize() == null
                ? DEFAULT_PAGE_SIZE : paginationSettings.getPageSize();
        // startAfter is compared with blob names as a plain string; null means the page starts at
        // the beginning.
        var startAfter = paginationSettings == null ? null : paginationSettings.getStartAfter();
        return call(() -> {
            var objects = new ArrayList<ExternalFileSystemObjectMetadata>();
            var truncated = false;
            // The listing has no start-after marker, so the entries up to it are skipped here.
            for (BlobItem item : container(options, rootDirectory).listBlobsByHierarchy("/",
                    new ListBlobsOptions().setPrefix(prefix), null)) {
                // With '/' as the delimiter, the listing yields direct children and yields
                // sub-folders as prefix items. The folder's own marker blob, whose name equals the
                // prefix, is skipped, and so is every name at or before startAfter. Because each
                // page walks the listing from its start, later pages cost more requests.
                if (item.getName().equals(prefix) || (startAfter != null && item.getName().compareTo(startAfter) <= 0)) {
                    continue;
                }
                // The check runs before adding, so truncated is set only when a further entry
                // exists. With page size 2 and entries a, b, c, the page holds a and b and c sets
                // truncated; with only a and b it stays false.
                if (objects.size() == pageSize) {
                    truncated = true;
                    break;
                }
                objects.add(metadata(item));
            }
            return new ExternalFileSystemListObjectsResult(objects, "az://%s/%s".formatted(rootDirectory, prefix), truncated);
        });
    }

    @Override
    public ExternalFileSystemObjectMetadata objectInfo(@Nonnull String rootDirectory, @Nonnull String path,
                                                       @Nonnull ExternalFSOptionsRepresentation options, @Nullable Context context) {
        return call(() -> {
            var container = container(options, rootDirectory);
            // A path in folder form skips the blob lookup. Checking existence and reading
            // properties are two separate requests.
            if (!isFolder(path) && container.getBlobClient(path).exists()) {
                var properties = container.getBlobClient(path).getProperties();
                return new ExternalFileSystemObjectMetadata(nameOf(path), path, properties.getBlobSize(),
                        properties.getLastModified().toInstant(), ExternalFileSystemObjectType.FILE);
            }
            // Otherwise the path counts as a folder when any blob name starts with its folder
            // form, whether or not a marker exists; folders carry size 0 and no modification time.
            var folder = toFormattedFolder(path);
            if (folderExists(container, folder)) {
                return new ExternalFileSystemObjectMetadata(nameOf(folder), folder, 0L, null, ExternalFileSystemObjectType.FOLDER);
            }
            throw ObjectNotFoundException.of(rootDirectory, path);
        });
    }

    @Override
    public boolean exists(@Nonnull String rootDirectory, @Nonnull String path, @Nonnull ExternalFSOptionsRepresentation options,
                          @Nullable Context context) {
        return call(() -> {
            var container = container(options, rootDirectory);
            // Makes the same decision as objectInfo without fetching properties: a blob at the
            // exact name, or else any blob under the folder form.
            return (!isFolder(path) && container.getBlobClient(path).exists()) || folderExists(container, toFormattedFolder(path));
        });
    }

    @Override
    public ExternalFileSystemObject download(@Nonnull String rootDirectory, @Nonnull String path,
                                             @Nonnull ExternalFSOptionsRepresentation options, @Nullable Context context) {
        // objectInfo runs first, so a missing path fails with ObjectNotFoundException before any
        // stream is opened, and the result carries size and time.
        var metadata = objectInfo(rootDirectory, path, options, context);
        // The caller owns the returned input stream and must close it.
        return call(() -> new ExternalFileSystemObject(metadata, container(options, rootDirectory).getBlobClient(path).openInputStream()));
    }

    @Override
    public void upload(@Nonnull String rootDirectory, @Nonnull String path, @Nonnull InputStream content,
                       @Nonnull ExternalFSOptionsRepresentation options, @Nullable Context context) {
        call(() -> {
            // The output stream overwrites any existing blob. The content is copied until it ends,
            // and closing the output at the end of the try block finishes the write; the caller's
            // input stream is left open.
            try (var out = container(options, rootDirectory).getBlobClient(path).getBlockBlobClient().getBlobOutputStream(true)) {
                content.transferTo(out);
            } catch (java.io.IOException e) {
                // A Supplier cannot throw checked exceptions, so I/O errors leave as
                // UncheckedIOException, which call does not remap.
                throw new java.io.UncheckedIOException(e);
            }
            return null;
        });
    }

    @Override
    public void createFolder(@Nonnull String rootDirectory, @Nonnull String parentPath, @Nonnull String folderName,
                             @Nonnull ExternalFSOptionsRepresentation options, @Nullable Context context, boolean checkDuplicate) {
        // The folder path is built from the parent and the name, then put into folder form before
        // any request.
        var folder = toFormattedFolder(FlatFileSystemUtil.getRelativePath(parentPath, folderName));
        call(() -> {
            var container = container(options, rootDirectory);
            // The duplicate check is true when any blob lies under the prefix, not only a marker,
            // so a folder implied by files also counts as existing.
            if (checkDuplicate && folderExists(container, folder)) {
                throw new ExternalFSException("Folder '%s' already exists".formatted(folder));
            }
            // The folder is marked by an empty blob named with the folder form, overwriting any
            // existing marker; listObjects skips this blob when listing the folder itself.
            container.getBlobClient(folder).upload(new ByteArrayInputStream(new byte[0]), 0, true);
            return null;
        });
    }

    @Override
    public void move(@Nonnull String rootDirectory, @Nonnull String sourcePath, @Nonnull String targetPath,
                     @Nonnull ExternalFileSystemObjectType objectType, @Nonnull ExternalFSOptionsRepresentation options,
                     @Nullable Context context) {
        call(() -> {
            var container = container(options, rootDirectory);
            // A file move is a copy followed by a delete of the source; if the copy throws, the
            // source is never deleted.
            if (objectType == ExternalFileSystemObjectType.FILE) {
                copy(container, sourcePath, container, targetPath);
                container.getBlobClient(sourcePath).delete();
                return null;
            }
            var source = toFormattedFolder(sourcePath);
            var target = toFormattedFolder(targetPath);
            // Lists every blob under the source prefix without a delimiter, so nested blobs and
            // the marker are included, and rebases each name: source 'a/', target 'b/' and blob
            // 'a/x/y.txt' give 'b/x/y.txt'. Blobs are copied and deleted one at a time, so an
            // error partway leaves the earlier blobs already moved.
            for (BlobItem item : container.listBlobs(new ListBlobsOptions().setPrefix(source), null)) {
                copy(container, item.getName(), container, target + item.getName().substring(source.length()));
                container.getBlobClient(item.getName()).delete();
            }
            return null;
        });
    }

    @Override
    public void copy(@Nonnull String rootDirectory, @Nonnull String sourcePath, @Nonnull String targetRootDirectory,
                     @Nonnull String targetPath, @Nonnull ExternalFSOptionsRepresentation options, @Nullable Context context) {
        call(() -> {
            // Both containers are reached with the same connection, so the copy stays within one
            // storage account.
            copy(container(options, rootDirectory), sourcePath, container(options, targetRootDirectory), targetPath);
            return null;
        });
    }

    /**
     * The copy runs on the service side from a URL. The source gets a read-only SAS valid for one
     * hour so the service can read it, and the target blob is overwritten if it exists.
     */
    private static void copy(BlobContainerClient source, String sourcePath, BlobContainerClient target, String targetPath) {
        var blob = source.getBlobClient(sourcePath);
        var sas = blob.generateSas(new BlobServiceSasSignatureValues(OffsetDateTime.now().plusHours(1),
                new BlobSasPermission().setReadPermission(true)));
        target.getBlobClient(targetPath).getBlockBlobClient().uploadFromUrl(blob.getBlobUrl() + "?" + sas, true);
    }

    @Override
    public void delete(@Nonnull String rootDirectory, @Nonnull String path, @Nonnull ExternalFSOptionsRepresentation options,
                       @Nullable Context context) {
        call(() -> {
            var container = container(options, rootDirectory);
            // deleteIfExists returns false for a missing blob, and a name in folder form skips it;
            // in either case the path is then tried as a folder.
            if (!isFolder(path) && container.getBlobClient(path).deleteIfExists()) {
                return null;
            }
            // The whole recursive listing is collected before any delete; an empty result means
            // neither a blob nor a folder exists there.
            var items = container.listBlobs(new ListBlobsOptions().setPrefix(toFormattedFolder(path)), null).stream().toList();
            if (items.isEmpty()) {
                throw ObjectNotFoundException.of(rootDirectory, path);
            }
            items.forEach(item -> container.getBlobClient(item.getName()).delete());
            return null;
        });
    }

    @Override
    public ExternalFileSystemManager.ExternalFileSystemOutputStream openStream(@Nonnull String rootDirectory, @Nonnull String path,
                                                                               @Nonnull ExternalFSOptionsRepresentation options,
                                                                               @Nullable Context context) {
        // Only opening the stream runs inside call; writes and close happen later, outside it, so
        // their storage errors are not remapped. The blob is overwritten, and the caller must
        // close the returned stream.
        var out = call(() -> container(options, rootDirectory).getBlobClient(path).getBlockBlobClient().getBlobOutputStream(true));
        return new ExternalFileSystemManager.ExternalFileSystemOutputStream() {
            @Override
            public void write(int b) {
                out.write(b);
            }

            @Override
            public void write(byte[] b, int off, int len) {
                out.write(b, off, len);
            }

            @Override
            public void close() throws java.io.IOException {
                out.close();
            }
        };
    }

    @Override
    public String getRootDirectory(@Nonnull ExternalFSOptionsRepresentation options) {
        var entered = options.getProperties().get(CONTAINERS);
        // The first entered container, trimmed, is the default root: 'logs, data' gives 'logs'. A
        // blank or missing property gives null.
        return entered == null || entered.isBlank() ? null : entered.split(",")[0].trim();
    }

    @Override
    public Map<String, String> generatePresignedUris(@Nonnull Collection<String> paths, @Nonnull String rootDirectory,
                                                     @Nonnull ExternalFSOptionsRepresentation options) {
        return call(() -> {
            var container = container(options, rootDirectory);
            // One set of signature values, with its one-hour read-only expiry fixed here, serves
            // every path; the paths are not checked for existence.
            var values = new BlobServiceSasSignatureValues(OffsetDateTime.now().plusHours(1), new BlobSasPermission().setReadPermission(true));
            // Insertion order keeps the caller's order of paths, and a repeated path yields a
            // single entry.
            var uris = new LinkedHashMap<String, String>();
            paths.forEach(path -> {
                var blob = container.getBlobClient(path);
                uris.put(path, blob.getBlobUrl() + "?" + blob.generateSas(values));
            });
            return uris;
        });
    }

    private static boolean folderExists(BlobContainerClient container, String folder) {
        // One result is enough to prove the folder: any blob whose name begins with the prefix
        // makes hasNext true.
        return container.listBlobs(new ListBlobsOptions().setPrefix(folder).setMaxResultsPerPage(1), null).iterator().hasNext();
    }

    private ExternalFileSystemObjectMetadata metadata(BlobItem item) {
        // Prefix items from a hierarchical listing and names in folder form are folders. Folders,
        // and blobs whose properties are absent, get size 0 and no modification time.
        var folder = Boolean.TRUE.equals(item.isPrefix()) || isFolder(item.getName());
        var properties = item.getProperties();
        return new ExternalFileSystemObjectMetadata(nameOf(item.getName()), item.getName(),
                folder || properties == null || properties.getContentLength() == null ? 0L : properties.getContentLength(),
                folder || properties == null || properties.getLastModified() == null ? null : properties.getLastModified().toInstant(),
                folder ? ExternalFileSystemObjectType.FOLDER : ExternalFileSystemObjectType.FILE);
    }

    private static String nameOf(String key) {
        // One trailing '/' is removed, then the text after the last '/' is kept: 'a/b/' gives 'b',
        // 'a/b.txt' gives 'b.txt', 'top' gives 'top'.
        var trimmed = key.endsWith("/") ? key.substring(0, key.length() - 1) : key;
        return trimmed.substring(trimmed.lastIndexOf('/') + 1);
    }

    /** Runs a call on the storage account, turning its errors into the project's exceptions. */
    private static <T> T call(Supplier<T> action) {
        try {
            return action.get();
        } catch (BlobStorageException e) {
            // 401 and 403 become PermissionDeniedException and 404 becomes
            // ObjectNotFoundException, each carrying the service message; any other status keeps
            // the original as cause. Other exception types, including ObjectNotFoundException
            // thrown by the action itself, pass through unchanged.
            throw switch (e.getStatusCode()) {
                case 401, 403 -> new PermissionDeniedException("Access denied by Azure Blob Storage: " + e.getServiceMessage());
                case 404 -> new ObjectNotFoundException("Not found in Azure Blob Storage: " + e.getServiceMessage());
                default -> new UnhandledExternalFileSystemException("Azure Blob Storage returned an error (HTTP %d, %s)"
                        .formatted(e.getStatusCode(), e.getErrorCode()), e);
            };
        }
    }

    private static String connectionProperties() {
        try {
            // Parses the editor definition and returns the node under CONNECTION_PROPERTY_KEY,
            // serialised back to JSON text; a parse error becomes IllegalArgumentException.
            return new ObjectMapper().readTree(DEFINITION).get(CONNECTION_PROPERTY_KEY).toString();
        } catch (JsonProcessingException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
