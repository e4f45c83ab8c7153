/*
 * A JDBI-mapped record of a user's connection filter, with its id wrapped in its own type.
 */
package com.quabevel.pro.objectstore.connectioninfo.core.filter;

import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.jdbi.v3.core.mapper.Nested;
import org.jdbi.v3.core.mapper.reflect.JdbiConstructor;

/**
 * A user's named choice of object-store connections to show; at most one is applied.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ObjectStoreFilter {
    private ObjectStoreFilterId id;
    private String name;
    /** Ids of the connections shown. */
    private List<String> filters = new ArrayList<>();
    /**
     * True for the filter currently in force.
     */
    private boolean applied;
    private String userId;

    /**
     * Nested tells JDBI to map the id columns into an ObjectStoreFilterId rather than a single
     * value.
     */
    @Nested
    public void setId(ObjectStoreFilterId id) {
        this.id = id;
    }

    @Data
    @NoArgsConstructor
    public static class ObjectStoreFilterId {
        private String id;

        /**
         * Marks the constructor JDBI uses when it builds the id.
         */
        @JdbiConstructor
        public ObjectStoreFilterId(String id) {
            this.id = id;
        }

        public static ObjectStoreFilterId create(String id) {
            return new ObjectStoreFilterId(id);
        }
    }
}
