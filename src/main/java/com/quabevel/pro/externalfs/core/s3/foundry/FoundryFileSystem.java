/*
 * Adapts the S3-compatible base file system to Foundry connections, where each configured RID is
 * either a dataset, used as an S3 bucket, or a container (folder or project) whose children are
 * listed through FoundryFilesystemClient. Each object call first turns the caller's root and path
 * into a dataset RID and key through FoundryLocations. It then hands them to the superclass with
 * options prepared by the single FoundrySignIn instance, and relocates any returned metadata back
 * to the caller's path. Connection tests and root listing split the configured RIDs into
 * containers and datasets and check each group through FoundryDiagnostics, probing datasets in
 * parallel on the inherited thread pool.
 */
package com.quabevel.pro.externalfs.core.s3.foundry;

import com.quabevel.pro.common.exceptions.PermissionDeniedException;
import com.quabevel.pro.externalfs.api.Context;
import com.quabevel.pro.externalfs.api.ExternalFSOptionsRepresentation;
import com.quabevel.pro.externalfs.api.ExternalFileSystemManager;
import com.quabevel.pro.externalfs.api.ExternalFileSystemObjectType;
import com.quabevel.pro.externalfs.api.FileSystemType;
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
import com.quabevel.pro.externalfs.core.model.ExternalFileSystemStorage;
import com.quabevel.pro.externalfs.core.model.PaginationSettings;
import com.quabevel.pro.externalfs.core.s3.AbstractS3CompatibleFileSystem;
import com.quabevel.pro.externalfs.core.s3.AbstractS3CompatibleProperties;
import com.quabevel.pro.externalfs.core.s3.S3ClientFactory;
import com.quabevel.pro.externalfs.view.connection.editor.foundry.FoundryConnectionEditorView;
import com.quabevel.pro.user.api.CurrentUserProvider;
import com.amazonaws.services.s3.AmazonS3;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.inject.Inject;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * External file system for Palantir Foundry, reached through its S3-compatible endpoint.
 *
 * <p>Dataset RIDs are roots of their own; folder or project RIDs are browsed as read-only tabs
 * whose children are listed through the Foundry API, so every object call is first resolved to
 * the dataset and key it addresses.
 *
 * <p>Sign-in and held tokens are handled by {@link FoundrySignIn}.
 */
public class FoundryFileSystem extends AbstractS3CompatibleFileSystem<FoundryProperties> {

    private static final Logger log = LoggerFactory.getLogger(FoundryFileSystem.class);

    /**
     * Editor definition JSON, built once per class load; extractConnectionProperties reads its
     * "connection_properties" member and info parses it for the possible properties.
     */
    private static final String DEFINITION = new FoundryConnectionEditorView().getDefinition();
    /**
     * Inherited secure property names plus the two Foundry secret fields; as a set, a name already
     * in SECURE_PROPERTIES appears once.
     */
    private static final Set<String> FOUNDRY_SECURE_PROPERTIES = Stream.concat(
            SECURE_PROPERTIES.stream(),
            Stream.of("foundry_token", "oauth_client_secret")
    ).collect(Collectors.toUnmodifiableSet());

    /**
     * Page size given to the browsing capabilities in info; folder listings use LISTING_PAGE_SIZE
     * instead.
     */
    private static final int PAGE_SIZE = 100;

    /**
     * The page size used when listing the children of a Foundry folder.
     */
    private static final int LISTING_PAGE_SIZE = 1000;

    /**
     * Per-root icons, returned by getStorageIconSet and attached to every
     * StorageInfoRepresentation from listStorageInfo.
     */
    private final IconSet storageIconSet =
            new IconSet("/assets/foundry/foundry_bucket.svg", "/assets/foundry/foundry_bucket_error.svg");
    /**
     * Built once per instance from the static definition and returned as the same object by every
     * info() call.
     */
    private final ExternalFileSystemInfo info = new ExternalFileSystemInfo(
            FileSystemType.PALANTIR_FOUNDRY,
            new IconSet("/assets/foundry/foundry.svg", "/assets/foundry/foundry_error.svg"),
            DEFINITION,
            SENSITIVE_PROPERTIES,
            FOUNDRY_SECURE_PROPERTIES,
            new ExternalFileSystemPlatformCapabilities(
                    new ExternalFileSystemBrowsingCapabilities(true, PAGE_SIZE),
                    extractConnectionProperties(),
                    extractPossibleProperties(DEFINITION),
                    "^[a-zA-Z0-9!_.*'()-]+$",
                    AbstractS3CompatibleProperties.FOLDER_NAME_VALIDATION_PATTERN,
                    false
            )
    );

