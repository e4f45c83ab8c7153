/*
 * For GUIDE readers, replaces every tool part except ask_question with a copy whose input is empty
 * and whose output is a placeholder chosen by state. Completed query and playbook tools are the
 * exception and keep their real output. For all readers, metadata then passes through the injected
 * ClientMetadataView before the part goes to next. This step follows SkillContentMiddleware in
 * ClientToolView, so for GUIDE a completed skill part's "Loaded." output is replaced again by
 * "Completed.".
 */
package com.quabevel.core.assistantai.core.session;

import com.quabevel.core.assistantai.agentv2.api.Part.ToolPart;
import com.quabevel.core.assistantai.core.persona.AssistantPersonality;

import java.util.Map;
import java.util.Set;
import java.util.function.UnaryOperator;

/**
 * GUIDE-only tool-part gating: for tools GUIDE does not see, drops the input
 * and replaces the output with placeholder text chosen by state. Every part's
 * metadata, for every personality, passes through the metadata view.
 */
final class GuideToolMiddleware implements ClientToolMiddleware {

    static final String RUNNING = "Running...";

    static final String DENIED = "Denied.";

    static final String COMPLETED = "Completed.";

    static final String FAILED = "Failed.";

    /**
     * ask_question is the only tool GUIDE sees with its input and output intact.
     */
    static final Set<String> VISIBLE_TOOLS = Set.of("ask_question");

    /**
     * When completed, these tools keep their real output for GUIDE, but their input is still
     * cleared.
     */
    static final Set<String> COMPLETED_OUTPUT_ONLY = Set.of(
            "execute_semantic_query",
            "execute_kpi_query",
            "assemble_playbook"
    );

    private final ClientMetadataView metadata;

    GuideToolMiddleware(ClientMetadataView metadata) {
        this.metadata = metadata;
    }

    @Override
    public ToolPart onClientBound(AssistantPersonality reader, ToolPart part, UnaryOperator<ToolPart> next) {
        boolean hidden = reader == AssistantPersonality.GUIDE && !VISIBLE_TOOLS.contains(part.name());
        ToolPart shown = hidden ? placeholder(part) : part;
        // The placeholder keeps the original metadata, so the view always filters the stored map.
        return next.apply(withMetadata(shown, metadata.forReader(reader, shown.metadata())));
    }

    /** Identity when the view left the map alone. */
    private static ToolPart withMetadata(ToolPart part, Map<String, Object> metadata) {
        // Views return the same instance when nothing changed, so this reference check avoids a
        // copy. With NoopClientMetadataView the part always passes through unchanged.
        if (metadata == part.metadata()) {
            return part;
        }
        return new ToolPart(part.toolCallId(), part.name(), part.input(), part.output(),
                part.state(), part.title(), metadata);
    }

    private static ToolPart placeholder(ToolPart part) {
        // The switch must cover every state. For example, a GUIDE reader sees a running
        // execute_kpi_query as "Running..." and, once completed, sees its real output.
        String output = switch (part.state()) {
            case COMPLETED -> COMPLETED_OUTPUT_ONLY.contains(part.name())
                    ? part.output()
                    : COMPLETED;
            case ERROR     -> FAILED;
            case DENIED    -> DENIED;
            case PENDING, RUNNING -> RUNNING;
        };
        // The input is replaced by an empty map, while the call id, state, title and metadata are
        // kept.
        return new ToolPart(part.toolCallId(), part.name(), Map.of(), output, part.state(), part.title(), part.metadata());
    }
}
