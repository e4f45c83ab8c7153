/*
 * One listed object as the browser returns it; lastModified may be null, and objectType tells a
 * file from a folder.
 */
package com.quabevel.pro.objectstore.browser.api;

import java.time.Instant;

import javax.annotation.Nullable;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class ObjectStoreObjectMetadataRepresentation {
    private String name;
    private String path;
    private Long size;
    @Nullable
    private Instant lastModified;
    private ObjectType objectType;
}
