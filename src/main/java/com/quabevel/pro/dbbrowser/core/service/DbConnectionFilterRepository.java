/*
 * Storage contract for connection filters: new ids come from nextId, and every lookup and delete
 * takes the owner's user id next to the filter id.
 */
package com.quabevel.pro.dbbrowser.core.service;

import com.quabevel.pro.dbbrowser.core.domain.model.ConnectionFilter;
import com.quabevel.pro.dbbrowser.core.domain.model.ConnectionFilter.ConnectionFilterId;

import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/** The connection filters of the users; every read and change is limited to one user's filters. */
public interface DbConnectionFilterRepository {

    @Nonnull
    ConnectionFilterId nextId();

    void add(@Nonnull ConnectionFilter filter);

    void save(@Nonnull ConnectionFilter filter);

    /**
     * Null when no filter with this id belongs to the user.
     */
    @Nullable
    ConnectionFilter find(@Nonnull ConnectionFilterId id, @Nonnull String userId);

    /**
     * Null when the user has no applied filter.
     */
    @Nullable
    ConnectionFilter findApplied(@Nonnull String userId);

    @Nonnull
    List<ConnectionFilter> list(@Nonnull String userId);

    void delete(@Nonnull ConnectionFilterId id, @Nonnull String userId);
}
