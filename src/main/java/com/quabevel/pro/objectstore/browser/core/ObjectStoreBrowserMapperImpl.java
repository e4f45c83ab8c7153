/*
 * Implements each mapping by copying fields into the target's constructor. Enums are converted by
 * constant name, and the connection's platform is looked up as a FileSystemType. A mapper instance
 * keeps no state.
 */
package com.quabevel.pro.objectstore.browser.core;

import com.quabevel.pro.externalfs.api.ExternalFSOptionsRepresentation;
import com.quabevel.pro.externalfs.api.ExternalFileSystemObjectType;
import com.quabevel.pro.externalfs.api.FileSystemType;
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
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Null sources map to null. Property values become their text.
 */
public class ObjectStoreBrowserMapperImpl implements ObjectStoreBrowserMapper {

    @Override
    public ExternalFSOptionsRepresentation map(ObjectStoreConnectionModel connection) {
        if ( connection == null ) {
            return null;
        }
        Map<String, String> properties = new LinkedHashMap<>();
        // A LinkedHashMap keeps the properties in their source order. Null values stay null, and
        // others become String.valueOf text: Integer 443 becomes "443", Boolean true becomes
        // "true".
        connection.getConnectionProperties().forEach( (key, value) -> properties.put( key, value == null ? null : String.valueOf( value ) ) );
        // FileSystemType.valueOf is case-sensitive and throws IllegalArgumentException when the
        // platform is not exactly a constant's name, or NullPointerException when the platform is
        // null.
        return new ExternalFSOptionsRepresentation( FileSystemType.valueOf( connection.getPlatform() ), properties );
    }

    @Override
    public ExternalFileSystemPaginationPropertiesRepresentation map(ObjectStorePaginationPropertiesRepresentation pagination) {
        if ( pagination == null ) {
            return null;
        }
        return new ExternalFileSystemPaginationPropertiesRepresentation( pagination.getPageSize(), pagination.getStartAfter() );
    }

    @Override
    public ObjectStoreObjectMetadataRepresentation map(ExternalFileSystemObjectMetadataRepresentation metadata) {
        if ( metadata == null ) {
            return null;
        }
        return new ObjectStoreObjectMetadataRepresentation( metadata.getName(), metadata.getPath(), metadata.getSize(),
                metadata.getLastModified(), map( metadata.getObjectType() ) );
    }

    @Override
    public ObjectType map(ExternalFileSystemObjectType type) {
        if ( type == null ) {
            return null;
        }
        // Matching is by name, so every ExternalFileSystemObjectType constant needs an ObjectType
        // constant of the same name (FILE or FOLDER); any other name throws
        // IllegalArgumentException.
        return ObjectType.valueOf( type.name() );
    }

    @Override
    public UploadFileJob.Parameters map(InputStream content, ObjectStoreUploadRequestRepresentation request) {
        if ( content == null && request == null ) {
            return null;
        }
        return new UploadFileJob.Parameters( request.getConnectionId(), request.getRootDirectory(), request.getPath(),
                request.getName(), content );
    }

    @Override
    public UploadFolderJob.Parameters map(ObjectStoreUploadFolderRequestRepresentation request) {
        if ( request == null ) {
            return null;
        }
        // The iterator is copied as a reference, so the job reads the same single-pass sequence.
        return new UploadFolderJob.Parameters( request.getConnectionId(), request.getRootDirectory(), request.getPath(),
                request.getFiles() );
    }
}
