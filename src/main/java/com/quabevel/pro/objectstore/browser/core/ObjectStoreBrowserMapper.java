/*
 * MapStruct mapper between the browser's representations and the external file-system and job
 * types.
 */
package com.quabevel.pro.objectstore.browser.core;

import com.quabevel.pro.externalfs.api.ExternalFSOptionsRepresentation;
import com.quabevel.pro.externalfs.api.ExternalFileSystemObjectType;
import com.quabevel.pro.externalfs.api.representations.ExternalFileSystemObjectMetadataRepresentation;
import com.quabevel.pro.externalfs.api.representations.ExternalFileSystemPaginationPropertiesRepresentation;
import com.quabevel.pro.objectstore.browser.api.ObjectStoreObjectMetadataRepresentation;
import com.quabevel.pro.objectstore.browser.api.ObjectStorePaginationPropertiesRepresentation;
import com.quabevel.pro.objectstore.browser.api.ObjectStoreUploadFolderRequestRepresentation;
import com.quabevel.pro.objectstore.browser.api.ObjectStoreUploadRequestRepresentation;
import com.quabevel.pro.objectstore.browser.api.ObjectType;
import com.quabevel.pro.objectstore.browser.core.model.ObjectStoreConnectionModel;
import com.quabevel.pro.objectstore.browser.core.upload.job.UploadFileJob;
import com.quabevel.pro.objectstore.browser.core.upload.job.UploadFolderJob;

import java.io.InputStream;

import org.mapstruct.Mapper;

@Mapper
public interface ObjectStoreBrowserMapper {

    /** The connection's platform names its file system type. */
    ExternalFSOptionsRepresentation map(ObjectStoreConnectionModel connection);

    /**
     * Page size and start key pass through unchanged.
     */
    ExternalFileSystemPaginationPropertiesRepresentation map(ObjectStorePaginationPropertiesRepresentation pagination);

    ObjectStoreObjectMetadataRepresentation map(ExternalFileSystemObjectMetadataRepresentation metadata);

    ObjectType map(ExternalFileSystemObjectType type);

    /**
     * The content stream is placed in the job parameters without being read, so the job does the
     * reading.
     */
    UploadFileJob.Parameters map(InputStream content, ObjectStoreUploadRequestRepresentation request);

    /**
     * The files iterator is passed through, so the job consumes it, not the mapping.
     */
    UploadFolderJob.Parameters map(ObjectStoreUploadFolderRequestRepresentation request);
}
