/*
 * Parsed view of one connection: its credentials, a mapping from paths to URIs, and the file
 * system type it belongs to.
 */
package com.quabevel.pro.externalfs.core;

import com.quabevel.pro.externalfs.api.FileSystemType;

/**
 * A connection's settings, parsed for one kind of file system.
 */
public interface ExternalFSProperties {

    String key();

    String secret();

    /**
     * The URI of a path in the store, such as s3://bucket/path.
     */
    String absolutePath(String path);

    boolean areCredentialsEmpty();

    FileSystemType fileSystemType();
}
