/*
 * Builds partial updates in which each field is either set or left null. The static factories
 * start a patch with one field, and the with methods add or replace one field on a copy. Example:
 * Patch.title("t").withOutput("o") carries a title and an output, with no metadata.
 */
package com.quabevel.core.assistantai.agentv2.api;

import org.jspecify.annotations.Nullable;

/**
 * Partial update of a {@link Part}'s title, metadata and output; a null field is absent.
 */
public record Patch(
        @Nullable String title,
        @Nullable Object metadata,
        @Nullable String output
) {
    public static Patch title(String title) {
        return new Patch(title, null, null);
    }

    public static Patch metadata(Object metadata) {
        return new Patch(null, metadata, null);
    }

    public static Patch output(String output) {
        return new Patch(null, null, output);
    }

    public Patch withTitle(String newTitle) {
        return new Patch(newTitle, metadata, output);
    }

    public Patch withMetadata(Object newMetadata) {
        return new Patch(title, newMetadata, output);
    }

    public Patch withOutput(String newOutput) {
        return new Patch(title, metadata, newOutput);
    }

    /**
     * True only when all three fields are null, so the patch changes nothing.
     */
    public boolean isEmpty() {
        return title == null && metadata == null && output == null;
    }
}
