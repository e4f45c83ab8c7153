/*
 * Implements each map overload by hand. Every one returns null for a null source; otherwise it
 * calls the target's all-arguments constructor with values read from the source. The list and
 * object conversions reuse the metadata overload, so nested metadata follows the same null rule.
 */
package com.quabevel.pro.externalfs.core.mappers;

import com.quabevel.pro.externalfs.api.representations.ExternalFileSystemListObjectsRepresentation;
import com.quabevel.pro.externalfs.api.representations.ExternalFileSystemObjectMetadataRepresentation;
import com.quabevel.pro.externalfs.api.representations.ExternalFileSystemObjectRepresentation;
import com.quabevel.pro.externalfs.api.representations.ExternalFileSystemPaginationPropertiesRepresentation;
import com.quabevel.pro.externalfs.api.representations.ExternalFileSystemRepresentation;
import com.quabevel.pro.externalfs.core.model.ExternalFileSystemInfo;
import com.quabevel.pro.externalfs.core.model.ExternalFileSystemListObjectsResult;
import com.quabevel.pro.externalfs.core.model.ExternalFileSystemObject;
import com.quabevel.pro.externalfs.core.model.ExternalFileSystemObjectMetadata;
import com.quabevel.pro.externalfs.core.model.PaginationSettings;

/**
 * Null sources map to null.
 */
public class ExternalFileSystemMapperImpl implements ExternalFileSystemMapper {

    @Override
    public ExternalFileSystemRepresentation map(ExternalFileSystemInfo info) {
        if ( info == null ) {
            return null;
        }
        // The type must be set, because its label is read straight from it; the same type supplies
        // both the type and the label fields.
        return new ExternalFileSystemRepresentation( info.getType(), info.getType().label, info.getIconSet(),
                info.getDefinition(), info.getSensitiveProperties(), info.getSecureProperties(), info.getCapabilities() );
    }

    @Override
    public PaginationSettings map(ExternalFileSystemPaginationPropertiesRepresentation pagination) {
        if ( pagination == null ) {
            return null;
        }
        // Both values may be null and pass through unchanged.
        return new PaginationSettings( pagination.getPageSize(), pagination.getStartAfter() );
    }

    @Override
    public ExternalFileSystemListObjectsRepresentation map(ExternalFileSystemListObjectsResult result) {
        if ( result == null ) {
            return null;
        }
        // Each listed metadata goes through the metadata overload, and a null entry becomes a null
        // element, which toList allows. getObjects() itself must not be null.
        return new ExternalFileSystemListObjectsRepresentation(
                result.getObjects().stream().map( this::map ).toList(), result.getUri(), result.isTruncated() );
    }

    @Override
    public ExternalFileSystemObjectRepresentation map(ExternalFileSystemObject object) {
        if ( object == null ) {
            return null;
        }
        // The content stream is handed over unread, as the same object. A null metadata yields
        // null metadata rather than an exception.
        return new ExternalFileSystemObjectRepresentation( map( object.getMetadata() ), object.getContent() );
    }

    @Override
    public ExternalFileSystemObjectMetadataRepresentation map(ExternalFileSystemObjectMetadata metadata) {
        if ( metadata == null ) {
            return null;
        }
        return new ExternalFileSystemObjectMetadataRepresentation( metadata.getName(), metadata.getPath(),
                metadata.getSize(), metadata.getLastModified(), metadata.getObjectType() );
    }
}
