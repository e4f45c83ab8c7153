/*
 * Interface for the current user's named filters over the database tree, including pruning a
 * removed connection from all of them at once. Only createAndApply returns the filter it changed;
 * the other changes return nothing. A client therefore learns which filter is in effect from
 * applied() or from each filter's applied flag in allFilters().
 */
package com.quabevel.pro.dbbrowser.api;

import com.quabevel.pro.dbbrowser.api.representations.ConnectionFilterRepresentation;
import com.quabevel.pro.dbbrowser.api.representations.FilterEntryDescriptorRepresentation;

import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/** The current user's filters of the database tree; at most one is applied. */
public interface DbConnectionFilterApplicationService {

    void delete(@Nonnull String id);

    @Nonnull
    List<ConnectionFilterRepresentation> allFilters();

    void apply(@Nonnull String id);

    @Nonnull
    ConnectionFilterRepresentation createAndApply(@Nonnull String name,
                                                  @Nonnull List<FilterEntryDescriptorRepresentation> filters);

    void saveAndApply(@Nonnull ConnectionFilterRepresentation model);

    /** Drops the entries titled with this connection id from every filter. */
    void removeConnectionFromFilters(@Nonnull String id);

    /** The id of the applied filter; null when none is. */
    @Nullable
    String applied();

    void reset();
}
