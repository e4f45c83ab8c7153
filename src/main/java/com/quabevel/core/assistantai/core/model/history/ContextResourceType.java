/*
 * Converts context resource kinds to and from their wire strings.
 */
package com.quabevel.core.assistantai.core.model.history;

import java.util.Arrays;

/** What a context resource attached to a request is; the value is its wire form. */
public enum ContextResourceType {
    CODE("code"),
    FILE("file"),
    CATALOG_ITEM("catalog_item"),
    DATABASE_OBJECT("database_object"),
    TEXT("text");

    private final String value;

    ContextResourceType(final String value) {
        this.value = value;
    }

    public String toValue() {
        return value;
    }

    /**
     * Case-insensitive: "CATALOG_ITEM" and "catalog_item" both give CATALOG_ITEM; null or an
     * unknown value throws IllegalArgumentException.
     */
    public static ContextResourceType from(final String value) {
        return Arrays.stream(values())
                .filter(type -> type.value.equalsIgnoreCase(value))
                .findFirst()
                .orElseThrow(() -> new IllegalArgumentException("Unknown context resource type: " + value));
    }
}
