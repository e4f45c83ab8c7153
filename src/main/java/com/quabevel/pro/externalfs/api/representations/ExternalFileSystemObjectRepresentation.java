/*
 * Pairs metadata with content; unlike its siblings it has no no-argument constructor.
 */
package com.quabevel.pro.externalfs.api.representations;

import java.io.InputStream;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * An object's metadata and its content, which the caller must close.
 */
@Getter
@AllArgsConstructor
public class ExternalFileSystemObjectRepresentation {
    private ExternalFileSystemObjectMetadataRepresentation metadata;
    private InputStream content;
}
