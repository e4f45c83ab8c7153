/*
 * Declares the single conversion used when loading a stored connection;
 * ExternalFsOptionsRepresentationMapperImpl implements it by turning every property value into
 * text.
 */
package com.quabevel.pro.externalfs.core.mappers;

import com.quabevel.pro.externalfs.api.ExternalFSOptionsRepresentation;
import com.quabevel.pro.externalfs.api.FileSystemType;

import java.util.Map;

import org.mapstruct.Mapper;

/**
 * Turns a stored connection (type code and properties of any JSON type) into file system options.
 */
@Mapper
public interface ExternalFsOptionsRepresentationMapper {

    ExternalFSOptionsRepresentation map(FileSystemType type, Map<String, Object> properties);
}
