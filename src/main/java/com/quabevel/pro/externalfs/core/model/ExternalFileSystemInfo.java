/*
 * Immutable Lombok value that each file system returns from info(); ExternalFileSystemMapperImpl
 * copies it field by field into the API representation and adds the type's label.
 */
package com.quabevel.pro.externalfs.core.model;

import com.quabevel.pro.externalfs.api.FileSystemType;
import com.quabevel.pro.externalfs.api.representations.IconSet;
import com.quabevel.pro.externalfs.core.capabilities.ExternalFileSystemPlatformCapabilities;

import java.util.Set;

import lombok.Value;

/**
 * What a file system tells about itself: its editor definition, which properties are sensitive
 * (hidden from others) and secure (encrypted), and what it can do.
 */
@Value
public class ExternalFileSystemInfo {
    /**
     * Must be set, because the mapper reads its label.
     */
    FileSystemType type;
    IconSet iconSet;
    String definition;
    Set<String> sensitiveProperties;
    Set<String> secureProperties;
    ExternalFileSystemPlatformCapabilities capabilities;
}
