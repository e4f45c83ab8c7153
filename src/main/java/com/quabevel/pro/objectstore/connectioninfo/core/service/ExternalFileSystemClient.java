/*
 * Declares what the object-store connection-info code needs from an external file system: testing
 * a connection, looking up the allowed properties and security parameters of a connector type, and
 * filtering secured values out of a connection representation. It also covers reading path
 * metadata, listing storage, building a complete Context and reacting to a deleted connection.
 * Most calls take the connector type, the connection id and the connection properties as an
 * insertion-ordered LinkedHashMap.
 */
package com.quabevel.pro.objectstore.connectioninfo.core.service;

import com.quabevel.pro.externalfs.api.Context;
import com.quabevel.pro.externalfs.api.representations.ConnectionTestResultRepresentation;
import com.quabevel.pro.externalfs.api.representations.StorageInfoRepresentation;
import com.quabevel.pro.objectstore.connectioninfo.api.ObjectStoreConnectionInfoRepresentation;
import com.quabevel.pro.platform.commonapi.connection.SecurityParameters;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public interface ExternalFileSystemClient {

    ConnectionTestResultRepresentation tryConnect(String connectorType,
                                                  String connectionId,
                                                  LinkedHashMap<String, Object> connection);

    Set<String> getPossibleProperties(String connectorType);

    ObjectStoreConnectionInfoRepresentation filterSecuredInfo(ObjectStoreConnectionInfoRepresentation connectionInfo);

    SecurityParameters getSecurityParameters(String connectorType);

    Map<String, Object> getMetadataDetails(String connectorType,
                                           String connectionId,
                                           String path,
                                           LinkedHashMap<String, Object> connection);

    /**
     * There are two listStorageInfo overloads with the same connection arguments; only the second
     * also takes a path.
     */
    StorageInfoRepresentation
    listStorageInfo(String connectorType,
                    String connectionId,
                    LinkedHashMap<String, Object> connection);

    StorageInfoRepresentation
    listStorageInfo(String connectorType,
                    String connectionId,
                    LinkedHashMap<String, Object> connection,
                    String path);

    Context createCompleteContext(String connectorType,
                                  String connectionId,
                                  LinkedHashMap<String, Object> connection);

    /**
     * Takes only the connection id, with no connector type or connection properties.
     */
    void onConnectionDeleted(String connectionId);
}
