/*
 * Carries connection operations to the ExternalFileSystemManager. Each call turns the platform
 * string into a FileSystemType, maps the property map into options and builds a context from the
 * connection id; only the connection test turns failures into a result. Property descriptions of a
 * platform come from the manager's supported file systems, looked up by type.
 */
package com.quabevel.pro.objectstore.connectioninfo.core.service;

import static com.quabevel.pro.externalfs.api.Context.createContext;

import com.quabevel.pro.externalfs.api.Context;
import com.quabevel.pro.externalfs.api.ExternalFSOptionsRepresentation;
import com.quabevel.pro.externalfs.api.ExternalFileSystemManager;
import com.quabevel.pro.externalfs.api.FileSystemType;
import com.quabevel.pro.externalfs.api.representations.ConnectionTestResultRepresentation;
import com.quabevel.pro.externalfs.api.representations.ExternalFileSystemRepresentation;
import com.quabevel.pro.externalfs.api.representations.StorageInfoRepresentation;
import com.quabevel.pro.externalfs.core.mappers.ExternalFsOptionsRepresentationMapper;
import com.quabevel.pro.objectstore.connectioninfo.api.ObjectStoreConnectionInfoRepresentation;
import com.quabevel.pro.platform.commonapi.connection.SecurityParameters;

import jakarta.inject.Inject;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reaches a connection's store through the external file system of its platform (the file system
 * type's name).
 */
public class ExternalFileSystemClientImpl implements ExternalFileSystemClient {

    private static final Logger log = LoggerFactory.getLogger(ExternalFileSystemClientImpl.class);

    private final ExternalFileSystemManager fileSystemManager;
    private final ExternalFsOptionsRepresentationMapper optionsMapper;

    @Inject
    public ExternalFileSystemClientImpl(ExternalFileSystemManager fileSystemManager,
                                        ExternalFsOptionsRepresentationMapper optionsMapper) {
        this.fileSystemManager = fileSystemManager;
        this.optionsMapper = optionsMapper;
    }

    /**
     * Enum.valueOf throws IllegalArgumentException for a platform name that is no FileSystemType,
     * and NullPointerException for null, before any store is reached.
     */
    private ExternalFSOptionsRepresentation options(String connectorType, Map<String, Object> connection) {
        return optionsMapper.map(FileSystemType.valueOf(connectorType), connection);
    }

    @Override
    public ConnectionTestResultRepresentation tryConnect(String connectorType, String connectionId,
                                                         LinkedHashMap<String, Object> connection) {
        // The try also covers option mapping, so an unknown platform or a bad property map yields
        // a failure result carrying the exception message instead of an exception; only
        // RuntimeException is caught.
        try {
            return fileSystemManager.tryConnect(options(connectorType, connection), createContext(connectionId));
        } catch (RuntimeException e) {
            // Logged at info with the message only, without the stack trace.
            log.info("Object store connection test failed: {}", e.getMessage());
            return ConnectionTestResultRepresentation.failure(e.getMessage());
        }
    }

    @Override
    public Set<String> getPossibleProperties(String connectorType) {
        // Throws IllegalArgumentException through fileSystem for a platform with no supported file
        // system.
        return fileSystem(connectorType).getCapabilities().getPossibleProperties();
    }

    @Override
    public ObjectStoreConnectionInfoRepresentation filterSecuredInfo(ObjectStoreConnectionInfoRepresentation connectionInfo) {
        // The secure property names of the connection's platform decide which keys are removed.
        var secure = fileSystem(connectionInfo.getPlatform()).getSecureProperties();
        // The map is copied first, then the given representation is changed and returned; with
        // properties {a, b} and b secure, only a remains.
        var filtered = new LinkedHashMap<>(connectionInfo.getConnectionProperties());
        filtered.keySet().removeAll(secure);
        connectionInfo.setConnectionProperties(filtered);
        return connectionInfo;
    }

    /**
     * SecurityParameters holds one secured and one sensitive key: the file system's first secure
     * property, and its first sensitive one that is not secure, in name order.
     */
    @Override
    public SecurityParameters getSecurityParameters(String connectorType) {
        var fileSystem = fileSystem(connectorType);
        // Sorting makes the pick stable: secure names {b, a} give a, and none gives null.
        var secured = fileSystem.getSecureProperties().stream().sorted().findFirst().orElse(null);
        // Sensitive names that are also secure are skipped, so with secure {a} and sensitive {a,
        // c} the sensitive key is c; none left gives null.
        var sensitive = fileSystem.getSensitiveProperties().stream()
                .filter(property -> !fileSystem.getSecureProperties().contains(property)).sorted().findFirst().orElse(null);
        return new SecurityParameters(secured, sensitive);
    }

    /**
     * Searches the manager's supported file systems on every call; a valid type that is not
     * supported throws IllegalArgumentException naming the platform.
     */
    private ExternalFileSystemRepresentation fileSystem(String connectorType) {
        var type = FileSystemType.valueOf(connectorType);
        return fileSystemManager.supportedFileSystems().stream().filter(fs -> fs.getType() == type).findFirst()
                .orElseThrow(() -> new IllegalArgumentException("Unsupported object store platform: " + connectorType));
    }

    /**
     * The connection id also names the template whose stored settings complete the form's, when
     * the connection is one.
     */
    @Override
    public Map<String, Object> getMetadataDetails(String connectorType, String connectionId, String path,
                                                  LinkedHashMap<String, Object> connection) {
        // The connection id goes in twice, as an argument and inside the context.
        return fileSystemManager.metadataDetails(path, options(connectorType, connection), connectionId, createContext(connectionId));
    }

    @Override
    public StorageInfoRepresentation listStorageInfo(String connectorType, String connectionId,
                                                     LinkedHashMap<String, Object> connection) {
        return fileSystemManager.listStorageInfo(options(connectorType, connection), createContext(connectionId));
    }

    /**
     * Same as the overload above, but lists at the given path.
     */
    @Override
    public StorageInfoRepresentation listStorageInfo(String connectorType, String connectionId,
                                                     LinkedHashMap<String, Object> connection, String path) {
        return fileSystemManager.listStorageInfo(options(connectorType, connection), createContext(connectionId), path);
    }

    @Override
    public Context createCompleteContext(String connectorType, String connectionId, LinkedHashMap<String, Object> connection) {
        return fileSystemManager.createCompleteContext(options(connectorType, connection), createContext(connectionId));
    }

    @Override
    public void onConnectionDeleted(String connectionId) {
        // Only forwards the id; stored connection records are not touched here.
        fileSystemManager.onConnectionDeleted(connectionId);
    }
}
