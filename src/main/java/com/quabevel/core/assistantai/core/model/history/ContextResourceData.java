package com.quabevel.core.assistantai.core.model.history;

import javax.annotation.Nullable;

/** A resource the user attached to a request, such as a script or a catalog item. */
public record ContextResourceData(
        String id,
        String name,
        String uri,
        ContextResourceType type,
        String content,
        String providerName,
        @Nullable String messageId,
        @Nullable String hash,
        boolean detached) {
}