    /**
     * Holds the sign-in state for this instance; every object call passes its options through it,
     * and onConnectionDeleted makes it forget a connection.
     */
    private final FoundrySignIn signIn;

    /**
     * The three sign-in collaborators go only into signIn; currentUser is an Optional, so it may
     * be empty.
     */
    @Inject
    public FoundryFileSystem(S3ClientFactory s3ClientFactory,
                             FoundryAccessTokens accessTokens,
                             FoundryAuthorization authorization,
                             Optional<CurrentUserProvider> currentUser) {
        super(s3ClientFactory);
        this.signIn = new FoundrySignIn(accessTokens, authorization, currentUser);
    }

    @Override
    protected FileSystemType getType() {
        return FileSystemType.PALANTIR_FOUNDRY;
    }

    @Override
    protected IconSet getStorageIconSet() {
        return storageIconSet;
    }

    @Override
    public ExternalFileSystemInfo info() {
        return info;
    }

    /**
     * Binds the properties to one root; listFolderTab uses it with the folder RID to build the
     * absolute URI it reports.
     */
    @Override
    public FoundryProperties createProperties(@Nonnull ExternalFSOptionsRepresentation options, String bucket) {
        return FoundryProperties.create(options.getProperties(), bucket);
    }

    @Override
    public FoundryProperties createProperties(@Nonnull ExternalFSOptionsRepresentation options) {
        return FoundryProperties.create(options.getProperties());
    }

    /**
     * getType returns a constant, so a null type yields false.
     */
    @Override
    public boolean canHandle(@Nullable FileSystemType type) {
        return type == getType();
    }

    @Override
    public ConnectionTestResultRepresentation tryConnect(@Nonnull final ExternalFSOptionsRepresentation options,
                                                         @Nullable final Context context) {
        // Sign-in comes first, so the credential check and every later probe see the signed-in
        // properties.
        final var props = signIn.propertiesSignedIn(options, context);
        var unusable = FoundryDiagnostics.describeUnusableCredentials(props);
        if (unusable.isPresent()) {
            return ConnectionTestResultRepresentation.failure(unusable.get());
        }
        // An empty RID list fails without any request, since nothing else would say what to
        // browse.
        var configured = extractBucketNames(props);
        if (configured.isEmpty()) {
            return ConnectionTestResultRepresentation.failure(
                    "At least one Dataset or folder RID is required. Foundry cannot list datasets, "
                            + "so what to browse has to be entered on the connection - either a "
                            + "dataset RID, or the RID of a project or folder to browse the "
                            + "datasets inside it.");
        }
        // Containers and datasets are checked differently, so the RIDs are split once and each
        // list keeps the configured order.
        var containers = configured.stream().filter(FoundryBucketName::isContainer).toList();
        var datasetRids = configured.stream().filter(r -> !FoundryBucketName.isContainer(r)).toList();
        // A malformed dataset RID fails the test before any request is made.
        var malformed = datasetRids.stream()
                .map(r -> FoundryBucketName.parse(r).error())
                .flatMap(Optional::stream)
                .findFirst();
        if (malformed.isPresent()) {
            return ConnectionTestResultRepresentation.failure(malformed.get());
        }
        // Holds one message per unusable RID. Container messages are added before dataset ones, so
        // getFirst below reports a container problem first when there is one.
        var failures = new ArrayList<String>();
        if (!containers.isEmpty()) {
            // Listing a folder needs a Foundry token, which Access Keys cannot produce.
            if (props.getAuthType() == FoundryAuthType.STATIC_KEYS) {
                return ConnectionTestResultRepresentation.failure(
                        "Reading the datasets inside a Foundry folder needs a Foundry token, and "
                                + "Access Keys are S3 credentials that cannot produce one. Switch "
                                + "the connection to Personal Token or OAuth, or enter dataset "
                                + "RIDs directly.");
            }
            // Each container adds at most one message, when FoundryDiagnostics says it cannot be
            // listed.
            containers.stream()
                    .map(r -> FoundryDiagnostics.describeUnlistable(props, r))
                    .flatMap(Optional::stream)
                    .forEach(failures::add);
        }
        // Dataset probes share one S3 client. Success needs fewer failures than configured RIDs:
        // with three RIDs and two failures, 2 < 3 succeeds; with three failures the first message
        // is returned. The configured list is not deduplicated, so a repeated failing RID counts
        // each time it appears.
        if (!datasetRids.isEmpty()) {
            var s3Client = s3ClientFactory.createClient(props);
            datasetRids.stream()
                    .map(r -> FoundryDiagnostics.describeUnreachable(s3Client, r))
                    .flatMap(Optional::stream)
                    .forEach(failures::add);
        }
        // The connection succeeds as long as at least one configured RID is usable.
        return failures.size() < configured.size()
                ? ConnectionTestResultRepresentation.success()
                : ConnectionTestResultRepresentation.failure(failures.getFirst());
    }

