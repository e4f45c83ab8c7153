/*
 * Declares the object-store version of the generic connection-info service, bound to
 * ObjectStoreConnectionInfoRepresentation. It adds connection testing, full-context creation,
 * metadata lookup for a path, storage listing with or without a path, and removal of a user's
 * assets. It declares signatures only, so all behaviour comes from the implementation.
 */
package com.quabevel.pro.objectstore.connectioninfo.api;

import com.quabevel.pro.common.connectioninfo.api.ConnectionInfoApplicationService;
import com.quabevel.pro.externalfs.api.Context;
import com.quabevel.pro.externalfs.api.representations.ConnectionTestResultRepresentation;

import java.util.Map;

public interface ObjectStoreConnectionInfoApplicationService extends ConnectionInfoApplicationService<ObjectStoreConnectionInfoRepresentation> {

    ConnectionTestResultRepresentation testConnectionResult(ObjectStoreConnectionInfoRepresentation representation);
    Context createCompleteContext(ObjectStoreConnectionInfoRepresentation representation);
    ObjectStoreConnectionInfoRepresentation getExistingConnectionInfoUpdatedWithConnectionInfo(ObjectStoreConnectionInfoRepresentation connectionInfoRepresentation);

    Map<String, Object> getMetadataDetails(ObjectStoreConnectionInfoRepresentation representation, String path);
    StorageInfoWithIdRepresentation listStorageInfo(ObjectStoreConnectionInfoRepresentation connectionInfo);
    StorageInfoWithIdRepresentation listStorageInfo(ObjectStoreConnectionInfoRepresentation connectionInfo, String path);
    void removeUserAssets(String userId);
}
