/*
 * Stores each user's filters. Every lookup, update and removal is keyed by the owner's user id as
 * well as the filter id.
 */
package com.quabevel.core.assistantai.core.filter;

import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/** The assistant filters of each user. */
public interface AssistantAiFilterRepository {

    void add(@Nonnull AssistantAiFilter filter);

    @Nonnull
    List<AssistantAiFilter> list(@Nonnull String userId);

    @Nullable
    AssistantAiFilter find(@Nonnull AssistantAiFilter.AssistantAiFilterId filterId, @Nonnull String userId);

    /**
     * Null when none of the user's filters is applied.
     */
    @Nullable
    AssistantAiFilter findApplied(@Nonnull String userId);

    void save(@Nonnull AssistantAiFilter filter);

    void delete(@Nonnull AssistantAiFilter.AssistantAiFilterId filterId, @Nonnull String userId);
}
