/*
 * One row of an import preview: which connection, by id, name and platform, and what kind of
 * change the import would make to it.
 */
package com.quabevel.pro.objectstore.connectioninfo.api.importexport.representation;

import com.quabevel.pro.importexport.api.representation.ChangeType;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * What importing would do to one connection of a package.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ObjectStorePreviewChangeRepresentation {
    private String connectionId;
    private String name;
    private String platform;
    private ChangeType changeType;
}
