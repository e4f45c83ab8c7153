/*
 * MapStruct mapper between stored connection filters and their API representations, provided for
 * injection as a jakarta component.
 */
package com.quabevel.pro.dbbrowser.core.mappers;

import com.quabevel.pro.dbbrowser.api.representations.ConnectionFilterRepresentation;
import com.quabevel.pro.dbbrowser.api.representations.FilterEntryDescriptorRepresentation;
import com.quabevel.pro.dbbrowser.core.domain.model.ConnectionFilter;
import com.quabevel.pro.dbbrowser.core.domain.model.FilterEntryDescriptor;

import org.mapstruct.Mapper;

@Mapper(componentModel = "jakarta")
public interface ConnectionFilterMapper {

    /**
     * Domain to API direction, entries converted at every level.
     */
    ConnectionFilterRepresentation map(ConnectionFilter filter);

    /**
     * Maps one entry with its children, so it also serves the nested entries.
     */
    FilterEntryDescriptor map(FilterEntryDescriptorRepresentation entry);

    /** The filter is bound to userId, whatever the representation says. */
    ConnectionFilter map(ConnectionFilterRepresentation filter, String userId);
}