    @Override
    public StorageInfoRepresentation listStorageInfo(@Nonnull ExternalFSOptionsRepresentation options,
                                                     @Nullable Context context) {
        // Unlike buckets, this signs in first and then builds the roots, so folder tabs can appear
        // once a token is held.
        final var props = signIn.propertiesSignedIn(options, context);
        return new StorageInfoRepresentation(getStorageIconSet(), roots(props));
    }

    /**
     * Reads the raw "authentication" property rather than building FoundryProperties, so non-OAuth
     * options reach the superclass unchanged.
     */
    @Override
    public Map<String, Object> metadataDetails(@Nonnull String metadataType,
                                               @Nonnull ExternalFSOptionsRepresentation options,
                                               @Nullable Context context) {
        // Only OAuth connections need the held token, if there is one.
        var authType = FoundryAuthType.from(options.getProperties().get("authentication"));
        if (authType != FoundryAuthType.OAUTH) {
            return super.metadataDetails(metadataType, options, context);
        }
        return super.metadataDetails(metadataType, signIn.optionsWithHeldTokenIfAny(options, context), context);
    }

    @Override
    protected List<ExternalFileSystemStorage> buckets(ExternalFSOptionsRepresentation properties,
                                                      boolean checkAccessibility) {
        // Built from the options as passed, without sign-in.
        FoundryProperties props = this.createProperties(properties);
        // Missing region or credentials give an empty list instead of a failing request; roots
        // applies the same guard.
        if (props.isRegionEmpty() || props.areCredentialsEmpty()) {
            return List.of();
        }
        // Only dataset RIDs are buckets; folder containers are left out.
        return reachable(props, configuredDatasets(props), checkAccessibility).stream()
                .map(rid -> new ExternalFileSystemStorage(rid, FoundryLocations.isWritable(rid)))
                .toList();
    }

    /**
     * Addressable roots: every reachable dataset, and - where a Foundry token is available -
     * every configured folder container.
     */
    private List<StorageRepresentation> roots(FoundryProperties props) {
        // Same empty guard as buckets, so both agree on when nothing is shown.
        if (props.isRegionEmpty() || props.areCredentialsEmpty()) {
            return List.of();
        }
        var storages = new ArrayList<StorageRepresentation>();
        // Accessibility is always checked here, so only datasets that answer the S3 probe become
        // roots.
        for (var rid : reachable(props, configuredDatasets(props), true)) {
            storages.add(new StorageRepresentation(rid, FoundryLocations.isWritable(rid), displayNameOf(props, rid), false));
        }
        // Containers are deduplicated like datasets, but are not parsed or probed.
        var folderRids = extractBucketNames(props).stream()
                .filter(FoundryBucketName::isContainer)
                .distinct()
                .toList();
        // Datasets are added before the token check, so a connection without a token still shows
        // its reachable datasets.
        if (props.platformApiToken().isEmpty()) {
            // Without a Foundry token folders cannot be listed, so they are not offered.
            return List.copyOf(storages);
        }
        for (var rid : folderRids) {
            // Folder tabs are read-only.
            storages.add(new StorageRepresentation(rid, false, displayNameOf(props, rid), false));
        }
        return List.copyOf(storages);
    }

