/*
 * Pairs an object's metadata with a stream of its content.
 */
package com.quabevel.pro.externalfs.core.model;

import java.io.InputStream;

import lombok.Value;

@Value
public class ExternalFileSystemObject {
    ExternalFileSystemObjectMetadata metadata;
    InputStream content;
}
