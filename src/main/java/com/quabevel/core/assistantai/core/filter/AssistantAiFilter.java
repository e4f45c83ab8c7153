/*
 * Holds a stored assistant filter as a mutable Lombok bean that Jdbi can map, with the id kept as
 * a nested object. Callers can look up a top-level entry by its title.
 */
package com.quabevel.core.assistantai.core.filter;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.jdbi.v3.core.mapper.Nested;
import org.jdbi.v3.core.mapper.reflect.JdbiConstructor;

/**
 * A user's choice of the connections (and objects under them) the assistant may use; at most one
 * is applied. Each top-level entry is titled with a connection id.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class AssistantAiFilter {
    private AssistantAiFilterId id;
    private String name;
    /**
     * Starts empty, but the setter can make it null, which getChildByTitle allows for.
     */
    private List<FilterEntryDescriptor> filters = new ArrayList<>();
    private boolean applied;
    private String userId;

    /**
     * Marks the id as a nested object for Jdbi, which builds it through the JdbiConstructor of
     * AssistantAiFilterId.
     */
    @Nested
    public void setId(final AssistantAiFilterId id) {
        this.id = id;
    }

    /** The top-level entry with this title, or null when the filter leaves it out. */
    public @Nullable FilterEntryDescriptor getChildByTitle(final String title) {
        // The title must match exactly, case included, and the first entry wins when titles
        // repeat.
        return filters == null ? null : filters.stream()
                .filter(entry -> title.equals(entry.getTitle()))
                .findFirst()
                .orElse(null);
    }

    @Data
    @NoArgsConstructor
    public static class AssistantAiFilterId {
        private String id;

        @JdbiConstructor
        public AssistantAiFilterId(final String id) {
            this.id = id;
        }
    }
}
