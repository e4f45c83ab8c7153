/*
 * Describes one supported file system for the connection editor, with Lombok getters and
 * constructors.
 */
package com.quabevel.pro.externalfs.api.representations;

import com.quabevel.pro.externalfs.api.FileSystemType;
import com.quabevel.pro.externalfs.core.capabilities.ExternalFileSystemPlatformCapabilities;

import java.util.Set;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;

/**
 * A supported file system as the connection editor shows it.
 */
@Getter
@NoArgsConstructor
@AllArgsConstructor
public class ExternalFileSystemRepresentation {
    /**
     * type is the enum constant; label carries the display text separately.
     */
    private FileSystemType type;
    private String label;
    private IconSet iconSet;
    private String definition;
    /**
     * Property names given special treatment, kept in two separate sets: sensitive and secure.
     */
    private Set<String> sensitiveProperties;
    private Set<String> secureProperties;
    /**
     * The capabilities object describing what the file system supports.
     */
    private ExternalFileSystemPlatformCapabilities capabilities;
}
