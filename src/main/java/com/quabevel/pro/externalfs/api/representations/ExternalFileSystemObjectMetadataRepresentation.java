/*
 * Describes one listed object; the Lombok constructors follow the field order.
 */
package com.quabevel.pro.externalfs.api.representations;

import com.quabevel.pro.externalfs.api.ExternalFileSystemObjectType;

import java.time.Instant;

import javax.annotation.Nullable;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;

@Getter
@NoArgsConstructor
@AllArgsConstructor
public class ExternalFileSystemObjectMetadataRepresentation {
    private String name;
    private String path;
    /**
     * A boxed Long, unlike the primitive flags elsewhere.
     */
    private Long size;
    @Nullable
    private Instant lastModified;
    /**
     * Decides whether the entry is shown as a file or a folder.
     */
    private ExternalFileSystemObjectType objectType;
}