    /**
     * Keeps dataset RIDs that parse without error, drops repeats while keeping the first-seen
     * order, and skips malformed ones that tryConnect would report.
     */
    private List<String> configuredDatasets(FoundryProperties props) {
        return extractBucketNames(props).stream()
                .filter(rid -> !FoundryBucketName.isContainer(rid))
                .filter(rid -> FoundryBucketName.parse(rid).error().isEmpty())
                .distinct()
                .toList();
    }

    /**
     * Returns the input unchanged when it is empty or checking is off; otherwise it keeps only
     * RIDs whose probe reports nothing.
     */
    private List<String> reachable(FoundryProperties props, List<String> datasetRids, boolean checkAccessibility) {
        if (datasetRids.isEmpty() || !checkAccessibility) {
            return datasetRids;
        }
        // One client is shared by all parallel probes.
        var s3Client = s3ClientFactory.createClient(props);
        try {
            // The parallel stream runs inside a task on customThreadPool, and toList keeps the
            // input order even though probes run concurrently.
            return customThreadPool.submit(() ->
                    datasetRids.parallelStream()
                            .filter(rid -> FoundryDiagnostics.describeUnreachable(s3Client, rid).isEmpty())
                            .toList()).get();
        } catch (InterruptedException e) {
            // The interrupt flag is restored before wrapping, so callers further up still see the
            // interruption.
            Thread.currentThread().interrupt();
            throw new UnhandledExternalFileSystemException(e.getMessage(), e);
        } catch (ExecutionException e) {
            // The cause's message is used because the ExecutionException only wraps the probe's
            // own failure.
            throw new UnhandledExternalFileSystemException(e.getCause().getMessage(), e);
        }
    }

    @Nullable
    private String displayNameOf(FoundryProperties props, String configuredRid) {
        // Containers are looked up as they are; dataset entries are first reduced to the dataset
        // RID that parse extracts.
        var rid = FoundryBucketName.isContainer(configuredRid)
                ? Optional.of(configuredRid)
                : FoundryBucketName.parse(configuredRid).datasetRid();
        // An entry with no usable RID has no display name, and callers then get null.
        if (rid.isEmpty()) {
            return null;
        }
        // Without a Platform API token, or when the lookup finds nothing, the name is null as
        // well.
        return props.platformApiToken()
                .flatMap(token -> FoundryFilesystemClient.displayName(props.stackBaseUrl(), token, rid.get()))
                .orElse(null);
    }

    @Override
    public ExternalFileSystemListObjectsResult listObjects(@Nonnull String rootDirectory,
                                                           @Nullable String path,
                                                           @Nullable PaginationSettings paginationSettings,
                                                           @Nonnull ExternalFSOptionsRepresentation options,
                                                           @Nullable Context context) {
        // Container roots never reach the S3 layer for listing; they go to the folder tab.
        if (FoundryBucketName.isContainer(rootDirectory)) {
            return listFolderTab(rootDirectory, path, paginationSettings, options, context);
        }
        // Any other root must be a dataset before the superclass lists it with signed-in options.
        FoundryLocations.refuseIfNotADataset(rootDirectory);
        return super.listObjects(rootDirectory, path, paginationSettings, signIn.optionsSignedIn(options, context), context);
    }

