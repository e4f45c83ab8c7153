/*
 * Abstract mutable base of the folder and asset views, with Lombok getters, setters and a no-arg
 * constructor; subclasses add folderType or assetType.
 */
package com.quabevel.pro.catalog.api.representations;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/** A catalog folder or asset as callers see it; revisionId is the revision that an update must name. */
@Getter
@Setter
@NoArgsConstructor
public abstract class EntityRepresentation {
    private String id;
    private String parentFolderId;
    private String name;
    private String owner;
    private long revisionId;
    private EntityType entityType;
}
