package com.quabevel.core.assistantai.core.persona;

import com.quabevel.core.assistantai.agentv2.api.AgentV2Plugin;

import java.util.List;

/**
 * Decides which {@link AssistantPersonality} the current request should be
 * rendered with, then serves the persona's instructions and plugins.
 */
public interface PersonalityFactory {
    /**
     * Personality for the caller of the current request. instructions() and plugins() describe the
     * personality chosen here.
     */
    AssistantPersonality resolve();

    /**
     * Personality for the given user, by the same choice as {@link #resolve()},
     * for a reader that is not the current principal.
     */
    AssistantPersonality resolveFor(String userId);

    /** The system-prompt instructions for the resolved personality, in order. */
    List<String> instructions();

    /**
     * The plugins available for the resolved personality, in order. Empty for
     * a personality that contributes none (e.g. LEGACY).
     */
    List<AgentV2Plugin> plugins();
}