    /**
     * A folder tab. Inside a dataset it lists that dataset's objects; above that it lists the
     * folder's children as folders.
     *
     * <p>Every returned path is rebuilt relative to the folder the user navigated.
     */
    private ExternalFileSystemListObjectsResult listFolderTab(String folderRid,
                                                              @Nullable String path,
                                                              @Nullable PaginationSettings paginationSettings,
                                                              ExternalFSOptionsRepresentation options,
                                                              @Nullable Context context) {
        // Splits the tab path into either a dataset RID and key or the folder currently shown.
        var location = FoundryTabPath.resolve(folderRid, path);
        // A null path counts as the tab root, and both branches report this same URI.
        var uri = createProperties(options, folderRid).absolutePath(path == null ? "" : path);
        if (location.isInsideADataset()) {
            // The dataset is listed as its own root at the resolved key, with the caller's
            // pagination passed through.
            var listed = super.listObjects(location.datasetRid(), location.key(), paginationSettings,
                    signIn.optionsSignedIn(options, context), context);
            // The inner call knows only the dataset, so its client paths are rebuilt here.
            var objects = listed.getObjects().stream()
                    .map(object -> FoundryLocations.relocated(object, location))
                    .toList();
            // Truncation comes from the dataset listing, so paging inside a dataset still works
            // from a folder tab.
            return new ExternalFileSystemListObjectsResult(objects, uri, listed.isTruncated());
        }
        // Properties come from signed-in options here, since the folder branch needs a token
        // rather than S3 credentials.
        var props = createProperties(signIn.optionsSignedIn(options, context));
        var token = props.platformApiToken().orElseThrow(() -> new FunctionalityNotSupportedException(
                "Reading the datasets inside a Foundry folder needs a Foundry token, and "
                        + "Access Keys are S3 credentials that cannot produce one. Switch "
                        + "the connection to Personal Token or OAuth, or enter dataset RIDs directly."));
        // One call of up to LISTING_PAGE_SIZE children; this branch always reports the result as
        // not truncated.
        var children = FoundryFilesystemClient.children(props.stackBaseUrl(), token, location.folderRid(), LISTING_PAGE_SIZE);
        // A child without a display name is shown by its RID.
        var objects = children.stream().map(node -> new ExternalFileSystemObjectMetadata(
                node.displayName() == null ? node.rid() : node.displayName(),
                location.pathOf(node.rid() + "/"),
                0L,
                null,
                ExternalFileSystemObjectType.FOLDER)).toList();
        return new ExternalFileSystemListObjectsResult(objects, uri, false);
    }

    @Override
    public boolean exists(@Nonnull String rootDirectory, @Nonnull String path,
                          @Nonnull ExternalFSOptionsRepresentation options, @Nullable Context context) {
        // exists and the write calls pass options from optionsWithHeldToken, while download,
        // objectInfo and listObjects use optionsSignedIn.
        var location = FoundryLocations.fileAt(rootDirectory, path);
        return super.exists(location.datasetRid(), location.key(), signIn.optionsWithHeldToken(options, context), context);
    }

    @Override
    public ExternalFileSystemObject download(@Nonnull String rootDirectory, @Nonnull String path,
                                             @Nonnull ExternalFSOptionsRepresentation options, @Nullable Context context)
            throws PermissionDeniedException {
        var location = FoundryLocations.fileAt(rootDirectory, path);
        // The content stream is returned as the superclass gave it; only the metadata is relocated
        // to the caller's path.
        var downloaded = super.download(location.datasetRid(), location.key(), signIn.optionsSignedIn(options, context), context);
        return new ExternalFileSystemObject(FoundryLocations.relocated(downloaded.getMetadata(), location), downloaded.getContent());
    }

    @Override
    public ExternalFileSystemObjectMetadata objectInfo(@Nonnull String rootDirectory, @Nonnull String path,
                                                       @Nonnull ExternalFSOptionsRepresentation options, @Nullable Context context) {
        var location = FoundryLocations.fileAt(rootDirectory, path);
        // Metadata is fetched by dataset RID and key, then relocated so its path matches what the
        // caller asked for.
        return FoundryLocations.relocated(super.objectInfo(location.datasetRid(), location.key(), signIn.optionsSignedIn(options, context), context), location);
    }

    @Override
    public void upload(@Nonnull String rootDirectory, @Nonnull String path,
                       @Nonnull InputStream data, @Nonnull ExternalFSOptionsRepresentation options, @Nullable Context context) {
        // Resolved through changeableAt, which is used for every call that writes or removes an
        // object.
        var location = FoundryLocations.changeableAt(rootDirectory, path);
        super.upload(location.datasetRid(), location.key(), data, signIn.optionsWithHeldToken(options, context), context);
    }

    @Override
    public void createFolder(@Nonnull String rootDirectory, @Nonnull String path, @Nonnull String folderName,
                             @Nonnull ExternalFSOptionsRepresentation options, @Nullable Context context,
                             boolean checkDuplicate) {
        // Only the parent is resolved; folderName is passed to the superclass unchanged.
        var parent = FoundryLocations.folderAt(rootDirectory, path);
        super.createFolder(parent.datasetRid(), parent.key(), folderName, signIn.optionsWithHeldToken(options, context), context, checkDuplicate);
    }

