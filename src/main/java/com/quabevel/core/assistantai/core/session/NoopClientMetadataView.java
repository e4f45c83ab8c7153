package com.quabevel.core.assistantai.core.session;

import com.quabevel.core.assistantai.core.persona.AssistantPersonality;

import java.util.Map;

/** View that shows all metadata to every reader. */
public class NoopClientMetadataView implements ClientMetadataView {

    @Override
    public Map<String, Object> forReader(AssistantPersonality reader, Map<String, Object> metadata) {
        // Returns the same map instance, so GuideToolMiddleware never rebuilds a part for
        // metadata.
        return metadata;
    }
}
