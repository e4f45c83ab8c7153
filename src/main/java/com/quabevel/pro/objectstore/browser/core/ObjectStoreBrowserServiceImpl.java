/*
 * Each operation loads the stored connection by id, turns it into external file system options
 * with browserMapper, and hands the storage call to ExternalFileSystemManager along with a context
 * built from the connection id. Listing and info results are mapped back into browser
 * representations. Uploads are not performed here but submitted to the job execution service as
 * file or folder jobs. Download, remove and createFolder send tracking events around the storage
 * call, and remove also sends activity notices under a freshly generated flow id. Every operation
 * allows the ADMIN and USER roles, and all fields are injected collaborators set once in the
 * constructor.
 */
package com.quabevel.pro.objectstore.browser.core;

import static com.quabevel.pro.common.utils.FlatFileSystemUtil.concat;
import static com.quabevel.pro.common.utils.FlatFileSystemUtil.getRelativePath;
import static com.quabevel.pro.externalfs.api.Context.createContext;
import static com.quabevel.pro.user.api.representations.UserRoleRepresentation.ADMIN;
import static com.quabevel.pro.user.api.representations.UserRoleRepresentation.USER;

import com.quabevel.pro.common.exceptions.PermissionDeniedException;
import com.quabevel.pro.externalfs.api.ExternalFSOptionsRepresentation;
import com.quabevel.pro.externalfs.api.ExternalFileSystemManager;
import com.quabevel.pro.externalfs.api.representations.ExternalFileSystemListObjectsRepresentation;
import com.quabevel.pro.externalfs.api.representations.ExternalFileSystemObjectMetadataRepresentation;
import com.quabevel.pro.id.api.IdGenerator;
import com.quabevel.pro.job.api.JobExecutionService;
import com.quabevel.pro.objectstore.browser.api.ObjectStoreBrowserService;
import com.quabevel.pro.objectstore.browser.api.ObjectStoreListObjectsRepresentation;
import com.quabevel.pro.objectstore.browser.api.ObjectStoreObjectDownloadRequestRepresentation;
import com.quabevel.pro.objectstore.browser.api.ObjectStoreObjectMetadataRepresentation;
import com.quabevel.pro.objectstore.browser.api.ObjectStorePaginationPropertiesRepresentation;
import com.quabevel.pro.objectstore.browser.api.ObjectStoreUploadFolderRequestRepresentation;
import com.quabevel.pro.objectstore.browser.api.ObjectStoreUploadRequestRepresentation;
import com.quabevel.pro.objectstore.browser.api.ObjectType;
import com.quabevel.pro.objectstore.browser.core.activity.ObjectStoreActivityLoggingService;
import com.quabevel.pro.objectstore.browser.core.model.ObjectStoreConnectionModel;
import com.quabevel.pro.objectstore.browser.core.tracking.ObjectStoreBrowserTrackingService;
import com.quabevel.pro.objectstore.browser.core.upload.job.UploadFileJob;
import com.quabevel.pro.objectstore.browser.core.upload.job.UploadFolderJob;
import com.quabevel.pro.user.api.RequiresPermissions;
import com.google.inject.Inject;

