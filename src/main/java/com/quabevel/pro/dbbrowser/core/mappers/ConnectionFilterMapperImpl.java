/*
 * Converts connection filters between the domain model and the API form. Both filter maps walk the
 * top entry list and hand each entry to a recursive method that rebuilds its children, so the
 * result shares no list with the source.
 */
package com.quabevel.pro.dbbrowser.core.mappers;

import com.quabevel.pro.dbbrowser.api.representations.ConnectionFilterRepresentation;
import com.quabevel.pro.dbbrowser.api.representations.FilterEntryDescriptorRepresentation;
import com.quabevel.pro.dbbrowser.core.domain.model.ConnectionFilter;
import com.quabevel.pro.dbbrowser.core.domain.model.FilterEntryDescriptor;

import jakarta.inject.Named;
import jakarta.inject.Singleton;

import java.util.ArrayList;
import java.util.List;

/**
 * Each mapper returns null for a null source; entry lists are copied at every level.
 */
@Singleton
@Named
public class ConnectionFilterMapperImpl implements ConnectionFilterMapper {

    @Override
    public ConnectionFilterRepresentation map(final ConnectionFilter filter) {
        if ( filter == null ) {
            return null;
        }

        final List<FilterEntryDescriptorRepresentation> filters = new ArrayList<>();
        // This direction expects a non-null entry list; a new ConnectionFilter starts with an
        // empty one.
        for ( final FilterEntryDescriptor entry : filter.getFilters() ) {
            filters.add( toRepresentation( entry ) );
        }

        // A null id object gives a null id in the representation.
        return new ConnectionFilterRepresentation(
                filter.getId() == null ? null : filter.getId().getId(), filter.getName(), filter.isApplied(), filters );
    }

    @Override
    public FilterEntryDescriptor map(final FilterEntryDescriptorRepresentation entry) {
        if ( entry == null ) {
            return null;
        }

        final List<FilterEntryDescriptor> children = new ArrayList<>();
        if ( entry.getChildren() != null ) {
            for ( final FilterEntryDescriptorRepresentation child : entry.getChildren() ) {
                children.add( map( child ) );
            }
        }

        return new FilterEntryDescriptor( entry.getTitle(), children );
    }

    @Override
    public ConnectionFilter map(final ConnectionFilterRepresentation filter, final String userId) {
        // Null only when both are null: with a userId and no representation the result is a filter
        // with only the user set, a null id and name, not applied and an empty entry list.
        if ( filter == null && userId == null ) {
            return null;
        }

        final ConnectionFilter connectionFilter = new ConnectionFilter();
        // The user always comes from the argument, never from the representation.
        connectionFilter.setUserId( userId );
        if ( filter != null ) {
            // A non-null id string is wrapped in a new ConnectionFilterId.
            connectionFilter.setId( filter.getId() == null ? null : ConnectionFilter.ConnectionFilterId.create( filter.getId() ) );
            connectionFilter.setName( filter.getName() );
            connectionFilter.setApplied( filter.isApplied() );
            final List<FilterEntryDescriptor> filters = new ArrayList<>();
            // A null entry list in the representation becomes an empty list, not null.
            if ( filter.getFilters() != null ) {
                for ( final FilterEntryDescriptorRepresentation entry : filter.getFilters() ) {
                    filters.add( map( entry ) );
                }
            }
            connectionFilter.setFilters( filters );
        }

        return connectionFilter;
    }

    /**
     * Recursive: each level's children list is rebuilt, and a null one becomes empty; the depth of
     * the recursion equals the depth of the tree.
     */
    private FilterEntryDescriptorRepresentation toRepresentation(final FilterEntryDescriptor entry) {
        final List<FilterEntryDescriptorRepresentation> children = new ArrayList<>();
        if ( entry.getChildren() != null ) {
            for ( final FilterEntryDescriptor child : entry.getChildren() ) {
                children.add( toRepresentation( child ) );
            }
        }
        return new FilterEntryDescriptorRepresentation( entry.getTitle(), children );
    }
}
