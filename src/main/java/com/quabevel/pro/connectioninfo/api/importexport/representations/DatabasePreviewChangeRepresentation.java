/*
 * Mutable data holder for one preview row: the packaged connection's id, name and platform, and
 * whether importing it would create or update a connection.
 */
package com.quabevel.pro.connectioninfo.api.importexport.representations;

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
public class DatabasePreviewChangeRepresentation {
    private String connectionId;
    private String name;
    private String platform;
    private ChangeType changeType;
}
