/*
 * Holds a script's platform options for one published table or view as a name-to-value map, with a
 * shared instance for when there are none.
 */
package com.quabevel.pro.platform.commonapi.aginityscript;

import java.util.Map;

/** The platform options a script gives a published table or view, by name. */
public record RelationProperties(Map<String, Object> values) {
    /**
     * Shared instance with no options; Map.of() gives it an unmodifiable empty map.
     */
    public static final RelationProperties EMPTY = new RelationProperties(Map.of());
}
