/*
 * Converts filters and their entry trees in both directions, copying every entry recursively into
 * new lists so the result shares no list with its source.
 */
package com.quabevel.core.assistantai.core.filter;

import com.quabevel.core.assistantai.api.filter.AssistantAiFilterRepresentation;
import com.quabevel.pro.dbbrowser.api.representations.FilterEntryDescriptorRepresentation;

import java.util.ArrayList;
import java.util.List;

/** Written by hand in the shape MapStruct generates; found by {@code Mappers.getMapper}. */
public class AssistantAiFilterMapperImpl implements AssistantAiFilterMapper {

    @Override
    public AssistantAiFilter map(AssistantAiFilterRepresentation filter) {
        // Null maps to null in both directions.
        if (filter == null) {
            return null;
        }
        AssistantAiFilter result = new AssistantAiFilter();
        result.setId(filter.id() == null ? null : new AssistantAiFilter.AssistantAiFilterId(filter.id()));
        result.setName(filter.name());
        result.setFilters(toEntries(filter.filters()));
        // The representation carries no user id, so userId on the result is left unset.
        result.setApplied(filter.applied());
        return result;
    }

    @Override
    public AssistantAiFilterRepresentation map(AssistantAiFilter filter) {
        if (filter == null) {
            return null;
        }
        // Arguments are passed in the order id, name, entries, applied. A null id object gives a
        // null id string, and userId is not carried over.
        return new AssistantAiFilterRepresentation(filter.getId() == null ? null : filter.getId().getId(),
                filter.getName(), toRepresentations(filter.getFilters()), filter.isApplied());
    }

    /**
     * A null list becomes an empty one, and recursion follows the children. For example, a
     * connection entry with two childless table entries yields one descriptor holding two
     * descriptors with empty children.
     */
    private static List<FilterEntryDescriptor> toEntries(List<FilterEntryDescriptorRepresentation> entries) {
        List<FilterEntryDescriptor> result = new ArrayList<>();
        if (entries != null) {
            entries.forEach(e -> result.add(new FilterEntryDescriptor(e.getTitle(), toEntries(e.getChildren()))));
        }
        return result;
    }

    /**
     * Works like toEntries in the other direction: null becomes empty, and the tree is rebuilt to
     * any depth.
     */
    private static List<FilterEntryDescriptorRepresentation> toRepresentations(List<FilterEntryDescriptor> entries) {
        List<FilterEntryDescriptorRepresentation> result = new ArrayList<>();
        if (entries != null) {
            entries.forEach(e -> result.add(
                    new FilterEntryDescriptorRepresentation(e.getTitle(), toRepresentations(e.getChildren()))));
        }
        return result;
    }
}
