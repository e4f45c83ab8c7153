package com.quabevel.core.assistantai.agentv2.api;

/** A context resource attached to a prompt, e.g. an open editor or a catalog item. */
public record Resource(String uri, String name, String type, String content) {
}
