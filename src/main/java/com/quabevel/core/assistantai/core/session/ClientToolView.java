package com.quabevel.core.assistantai.core.session;

import com.quabevel.core.assistantai.agentv2.api.Part.ToolPart;
import com.quabevel.core.assistantai.core.persona.AssistantPersonality;
import com.quabevel.core.assistantai.core.persona.PersonalityFactory;
import com.google.inject.Inject;

import java.util.List;
import java.util.Map;
import java.util.function.UnaryOperator;

/**
 * Applies the {@link ToolPart} transformation needed for a given reader:
 *
 * <ul>
 *   <li>The current reader's personality ({@link #forCurrentReader()}).</li>
 *   <li>A per-user personality ({@link #forUser}), for readers other than
 *       the current caller.</li>
 * </ul>
 *
 * <p>The view is a fold over an ordered {@link ClientToolMiddleware} list:
 *
 * <ol>
 *   <li>{@link SkillContentMiddleware}: replaces the output of completed
 *       {@code skill} / {@code load_resource} parts with a placeholder for
 *       every personality.</li>
 *   <li>{@link GuideToolMiddleware}: shows GUIDE placeholder text for tools
 *       other than the visible ones, and passes every part's metadata through
 *       the {@link ClientMetadataView}.</li>
 * </ol>
 */
public class ClientToolView {

    /**
     * Steps run in list order. SkillContentMiddleware comes first, so for GUIDE a completed skill
     * part is placeholdered twice and ends as "Completed.", while FORGE sees "Loaded.".
     */
    private final PersonalityFactory personalities;
    private final ClientMetadataView metadata;
    private final List<ClientToolMiddleware> middlewares;

    @Inject
    public ClientToolView(PersonalityFactory personalities, ClientMetadataView metadata) {
        this.personalities = personalities;
        this.metadata = metadata;
        this.middlewares = List.of(
                new SkillContentMiddleware(),
                new GuideToolMiddleware(metadata));
    }

    /** View for a live stream; the reader is the request's current caller. */
    public UnaryOperator<ToolPart> forCurrentReader() {
        // The personality is resolved once, when this operator is built. Every part it is later
        // applied to uses that same personality.
        return of(personalities.resolve());
    }

    /**
     * View for a reader other than the current caller: the personality comes
     * from the given user, not from the request context.
     */
    public ToolPart forUser(String userId, ToolPart part) {
        return of(personalities.resolveFor(userId)).apply(part);
    }

    /**
     * The metadata view alone, for the given user's personality.
     */
    public Map<String, Object> metadataForUser(String userId, Map<String, Object> source) {
        // Applies only the metadata filter. Visibility gating and skill placeholders are not
        // applied here.
        return metadata.forReader(personalities.resolveFor(userId), source);
    }

    private UnaryOperator<ToolPart> of(AssistantPersonality personality) {
        return part -> from(0, personality, part);
    }

    /**
     * Applies step index with a continuation to index + 1. Once index reaches the list size the
     * part is returned unchanged, so an empty list is the identity.
     */
    private ToolPart from(int index, AssistantPersonality personality, ToolPart part) {
        if (index == middlewares.size()) {
            return part;
        }
        return middlewares.get(index).onClientBound(personality, part,
                passed -> from(index + 1, personality, passed));
    }
}
