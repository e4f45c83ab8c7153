package com.quabevel.core.assistantai.api;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/** Metadata a client sends about its platform with a chat request; the agent does not read it. */
@JsonIgnoreProperties(ignoreUnknown = true)
public record PlatformMetadataRepresentation() {
}
