/*
 * Contract for listing, looking up, creating, changing, testing and removing stored connections of
 * one kind, with the representation type as parameter. Lookups go by id, inside or outside a
 * transaction, or by name. Connection strings can be built with or without sensitive data.
 */
package com.quabevel.pro.common.connectioninfo.api;

import java.util.Collection;
import java.util.Optional;
import java.util.function.Supplier;

import javax.annotation.Nullable;

/**
 * The connections of the current user, of one kind (database or object store).
 */
public interface ConnectionInfoApplicationService<T extends ConnectionInfoRepresentation> {

    Collection<T> getUserConnections();

    /**
     * The user's own connections, without templates.
     */
    Collection<T> getPureConnections(String userId);

    /**
     * Unlike getById, returns the representation itself rather than an Optional.
     */
    T getExistingById(String id);

    T getExistingByIdInsideTransactional(String id);

    Optional<T> getById(String id);

    Optional<T> getByName(String name);

    T createConnection(T connectionInfo);

    T updateConnection(T connectionInfo);

    boolean canView(String id);

    boolean removeConnection(String id);

    boolean testConnection(T connectionInfo);

    /**
     * The stored connection can be passed directly, or as null, alongside a supplier that produces
     * it.
     */
    boolean tryConnect(T connectionInfo, @Nullable T existingConnectionInfo, Supplier<T> existingInfoSupplier);

    ConnectionStringsRepresentation getConnectionStrings(T connectionInfo, boolean includeSensitiveData);

    ConnectionStringsRepresentation getConnectionStrings(T connectionInfo, @Nullable T existingConnectionInfo,
                                                         boolean includeSensitiveData);

    void removeUserAssets(String userId);
}
