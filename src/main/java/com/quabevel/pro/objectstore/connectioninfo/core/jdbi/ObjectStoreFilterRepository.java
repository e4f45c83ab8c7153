/*
 * Declares storage of connection filters, keyed by filter id together with the user id.
 */
package com.quabevel.pro.objectstore.connectioninfo.core.jdbi;

import com.quabevel.pro.objectstore.connectioninfo.core.filter.ObjectStoreFilter;

import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public interface ObjectStoreFilterRepository {

    void add(@Nonnull ObjectStoreFilter filter);

    @Nonnull
    List<ObjectStoreFilter> list(@Nonnull String userId);

    /**
     * Null when the user has no filter with the id.
     */
    @Nullable
    ObjectStoreFilter find(@Nonnull ObjectStoreFilter.ObjectStoreFilterId id, @Nonnull String userId);

    /**
     * Null when none of the user's filters is applied.
     */
    @Nullable
    ObjectStoreFilter findApplied(@Nonnull String userId);

    void save(@Nonnull ObjectStoreFilter filter);

    void delete(@Nonnull ObjectStoreFilter.ObjectStoreFilterId id, @Nonnull String userId);
}
