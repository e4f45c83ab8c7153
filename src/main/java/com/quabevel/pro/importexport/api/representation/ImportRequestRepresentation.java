/*
 * Request body that names an uploaded package and, optionally, which of its connections to import,
 * with factory methods for building one step by step.
 */
package com.quabevel.pro.importexport.api.representation;

import java.util.Set;

import javax.annotation.Nullable;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Imports the connections of an uploaded package; null connection ids import all of them.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ImportRequestRepresentation {
    private String packageFileId;
    @Nullable
    private Set<String> connectionIds;

    public static ImportRequestRepresentation forFile(String packageFileId) {
        return new ImportRequestRepresentation(packageFileId, null);
    }

    /**
     * Returns a new request with the same package id and the given ids, leaving this one
     * unchanged; passing null widens it back to all connections.
     */
    public ImportRequestRepresentation withConnectionIds(@Nullable Set<String> connectionIds) {
        return new ImportRequestRepresentation(packageFileId, connectionIds);
    }
}
