/*
 * Runs first in ClientToolView's chain. It replaces the output of completed skill and
 * load_resource parts with "Loaded." for every reader, keeping their input, title and metadata. It
 * then hands the part to next.
 */
package com.quabevel.core.assistantai.core.session;

import com.quabevel.core.assistantai.agentv2.api.Part.ToolPart;
import com.quabevel.core.assistantai.agentv2.api.ToolPartState;
import com.quabevel.core.assistantai.core.persona.AssistantPersonality;

import java.util.Set;
import java.util.function.UnaryOperator;

/**
 * Replaces the output of every completed {@code skill} /
 * {@code load_resource} part with a short placeholder, for every
 * personality.
 */
final class SkillContentMiddleware implements ClientToolMiddleware {

    static final String PLACEHOLDER = "Loaded.";

    private static final Set<String> SKILL_TOOLS = Set.of("skill", "load_resource");

    @Override
    public ToolPart onClientBound(AssistantPersonality reader, ToolPart part, UnaryOperator<ToolPart> next) {
        // The reader is not consulted. A skill part in any state other than COMPLETED, such as
        // RUNNING, passes on with its real output.
        ToolPart shown = SKILL_TOOLS.contains(part.name()) && part.state() == ToolPartState.COMPLETED
                ? new ToolPart(part.toolCallId(), part.name(), part.input(), PLACEHOLDER,
                part.state(), part.title(), part.metadata())
                : part;
        return next.apply(shown);
    }
}
