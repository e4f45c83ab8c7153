/*
 * Pairs a connection id with the storage listing of that connection.
 */
package com.quabevel.pro.objectstore.connectioninfo.api;

import com.quabevel.pro.externalfs.api.representations.StorageInfoRepresentation;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The storages of the connection with the id.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class StorageInfoWithIdRepresentation {
    private String id;
    /**
     * The listing as the external file system returns it.
     */
    private StorageInfoRepresentation info;
}
