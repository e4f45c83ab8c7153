package com.quabevel.core.assistantai.infrastructure.session;

import com.quabevel.core.assistantai.agentv2.api.Part;
import com.quabevel.core.assistantai.agentv2.api.ToolPartState;

import java.util.Map;

/**
 * Storage form of a chat {@link Part}: the message-part row holds a {@code type} discriminator plus a payload
 * document, and this sealed type is the payload. Mapping:
 *
 * <pre>
 *   TextPart            <-> TextPayload
 *   ReasoningPart       <-> ReasoningPayload
 *   ToolPart            <-> ToolPayload
 *   CompactionPart      <-> CompactionPayload
 *   ResourcePart        <-> ResourcePayload
 *   RemovedResourcePart <-> RemovedResourcePayload
 * </pre>
 */
sealed interface AgenticPartPayload {

    /**
     * These strings are written to the part row's type column and mapped back by payloadTypeOf, so
     * renaming one leaves rows already stored unreadable. TOOL also appears as the literal 'tool'
     * in JdbiAgentSessionRepository.findToolParts.
     */
    String TEXT = "text";
    String REASONING = "reasoning";
    String TOOL = "tool";
    String COMPACTION = "compaction";
    String RESOURCE = "resource";
    String REMOVED_RESOURCE = "removed_resource";

    Part toPart();

    /** The storage {@code type} discriminator for a part. */
    static String typeOf(Part part) {
        // There is no default branch because Part is sealed. Adding a part type fails compilation
        // here and in of() until it is mapped, but payloadTypeOf switches on a String and needs
        // its matching case added by hand.
        return switch (part) {
            case Part.TextPart ignored -> TEXT;
            case Part.ReasoningPart ignored -> REASONING;
            case Part.ToolPart ignored -> TOOL;
            case Part.CompactionPart ignored -> COMPACTION;
            case Part.ResourcePart ignored -> RESOURCE;
            case Part.RemovedResourcePart ignored -> REMOVED_RESOURCE;
        };
    }

    static AgenticPartPayload of(Part part) {
        return switch (part) {
            case Part.TextPart p -> TextPayload.from(p);
            case Part.ReasoningPart p -> ReasoningPayload.from(p);
            case Part.ToolPart p -> ToolPayload.from(p);
            case Part.CompactionPart p -> CompactionPayload.from(p);
            case Part.ResourcePart p -> ResourcePayload.from(p);
            case Part.RemovedResourcePart p -> RemovedResourcePayload.from(p);
        };
    }

    /** The payload record class for a storage {@code type} discriminator (used to deserialize part data on read). */
    static Class<? extends AgenticPartPayload> payloadTypeOf(String type) {
        // An unknown discriminator throws instead of being skipped, so a single unrecognised part
        // row fails the read.
        return switch (type) {
            case TEXT -> TextPayload.class;
            case REASONING -> ReasoningPayload.class;
            case TOOL -> ToolPayload.class;
            case COMPACTION -> CompactionPayload.class;
            case RESOURCE -> ResourcePayload.class;
            case REMOVED_RESOURCE -> RemovedResourcePayload.class;
            default -> throw new IllegalStateException("Unknown chat message part type: " + type);
        };
    }

    record TextPayload(String content) implements AgenticPartPayload {

        static TextPayload from(Part.TextPart part) {
            return new TextPayload(part.content());
        }

        @Override
        public Part toPart() {
            return new Part.TextPart(content);
        }
    }

    record ReasoningPayload(String content) implements AgenticPartPayload {

        static ReasoningPayload from(Part.ReasoningPart part) {
            return new ReasoningPayload(part.content());
        }

        @Override
        public Part toPart() {
            return new Part.ReasoningPart(content);
        }
    }

    /**
     * A tool-use part: the tool's call {@link #toolCallId() id} with its {@link #input() args}, the tool
     * {@link #output() output}, the {@link #state() lifecycle state}, a short UI {@link #title() title} and free-form
     * {@link #metadata() metadata}. Missing input, output or metadata read back as empty.
     */
    record ToolPayload(String toolCallId, String name, Map<String, Object> input, String output, String state,
            String title, Map<String, Object> metadata)
            implements AgenticPartPayload {

        static ToolPayload from(Part.ToolPart part) {
            // The state is stored by enum name and read back with valueOf. Renaming or removing a
            // ToolPartState constant makes already stored rows throw IllegalArgumentException on
            // read.
            return new ToolPayload(part.toolCallId(), part.name(), part.input(), part.output(),
                    part.state().name(), part.title(), part.metadata());
        }

        @Override
        public Part toPart() {
            // Stored input, output or metadata that is null comes back as an empty map or empty
            // string. The title is passed through as stored and may stay null.
            return new Part.ToolPart(toolCallId, name, input == null ? Map.of() : input,
                    output == null ? "" : output, ToolPartState.valueOf(state), title,
                    metadata == null ? Map.of() : metadata);
        }
    }

    /** Marks the boundary of a compaction — see {@link Part.CompactionPart}. */
    record CompactionPayload(boolean auto, boolean overflow, String tailStartId, String summary)
            implements AgenticPartPayload {

        static CompactionPayload from(Part.CompactionPart part) {
            return new CompactionPayload(part.auto(), part.overflow(), part.tailStartId(), part.summary());
        }

        @Override
        public Part toPart() {
            return new Part.CompactionPart(auto, overflow, tailStartId, summary);
        }
    }

    /** A resource asset — see {@link Part.ResourcePart}. */
    record ResourcePayload(String uri, String name, String type, String content)
            implements AgenticPartPayload {

        static ResourcePayload from(Part.ResourcePart part) {
            return new ResourcePayload(part.uri(), part.name(), part.type(), part.content());
        }

        @Override
        public Part toPart() {
            return new Part.ResourcePart(uri, name, type, content);
        }
    }

    /** A retired resource asset — see {@link Part.RemovedResourcePart}. */
    record RemovedResourcePayload(String uri) implements AgenticPartPayload {

        static RemovedResourcePayload from(Part.RemovedResourcePart part) {
            return new RemovedResourcePayload(part.uri());
        }

        @Override
        public Part toPart() {
            return new Part.RemovedResourcePart(uri);
        }
    }
}