    @Override
    public void delete(@Nonnull String rootDirectory, @Nonnull String path,
                       @Nonnull ExternalFSOptionsRepresentation options, @Nullable Context context) {
        var target = FoundryLocations.changeableAt(rootDirectory, path);
        super.delete(target.datasetRid(), target.key(), signIn.optionsWithHeldToken(options, context), context);
    }

    /**
     * Receives properties already bound to a bucket, so the read-only check runs on that bucket
     * before anything is deleted.
     */
    @Override
    public void deleteFolder(@Nonnull String path, @Nonnull FoundryProperties properties) {
        FoundryLocations.refuseIfReadOnly(properties.bucket());
        super.deleteFolder(path, properties);
    }

    @Override
    public void move(@Nonnull String rootDirectory, @Nonnull String sourcePath, @Nonnull String targetPath,
                     @Nonnull ExternalFileSystemObjectType objectType,
                     @Nonnull ExternalFSOptionsRepresentation options, @Nullable Context context) {
        // Both ends are resolved before they are compared, so resolution errors on either path
        // come first.
        var source = FoundryLocations.changeableAt(rootDirectory, sourcePath);
        var target = FoundryLocations.changeableAt(rootDirectory, targetPath);
        // A cross-dataset move throws before any S3 call, so nothing is partly moved.
        if (!source.datasetRid().equals(target.datasetRid())) {
            throw new FunctionalityNotSupportedException(
                    "Files cannot be moved from one Foundry dataset to another. "
                            + "Copy them, or move them within one dataset.");
        }
        // Passes one dataset RID, since the check above shows both keys lie in the same dataset.
        super.move(source.datasetRid(), source.key(), target.key(), objectType, signIn.optionsWithHeldToken(options, context), context);
    }

    @Override
    public void copy(@Nonnull String sourceRootDirectory, @Nonnull String sourcePath,
                     @Nonnull String targetRootDirectory, @Nonnull String targetPath,
                     @Nonnull ExternalFSOptionsRepresentation options, @Nullable Context context) {
        // The target is resolved before the source, so a target problem is reported first; unlike
        // move, copy may cross datasets.
        var target = FoundryLocations.changeableAt(targetRootDirectory, targetPath);
        var source = FoundryLocations.fileAt(sourceRootDirectory, sourcePath);
        super.copy(source.datasetRid(), source.key(), target.datasetRid(), target.key(), signIn.optionsWithHeldToken(options, context), context);
    }

    @Override
    public ExternalFileSystemManager.ExternalFileSystemOutputStream openStream(@Nonnull String rootDirectory, @Nonnull String path,
                                                                               @Nonnull ExternalFSOptionsRepresentation options,
                                                                               @Nullable Context context) {
        var location = FoundryLocations.changeableAt(rootDirectory, path);
        // The stream writes to the resolved dataset and key with the held-token options.
        return super.openStream(location.datasetRid(), location.key(), signIn.optionsWithHeldToken(options, context), context);
    }

    @Override
    public Context createCompleteContext(@Nonnull ExternalFSOptionsRepresentation options, @Nullable Context context) {
        // Context completion is handled entirely by signIn.
        return signIn.completeContext(options, context);
    }

    @Override
    public Map<String, String> generatePresignedUris(@Nonnull final Collection<String> objectKeys,
                                                     @Nonnull final String rootDirectory,
                                                     @Nonnull final ExternalFSOptionsRepresentation options) {
        // Throws for every input, whatever keys or root are given.
        throw new FunctionalityNotSupportedException(
                "Palantir Foundry supports presigned URLs for uploads only, so a link cannot "
                        + "be generated for reading this object.");
    }

    @Override
    public void onConnectionDeleted(@Nonnull String connectionId) {
        // Drops whatever signIn holds for the deleted connection.
        signIn.forget(connectionId);
    }

    /**
     * Returns the serialized JSON of the definition's "connection_properties" member; it runs
     * while info is built, so a parse error, wrapped as IllegalArgumentException, stops the
     * instance from being constructed.
     */
    private static String extractConnectionProperties() {
        var mapper = new ObjectMapper();
        try {
            JsonNode node = mapper.readTree(DEFINITION);
            return node.get("connection_properties").toString();
        } catch (JsonProcessingException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
