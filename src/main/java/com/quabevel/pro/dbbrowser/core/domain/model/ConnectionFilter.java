/*
 * Mutable filter record that Jdbi can fill from rows, holding its id as a nested value object;
 * Lombok supplies accessors, equality and both constructors.
 */
package com.quabevel.pro.dbbrowser.core.domain.model;

import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.jdbi.v3.core.mapper.Nested;
import org.jdbi.v3.core.mapper.reflect.JdbiConstructor;

/**
 * A user's named choice of the connections (and objects under them) the database tree shows; at most one
 * is applied.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ConnectionFilter {
    private ConnectionFilterId id;
    private String name;
    /** One entry per connection shown, titled with the connection id. */
    private List<FilterEntryDescriptor> filters = new ArrayList<>();
    private boolean applied;
    private String userId;

    @Nested
    public void setId(final ConnectionFilterId id) {
        this.id = id;
    }

    @Data
    @NoArgsConstructor
    public static class ConnectionFilterId {
        private String id;

        /**
         * The constructor Jdbi uses to build the nested id from its column.
         */
        @JdbiConstructor
        public ConnectionFilterId(final String id) {
            this.id = id;
        }

        public static ConnectionFilterId create(final String id) {
            return new ConnectionFilterId(id);
        }
    }
}
