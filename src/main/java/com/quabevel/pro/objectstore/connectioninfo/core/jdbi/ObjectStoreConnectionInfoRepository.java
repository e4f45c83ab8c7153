/*
 * Declares storage of connection records by user, by id or by name, and of templates, plus adding,
 * updating, validity marking and removal.
 */
package com.quabevel.pro.objectstore.connectioninfo.core.jdbi;

import com.quabevel.pro.objectstore.connectioninfo.core.model.ObjectStoreConnectionInfo;

import java.util.List;
import java.util.Optional;

import javax.annotation.Nullable;

/**
 * Stored object-store connections (type CONNECTION, seen by their creator only) and templates
 * (type TEMPLATE).
 */
public interface ObjectStoreConnectionInfoRepository {

    List<ObjectStoreConnectionInfo> findAllByUserId(String userId);

    List<ObjectStoreConnectionInfo> connections(String userId);

    /**
     * ObjectStoreConnectionClientServiceImpl passes the current user's id here with the connection
     * id.
     */
    Optional<ObjectStoreConnectionInfo> findConnection(String id, String userId);

    Optional<ObjectStoreConnectionInfo> findConnectionByName(String name, String userId);

    List<ObjectStoreConnectionInfo> templates();

    Optional<ObjectStoreConnectionInfo> findTemplate(String id);

    /**
     * Takes the model type; the services convert representations with
     * ObjectStoreConnectionInfoMapper.
     */
    void addConnection(ObjectStoreConnectionInfo connectionInfo);

    void updateConnection(ObjectStoreConnectionInfo connectionInfo);

    void markConnectionValidity(String id, boolean connectionValid);

    boolean removeConnection(String id);

    void removeAllByUserId(String userId);

    /** Whether the creator has another connection with the name. */
    boolean connectionExistsWithName(@Nullable String id, String name, String createdBy);
}
