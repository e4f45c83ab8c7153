package com.quabevel.core.assistantai.core.session;

import com.quabevel.core.assistantai.agentv2.api.Part.ToolPart;
import com.quabevel.core.assistantai.core.persona.AssistantPersonality;

import java.util.function.UnaryOperator;

/**
 * One step in the client-bound tool-part pipeline. Each implementation owns
 * exactly one concern (visibility gating, skill-content compaction, metadata
 * redaction, ...) and delegates to {@code next} for the remainder.
 * {@link ClientToolView} composes the installed implementations.
 */
@FunctionalInterface
public interface ClientToolMiddleware {
    /**
     * Returns the part for the client. Calling next runs the later steps; a step that does not
     * call next ends the pipeline, and later steps are skipped.
     */
    ToolPart onClientBound(AssistantPersonality reader, ToolPart part, UnaryOperator<ToolPart> next);
}
