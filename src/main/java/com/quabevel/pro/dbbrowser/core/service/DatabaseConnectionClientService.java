package com.quabevel.pro.dbbrowser.core.service;

import com.quabevel.pro.dbbrowser.core.model.DatabaseConnectionModel;

import java.util.Collection;
import java.util.Optional;

import javax.annotation.Nonnull;

/**
 * API to get database connection configurations.
 *
 */
public interface DatabaseConnectionClientService {

    /**
     * @return the connections configured by the current user.
     */
    @Nonnull
    Collection<DatabaseConnectionModel> getUserConnections();

    /**
     * @return connection with the provided name or empty optional if not found.
     */
    Optional<DatabaseConnectionModel> getByName(@Nonnull String name);
}
