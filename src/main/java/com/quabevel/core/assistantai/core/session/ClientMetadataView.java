package com.quabevel.core.assistantai.core.session;

import com.quabevel.core.assistantai.core.persona.AssistantPersonality;

import java.util.Map;

/**
 * Filters stored tool-part metadata down to what one reader is allowed to
 * see, per {@link AssistantPersonality}.
 */
public interface ClientMetadataView {

    /**
     * The metadata to show to a reader with the given personality.
     */
    Map<String, Object> forReader(AssistantPersonality reader, Map<String, Object> metadata);
}