import java.io.InputStream;
import java.util.List;
import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ObjectStoreBrowserServiceImpl implements ObjectStoreBrowserService {

    private static final Logger log = LoggerFactory.getLogger(ObjectStoreBrowserServiceImpl.class);

    private final ExternalFileSystemManager externalFileSystemManager;

    private final ObjectStoreBrowserMapper browserMapper;

    private final ConnectionClientService connectionClientService;

    private final ObjectStoreBrowserTrackingService trackingService;

    private final JobExecutionService jobExecutionService;

    private final ObjectStoreActivityLoggingService activityLoggingService;

    /**
     * Used only by remove, to produce one flow id that ties together the started, succeeded or
     * failed activity notices of a single deletion.
     */
    private final IdGenerator idGenerator;

    @Inject
    public ObjectStoreBrowserServiceImpl(
            final ExternalFileSystemManager externalFileSystemManager,
            final ConnectionClientService connectionClientService,
            final ObjectStoreBrowserMapper browserMapper,
            final ObjectStoreBrowserTrackingService trackingService,
            final JobExecutionService jobExecutionService,
            final ObjectStoreActivityLoggingService activityLoggingService,
            final IdGenerator idGenerator) {
        this.externalFileSystemManager = externalFileSystemManager;
        this.connectionClientService = connectionClientService;
        this.browserMapper = browserMapper;
        this.trackingService = trackingService;
        this.jobExecutionService = jobExecutionService;
        this.activityLoggingService = activityLoggingService;
        this.idGenerator = idGenerator;
    }

    /**
     * The pagination properties are converted to the file system form before the call. The page's
     * truncation flag and URI pass through unchanged, while each object's metadata is mapped one
     * by one in the order the file system returned them.
     */
    @Override
    @RequiresPermissions(roles = {ADMIN, USER})
    public ObjectStoreListObjectsRepresentation listObjects(
            @Nonnull final String connectionId,
            @Nonnull final String rootDirectory,
            @Nullable final String path,
            @Nonnull final ObjectStorePaginationPropertiesRepresentation paginationProperties) {
        final ObjectStoreConnectionModel connection = connectionClientService.getExistingById(connectionId);
        final ExternalFSOptionsRepresentation externalFileSystemOptions = browserMapper.map(connection);
        final ExternalFileSystemListObjectsRepresentation listObjects =
                externalFileSystemManager.listObjects(
                        rootDirectory,
                        path,
                        browserMapper.map(paginationProperties),
                        externalFileSystemOptions,
                        createContext(connectionId));
        final boolean isTruncated = listObjects.isTruncated();

        // Stream.toList yields an unmodifiable list, so the returned representation's objects
        // cannot be added to or removed from.
        final List<ObjectStoreObjectMetadataRepresentation> objects =
                listObjects.getObjects().stream()
                        .map(browserMapper::map)
                        .toList();

        return new ObjectStoreListObjectsRepresentation(objects, listObjects.getUri(), isTruncated);
    }

    /**
     * The started event is sent before any storage access and uses the loaded connection's id and
     * platform rather than the request's fields. The content stream is returned unread, so the
     * succeeded event fires once the stream and its metadata are obtained, not after the bytes
     * reach the caller.
     */
    @Override
    @RequiresPermissions(roles = {ADMIN, USER})
    public InputStream download(final ObjectStoreObjectDownloadRequestRepresentation downloadRequest) throws PermissionDeniedException {
        // This flag tells the finally block whether the catch ran. For example, if getContent
        // throws after the metadata was read, the metadata is non-null, and only this flag stops a
        // succeeded event from following the failed one.
        var isDownloadSucceed = true;
        var connection = connectionClientService.getExistingById(downloadRequest.getConnectionId());
        var connectionId = connection.getId();
        var platform = connection.getPlatform();
        trackingService.sendDownloadStartedEvent(platform, connectionId, downloadRequest.getPath());
        // These are declared outside the try so the finally block can read them; they stay null if
        // the download call itself throws.
        ExternalFileSystemObjectMetadataRepresentation downloadObjectMetadata = null;
        ObjectType objectType = null;
        try {
            var externalFileSystemOptions = browserMapper.map(connection);
            var object = externalFileSystemManager.download(downloadRequest.getRootDirectory(),
                    downloadRequest.getPath(), externalFileSystemOptions, createContext(connectionId));
            downloadObjectMetadata = object.getMetadata();
            objectType = browserMapper.map(downloadObjectMetadata.getObjectType());
            return object.getContent();
        } catch (Exception e) {
            isDownloadSucceed = false;
            trackingService.sendDownloadFailedEvent(platform, connectionId, downloadRequest.getName(), e.getMessage());
            // Rethrowing keeps the original exception. Java's precise rethrow allows this because
            // the try body can throw only the checked types the method declares.
            throw e;
        } finally {
            // This runs after the return value is computed, so a succeeded event needs both a
            // completed try and metadata that was actually read.
            if (isDownloadSucceed && Objects.nonNull(downloadObjectMetadata)) {
                trackingService.sendDownloadSucceedEvent(platform, connectionId, downloadRequest.getName(), objectType, downloadObjectMetadata.getSize());
            }
        }
    }

    /**
     * Nothing is uploaded inline. The mapper packs the stream and the request into job parameters,
     * which are submitted under UploadFileJob's descriptor id, and the caller gets no result or
     * status back.
     */
    @Override
    @RequiresPermissions(roles = {ADMIN, USER})
    public void uploadObject(@Nonnull final ObjectStoreUploadRequestRepresentation requestParameters,
            @Nonnull final InputStream is) {
        jobExecutionService.execute(UploadFileJob.UPLOAD_DESCRIPTOR_ID, browserMapper.map(is, requestParameters));
    }

    /**
     * The folder request is mapped into job parameters and submitted under UploadFolderJob's
     * descriptor id. Any outcome is left to that job.
     */
    @Override
    @RequiresPermissions(roles = {ADMIN, USER})
    public void uploadFolder(@Nonnull final ObjectStoreUploadFolderRequestRepresentation requestParameters) {
        jobExecutionService.execute(UploadFolderJob.UPLOAD_FOLDER_DESCRIPTOR_ID, browserMapper.map(requestParameters));
    }

    /**
     * The path and filename are joined by getRelativePath into one location under rootDirectory
     * before asking the file system whether it exists.
     */
    @Override
    @RequiresPermissions(roles = {ADMIN, USER})
    public boolean exists(
            @Nonnull final String connectionId,
            @Nonnull final String rootDirectory,
            @Nonnull final String path,
            @Nonnull final String filename) {
        final ObjectStoreConnectionModel connection = connectionClientService.getExistingById(connectionId);
        final ExternalFSOptionsRepresentation fsOptions = browserMapper.map(connection);
        return externalFileSystemManager.exists(rootDirectory,
                getRelativePath(path, filename),
                fsOptions,
                createContext(connectionId));
    }

    /**
     * Source and target are both built by concat on the same path, so only the final name differs.
     * The object is renamed within its folder rather than moved to another one.
     */
    @Override
    @RequiresPermissions(roles = {ADMIN, USER})
    public void move(@Nonnull final String connectionId,
            @Nonnull final String rootDirectory,
            @Nonnull final String path,
            @Nonnull final String sourceFilename,
            @Nonnull final String targetFilename) {
        final ObjectStoreConnectionModel connection = connectionClientService.getExistingById(connectionId);
        final ExternalFSOptionsRepresentation fsOptions = browserMapper.map(connection);
        externalFileSystemManager.move(rootDirectory,
                concat(path, sourceFilename),
                concat(path, targetFilename),
                fsOptions,
                createContext(connectionId));
    }

    /**
     * The storage delete uses rootDirectory and path alone. The type and size feed only the
     * tracking events, and the name appears only in notices and events. Because the started
     * notices sit inside the try, a failure in them also produces failed notices and no delete is
     * attempted. Every failure is rethrown, so true is the only value this method ever returns.
     */
    @Override
    @RequiresPermissions(roles = {ADMIN, USER})
    public boolean remove(
            @Nonnull final String connectionId,
            @Nonnull final String rootDirectory,
            @Nonnull final String path,
            @Nonnull final ObjectType type,
            @Nonnull final Long size,
            @Nonnull final String name) throws PermissionDeniedException {
        final ObjectStoreConnectionModel connectionInfo = connectionClientService.getExistingById(connectionId);
        final ExternalFSOptionsRepresentation options = browserMapper.map(connectionInfo);
        // The flow id is generated before the try so the catch can reuse it and the failed notice
        // joins the same flow as the started one.
        final String flowId = idGenerator.generate();
        try {
            activityLoggingService.notifyUserAboutDeletionStarted(connectionInfo.getPlatform(), name, flowId);
            trackingService.sendDeleteStartedEvent(connectionInfo.getPlatform(), connectionId, name, type);
            externalFileSystemManager.delete(rootDirectory, path, options, createContext(connectionId));
            activityLoggingService.notifyUserAboutDeletionSucceed(connectionInfo.getPlatform(), name, flowId);
            trackingService.sendDeleteSucceedEvent(connectionInfo.getPlatform(), connectionId, name, type, size);
            return true;
        } catch (Exception e) {
            activityLoggingService.notifyUserAboutDeletionFailed(connectionInfo.getPlatform(), name, e.getMessage(), flowId);
            trackingService.sendDeleteFailedEvent(connectionInfo.getPlatform(), connectionId, name, type, e.getMessage());
            throw e;
        }
    }

    /**
     * The call is a plain lookup: the file system's metadata for rootDirectory and path is mapped
     * to the browser representation, and no tracking is sent.
     */
    @Override
    @RequiresPermissions(roles = {ADMIN, USER})
    public ObjectStoreObjectMetadataRepresentation info(@Nonnull final String connectionId,
            @Nonnull final String rootDirectory,
            @Nonnull final String path) {
        final ObjectStoreConnectionModel connectionInfo = connectionClientService.getExistingById(connectionId);
        final ExternalFSOptionsRepresentation fsOptions = browserMapper.map(connectionInfo);
        return browserMapper.map(externalFileSystemManager.info(
                rootDirectory,
                path,
                fsOptions,
                createContext(connectionId)));
    }

    /**
     * This makes the same storage call as download but sends no tracking events and ignores the
     * metadata. Unlike download, it builds the context from the request's connection id rather
     * than the loaded connection's id.
     */
    @Override
    @RequiresPermissions(roles = {ADMIN, USER})
    public InputStream open(final ObjectStoreObjectDownloadRequestRepresentation downloadRequest) throws PermissionDeniedException {
        var connection = connectionClientService.getExistingById(downloadRequest.getConnectionId());
        var externalFileSystemOptions = browserMapper.map(connection);
        var object = externalFileSystemManager.download(downloadRequest.getRootDirectory(),
                downloadRequest.getPath(), externalFileSystemOptions, createContext(downloadRequest.getConnectionId()));
        return object.getContent();
    }

    /**
     * The folder-created event is sent only after createFolder returns, so if the storage call
     * throws, no event is recorded and the exception reaches the caller.
     */
    @Override
    @RequiresPermissions(roles = {ADMIN, USER})
    public void createFolder(
            @Nonnull String connectionId,
            @Nonnull String rootDirectory,
            @Nonnull String path,
            @Nonnull String name) throws PermissionDeniedException {
        final ObjectStoreConnectionModel connection = connectionClientService.getExistingById(connectionId);
        final ExternalFSOptionsRepresentation fsOptions = browserMapper.map(connection);
        externalFileSystemManager.createFolder(rootDirectory, path, name, fsOptions, createContext(connectionId), true);
        trackingService.sendFolderCreatedEvent(connection.getPlatform(), connectionId);
    }
}
