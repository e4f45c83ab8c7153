package com.quabevel.core.assistantai.api.history;

/** A context resource (editor content, catalog item, …) attached to a chat message. */
public record ContextResourceDataRepresentation(String uri, String type, String content, String id, String name,
                                                String providerName) {
}
