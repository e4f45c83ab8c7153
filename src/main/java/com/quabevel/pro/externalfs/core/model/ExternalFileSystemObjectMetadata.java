/*
 * Immutable Lombok value describing one listed entry; the mapper copies each field unchanged into
 * the API representation.
 */
package com.quabevel.pro.externalfs.core.model;

import com.quabevel.pro.externalfs.api.ExternalFileSystemObjectType;

import java.time.Instant;

import javax.annotation.Nullable;

import lombok.Value;

/**
 * A file or folder: its name, its path from the root (folders end with "/"), size in bytes.
 */
@Value
public class ExternalFileSystemObjectMetadata {
    String name;
    String path;
    long size;
    /**
     * May be null, and is passed on as null.
     */
    @Nullable
    Instant lastModified;
    ExternalFileSystemObjectType objectType;
}
