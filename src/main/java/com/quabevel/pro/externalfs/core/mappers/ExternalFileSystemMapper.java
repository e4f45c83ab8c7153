/*
 * Declares the conversions between core models and API representations as overloads of map,
 * implemented by ExternalFileSystemMapperImpl. Four go outward, from core result types to API
 * representations; the pagination overload goes inward, from a request's paging properties to core
 * PaginationSettings.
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

import org.mapstruct.Mapper;

/**
 * Which overload runs depends on the argument's static type, so passing a bare null is ambiguous
 * and will not compile.
 */
@Mapper
public interface ExternalFileSystemMapper {

    ExternalFileSystemRepresentation map(ExternalFileSystemInfo info);

    PaginationSettings map(ExternalFileSystemPaginationPropertiesRepresentation pagination);

    ExternalFileSystemListObjectsRepresentation map(ExternalFileSystemListObjectsResult result);

    ExternalFileSystemObjectRepresentation map(ExternalFileSystemObject object);

    ExternalFileSystemObjectMetadataRepresentation map(ExternalFileSystemObjectMetadata metadata);
}
