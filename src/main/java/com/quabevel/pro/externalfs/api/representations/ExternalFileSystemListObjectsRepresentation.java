/*
 * One page of a listing, with Lombok getters and both a no-argument and an all-arguments
 * constructor.
 */
package com.quabevel.pro.externalfs.api.representations;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;

@Getter
@NoArgsConstructor
@AllArgsConstructor
public class ExternalFileSystemListObjectsRepresentation {
    private List<ExternalFileSystemObjectMetadataRepresentation> objects;
    private String uri;
    /**
     * The listing tells whether it was cut short.
     */
    private boolean truncated;
}
