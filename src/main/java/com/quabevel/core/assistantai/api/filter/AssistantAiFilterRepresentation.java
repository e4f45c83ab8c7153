package com.quabevel.core.assistantai.api.filter;

import com.quabevel.pro.dbbrowser.api.representations.FilterEntryDescriptorRepresentation;

import java.util.List;

/** An assistant filter as other modules see it; entries are titled with connection ids at the top level. */
public record AssistantAiFilterRepresentation(String id, String name, List<FilterEntryDescriptorRepresentation> filters,
                                              boolean applied) {
}
