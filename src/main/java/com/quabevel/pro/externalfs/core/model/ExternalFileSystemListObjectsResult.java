/*
 * Immutable Lombok value that the mapper converts to an API listing, mapping each object's
 * metadata.
 */
package com.quabevel.pro.externalfs.core.model;

import java.util.List;

import lombok.Value;

/**
 * One page of a listing; truncated tells that more objects follow the last one.
 */
@Value
public class ExternalFileSystemListObjectsResult {
    List<ExternalFileSystemObjectMetadata> objects;
    String uri;
    boolean truncated;
}
