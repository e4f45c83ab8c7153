/*
 * Models the conversation messages used by the agent: user prompts and assistant replies. Each
 * message carries an id, a session id, a creation time and an ordered list of parts. Both kinds
 * are records, and their "with" and "followedBy" methods return new instances instead of editing
 * in place. Messages from the "unsaved" factories get the UNSAVED prefix plus a random UUID as id,
 * and the fixed UNSAVED_SESSION as session. Assistant replies also hold the loop signal they
 * finished with, token and cost metadata, and an optional interruption reason.
 */
package com.quabevel.core.assistantai.agentv2.api;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Implementation notes:
 * - content is the parts' contents joined by new lines
 * - metadata are not stored in Message.User
 *
 */
public sealed interface Message {
    /**
     * Prefix for generated ids of unsaved messages; a random UUID follows it.
     */
    String UNSAVED = "unsaved-";
    String UNSAVED_SESSION = "unsaved-conversation";
    String id();
    String sessionId();
    long createdAt();
    List<Part> parts();
    /**
     * Example: parts [TextPart "a", a CompactionPart, TextPart "b"] give "a\n\nb", because a
     * compaction part's content() is the empty default.
     */
    default String content() {
        return parts().stream().map(Part::content).collect(Collectors.joining("\n"));
    }

    /**
     * Returns only the first compaction part in part order; empty when the message has none.
     */
    default Optional<Part.CompactionPart> compaction() {
        return parts().stream().filter(Part.CompactionPart.class::isInstance).map(Part.CompactionPart.class::cast).findFirst();
    }

    /**
     * Token counts and cost of one model reply; empty() gives all zeros.
     */
    record Metadata(long inputTokens, long outputTokens, long cacheReadTokens, long cacheWriteTokens, double cost) {
        public static Metadata empty() {
            return new Metadata(0, 0, 0, 0, 0.0);
        }
    }

    /**
     * Reason an assistant reply stopped early; a null value on Assistant means it was not
     * interrupted.
     */
    sealed interface Interrupted {
        record Aborted(String message) implements Interrupted {}
        record PermissionDenied(String message) implements Interrupted {}
        record Failed(String message) implements Interrupted {}
    }

    /**
     * Parts can be empty: an assistant message may carry no parts at all.
     */
    record Assistant(
        @Nonnull String id,
        @Nonnull String sessionId,
        @Nonnull List<Part> parts,
        @Nonnull LoopSignal finish,
        @Nonnull Metadata metadata,
        @Nullable Interrupted interrupted,
        long createdAt
    ) implements Message {

        /**
         * These convenience constructors stamp createdAt with the current clock and leave
         * interrupted null.
         */
        public Assistant(String id, String sessionId, List<Part> parts, LoopSignal finish, Metadata metadata) {
            this(id, sessionId, parts, finish, metadata, null, System.currentTimeMillis());
        }

        public Assistant(String id, String sessionId, List<Part> parts, LoopSignal finish) {
            this(id, sessionId, parts, finish, Metadata.empty(), null, System.currentTimeMillis());
        }

        /**
         * The finish signal is fixed to TOOL_CALLS, and List.of rejects null parts.
         */
        public static Assistant withToolCalls(String id, String sessionId, Part... toolCalls) {
            return new Assistant(id, sessionId, List.of(toolCalls), LoopSignal.TOOL_CALLS);
        }

        public static Assistant unsaved(List<Part> parts, LoopSignal finish) {
            return new Assistant(UNSAVED + UUID.randomUUID(), UNSAVED_SESSION, parts, finish, Metadata.empty(), null, System.currentTimeMillis());
        }

        public static Assistant empty(String id, String sessionId, LoopSignal finish) {
            return new Assistant(id, sessionId, List.of(), finish, Metadata.empty(), null, System.currentTimeMillis());
        }

        /**
         * Marks the reply with an Aborted reason and a STOP finish, keeping whatever parts were
         * produced so far.
         */
        public static Assistant aborted(String id, String sessionId, List<Part> parts) {
            return new Assistant(id, sessionId, parts, LoopSignal.STOP, Metadata.empty(), new Interrupted.Aborted("Response was interrupted by user."), System.currentTimeMillis());
        }

        public static Assistant aborted(String id, String sessionId) {
            return aborted(id, sessionId, List.of());
        }

        /**
         * These three checks exclude each other, since interrupted holds at most one reason; all
         * are false when it is null.
         */
        public boolean isAborted() {
            return interrupted instanceof Interrupted.Aborted;
        }

        public boolean isBlocked() {
            return interrupted instanceof Interrupted.PermissionDenied;
        }

        public boolean isFailed() {
            return interrupted instanceof Interrupted.Failed;
        }

        /**
         * Compares by reference: the same list instance returns this, while an equal but distinct
         * list still yields a new record; createdAt and the other fields carry over.
         */
        public Assistant withParts(@Nonnull final List<Part> parts) {
            if (parts == null) {
                throw new NullPointerException("parts is marked non-null but is null");
            }
            return this.parts == parts ? this : new Assistant(id, sessionId, parts, finish, metadata, interrupted, createdAt);
        }

        /**
         * Applies the same reference check to the finish signal, and rejects null with an explicit
         * throw.
         */
        public Assistant withFinish(@Nonnull final LoopSignal finish) {
            if (finish == null) {
                throw new NullPointerException("finish is marked non-null but is null");
            }
            return this.finish == finish ? this : new Assistant(id, sessionId, parts, finish, metadata, interrupted, createdAt);
        }
    }

    record User(
            String id,
            String sessionId,
            List<Part> parts,
            long createdAt) implements Message {

        /**
         * Wraps the raw input in a single TextPart.
         */
        public User(String id, String sessionId, String input) {
            this(id, sessionId, List.of(new Part.TextPart(input)), System.currentTimeMillis());
        }

        public User(String id, String sessionId, Part... parts) {
            this(id, sessionId, List.of(parts), System.currentTimeMillis());
        }

        /**
         * Collections.unmodifiableList gives a read-only view, so later changes to the caller's
         * list still show through.
         */
        public User(String id, String sessionId, List<Part> parts) {
            this(id, sessionId, Collections.unmodifiableList(parts), System.currentTimeMillis());
        }

        public static User unsaved(String input) {
            return new User(UNSAVED + UUID.randomUUID(), UNSAVED_SESSION, input);
        }

        /**
         * Copies the parts and appends one, keeping the id, the session and the original
         * createdAt.
         */
        public User followedBy(Part part) {
            ArrayList<Part> all = new ArrayList<>(parts);
            all.add(part);
            return new User(id, sessionId, Collections.unmodifiableList(all), createdAt);
        }

        /**
         * Unlike the list constructor, this stores the given list without wrapping it; the same
         * instance returns this.
         */
        public User withParts(final List<Part> parts) {
            return this.parts == parts ? this : new Message.User(id, sessionId, parts, createdAt);
        }
    }
}
