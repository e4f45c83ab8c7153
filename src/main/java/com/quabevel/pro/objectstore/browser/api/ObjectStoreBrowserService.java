/*
 * Declares the operations on the objects of one connection, each addressed by connection id, root
 * directory and path, with content passed as streams.
 */
package com.quabevel.pro.objectstore.browser.api;

import java.io.InputStream;

import javax.annotation.Nullable;

/**
 * Browses and changes the objects of an object-store connection.
 */
public interface ObjectStoreBrowserService {

    /**
     * Path may be null; the pagination properties cap the page size and set the key the page
     * starts after.
     */
    ObjectStoreListObjectsRepresentation listObjects(String connectionId, String rootDirectory, @Nullable String path,
                                                     ObjectStorePaginationPropertiesRepresentation paginationProperties);

    InputStream download(ObjectStoreObjectDownloadRequestRepresentation downloadRequest);

    void uploadObject(ObjectStoreUploadRequestRepresentation requestParameters, InputStream is);

    void uploadFolder(ObjectStoreUploadFolderRequestRepresentation requestParameters);

    boolean exists(String connectionId, String rootDirectory, String path, String filename);

    void move(String connectionId, String rootDirectory, String path, String sourceFilename, String targetFilename);

    boolean remove(String connectionId, String rootDirectory, String path, ObjectType type, Long size, String name);

    ObjectStoreObjectMetadataRepresentation info(String connectionId, String rootDirectory, String path);

    /** The object's content, without tracking the read. */
    InputStream open(ObjectStoreObjectDownloadRequestRepresentation downloadRequest);

    void createFolder(String connectionId, String rootDirectory, String path, String name);
}
