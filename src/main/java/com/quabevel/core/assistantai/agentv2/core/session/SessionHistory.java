/*
 * Read-only view of one session's message list that derives what the model should see. effective
 * cuts the list at the newest compaction marker, sanitizing turns unfinished tool calls into
 * errors, and expandCompaction turns summary parts back into text; forModelMessages chains these
 * three steps. prune clears old tool results beyond a token budget. summarize sends the pruned
 * history plus a compaction prompt to a one-off model call to produce a new summary. Other helpers
 * pull the last text, the loaded skills and a selection id out of the same list.
 */
package com.quabevel.core.assistantai.agentv2.core.session;

import com.quabevel.core.assistantai.agentv2.api.AgentConfig;
import com.quabevel.core.assistantai.agentv2.api.LanguageModelFactory;
import com.quabevel.core.assistantai.agentv2.api.Message;
import com.quabevel.core.assistantai.agentv2.api.Part;
import com.quabevel.core.assistantai.agentv2.api.ToolPartState;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class SessionHistory {

    private static final Logger LOG = LoggerFactory.getLogger(SessionHistory.class);

    /**
     * System prompt for the summarizing call in summarize, used in place of the agent's own
     * prompts.
     */
    private static final String COMPACTION_SYSTEM_PROMPT = "You are a helpful assistant that summarizes conversations clearly and concisely.";

    public static final String DEFAULT_COMPACTION_PROMPT = """
                                                           Provide a detailed summary for continuing our conversation above.
                                                           Focus on information that would be helpful for continuing the conversation: what we did, what we are doing, and what we are going to do next.
                                                           The summary will be used so another agent can read it and continue the work.

                                                           Structure the summary as follows:
                                                           ---
                                                           ## Goal
                                                           [What goal(s) is the user trying to accomplish?]

                                                           ## Instructions
                                                           - [Important instructions the user gave that are relevant]

                                                           ## Discoveries
                                                           [Notable findings from the conversation useful for the next agent]

                                                           ## Accomplished
                                                           [What work has been completed, what is in progress, and what remains]

                                                           ## Relevant files / queries
                                                           [List of relevant files, tables, SQL queries, or database objects referenced]
                                                           ---
                                                           """;

    /**
     * Copies the list so that later changes to the caller's list do not affect this view;
     * List.copyOf also rejects null elements.
     */
    SessionHistory(final String sessionId, final List<Message> messages) {
        this.sessionId = sessionId;
        this.messages = List.copyOf(messages);
    }

    private final String sessionId;

    private final List<Message> messages;


    List<Message> all() {
        return messages;
    }

    String lastText(final Class<? extends Message> type) {
        // Stops at the newest message of the given type even when it has no text part, and then
        // returns an empty string instead of looking further back.
        for (int i = messages.size() - 1; i >= 0; i--) {
            final Message m = messages.get(i);
            if (type.isInstance(m)) {
                return m.parts().stream()
                        .filter(Part.TextPart.class::isInstance)
                        .map(Part.TextPart.class::cast)
                        .map(Part.TextPart::content)
                        .findFirst()
                        .orElse("");
            }
        }
        return "";
    }

    List<String> loadedSkills() {
        // Scans the whole list, not just effective(). It collects the name input of each completed
        // skill tool call in first-seen order; calls with no name are dropped and repeated names
        // appear once.
        return messages.stream()
                .filter(Message.Assistant.class::isInstance)
                .map(Message.Assistant.class::cast)
                .flatMap(m -> m.parts().stream())
                .filter(Part.ToolPart.class::isInstance)
                .map(Part.ToolPart.class::cast)
                .filter(p -> "skill".equals(p.name())
                             && p.state() == ToolPartState.COMPLETED)
                .map(p -> (String) p.input().get("name"))
                .filter(Objects::nonNull)
                .distinct()
                .toList();
    }

    String select() {
        // Prefers the newest user message that is not a compaction marker, falls back to the first
        // message's id, and returns an empty string for an empty history.
        final var last = findLastRealUserMessage();
        if (last != null) {
            return last.id();
        }

        return messages.isEmpty() ? "" : messages.get(0).id();
    }

    @Nullable Message.User findLastRealUserMessage() {
        for (int i = messages.size() - 1; i >= 0; i--) {
            // User messages that carry a compaction marker hold summaries, so they are skipped.
            if (messages.get(i) instanceof Message.User u && u.compaction().isEmpty()) {
                return u;
            }
        }
        return null;
    }

    // Messages from the latest compaction marker (or its tail start) onward
    List<Message> effective() {
        for (int i = messages.size() - 1; i >= 0; i--) {
            final var marker = messages.get(i).compaction();
            if (marker.isPresent()) {
                final String tailStartId = marker.get().tailStartId();
                // When the marker names a tail start, the view begins at that message, which may
                // lie before the marker. An empty or unknown id falls back to the marker itself.
                if (tailStartId != null && !tailStartId.isEmpty()) {
                    for (int j = 0; j < messages.size(); j++) {
                        if (messages.get(j).id().equals(tailStartId)) {
                            return messages.subList(j, messages.size());
                        }
                    }
                }
                // subList returns a view of the immutable copy, so callers cannot modify it.
                return messages.subList(i, messages.size());
            }
        }
        // When no message carries a marker, the whole history is effective.
        return messages;
    }

    List<Message> forModelMessages() {
        // Order matters: slicing first keeps older history out, then open tool calls are closed,
        // and only then are summaries expanded into plain text.
        return sanitizeDanglingToolCalls(effective()).stream()
                .map(SessionHistory::expandCompaction)
                .toList();
    }

    private static Message expandCompaction(final Message message) {
        if (message instanceof Message.User user) {
            if (user.compaction().isEmpty()) {
                return message;
            }
            // Only compaction parts are replaced, and the other parts keep their place. A summary
            // S becomes the text "--- history summary ---" followed by a newline and S.
            return user.withParts(user.parts().stream()
                    .map(p -> p instanceof Part.CompactionPart cp
                                      ? new Part.TextPart("--- history summary ---\n" + cp.summary())
                                      : p)
                    .toList());
        }
        return message;
    }

    Optional<String> summarize(final LanguageModelFactory factory, final AgentConfig agentConfig, final long pruneProtect,
                               final String compactionPrompt) {
        // Pruning first keeps large old tool outputs out of the summarizing call. Only the pruned
        // list is used here; the changed list is ignored.
        final var prune = prune(pruneProtect);
        final List<Message> prepared = sanitizeDanglingToolCalls(prune.pruned).stream()
                .map(SessionHistory::expandCompaction)
                .toList();
        final var toSummarize = new ArrayList<>(prepared);
        // The instruction goes last so that the model summarizes everything before it; the message
        // is tagged with a fixed id and this session's id.
        toSummarize.add(new Message.User("compaction-prompt", sessionId, compactionPrompt));

        // Only the agent's model spec is reused; the other settings are replaced with fixed values
        // for this one-off call.
        final var compactionConfig = new AgentConfig(
                "compaction",
                List.of(COMPACTION_SYSTEM_PROMPT),
                agentConfig.modelSpec(),
                1,
                List.of(),
                false);

        // All text parts of the reply are joined with no separator, and non-text parts are
        // dropped.
        final var summary = factory.create(compactionConfig, toSummarize, List.of()).chatSync().parts().stream()
                .filter(Part.TextPart.class::isInstance)
                .map(Part.TextPart.class::cast)
                .map(Part.TextPart::content)
                .collect(Collectors.joining());

        // An empty or whitespace-only reply yields no summary, so the caller can tell that
        // compaction produced nothing without catching an exception.
        if (summary.isBlank()) {
            LOG.warn("Compaction LLM call returned no content for session {}", sessionId);
            return Optional.empty();
        }

        return Optional.of(summary);
    }

    // Clears older completed tool results once the newest ones exceed pruneProtect tokens
    public PruneResult prune(final long pruneProtect) {
        // cumulative counts the tokens of tool results kept so far. pruning latches to true once
        // the budget is crossed, so every older completed result is cleared as well.
        var cumulative = 0L;
        var pruning = false;

        final var effectiveHistory = effective();

        final var pruned = new ArrayList<>(effectiveHistory);
        // Walks messages newest first, but the parts inside one message in their stored order.
        // With pruneProtect 1000 and completed results of 400, 500 and 300 tokens met in that
        // order, the first two are kept (total 900). The third is cleared, since 900 + 300 > 1000,
        // and so is every result after it.
        for (int i = pruned.size() - 1; i >= 0; i--) {
            if (pruned.get(i) instanceof Message.Assistant assistant) {
                final List<Part> modified = new ArrayList<>();
                final List<Part> parts = assistant.parts();

                for (int j = 0; j < parts.size(); j++) {
                    if (parts.get(j) instanceof Part.ToolPart tp && tp.isCompleted()) {
                        final boolean shouldPrune = pruning || cumulative + tp.approximateTokensNumber() > pruneProtect;

                        if (shouldPrune) {
                            pruning = true;
                            // The parts list is copied only when the first part is cleared, so
                            // messages that are not touched keep their original instance.
                            if (modified.isEmpty()) {
                                modified.addAll(parts);
                            }
                            // The cleared part stays completed, with the placeholder text as its
                            // result.
                            modified.set(j, tp.completed("[Old tool result content cleared]"));
                        } else {
                            cumulative += tp.approximateTokensNumber();
                        }
                    }
                }

                if (!modified.isEmpty()) {
                    pruned.set(i, assistant.withParts(List.copyOf(modified)));
                }
            }
        }

        final var changed = new ArrayList<Message>();
        for (int i = 0; i < effectiveHistory.size(); i++) {
            // Identity comparison works because only rewritten messages were replaced in pruned.
            // As a result, changed holds exactly the messages prune altered, in history order.
            if (effectiveHistory.get(i) != pruned.get(i)) {
                changed.add(pruned.get(i));
            }
        }

        return new PruneResult(pruned, changed);
    }

    record PruneResult(List<Message> pruned, List<Message> changed) {

    }


    /**
     * Every tool part that is not completed becomes an error with a fixed message, so the history
     * passed on holds no open tool calls.
     */
    private static List<Message> sanitizeDanglingToolCalls(final List<Message> messages) {
        return messages.stream()
                .map(SessionHistory::sanitizeMessage)
                .toList();
    }

    private static Message sanitizeMessage(final Message message) {
        if (message instanceof Message.Assistant assistant) {
            final boolean hasDangling = assistant.parts().stream()
                    .anyMatch(p -> p instanceof Part.ToolPart tp && !tp.isCompleted());
            // A message with no open tool part is returned as the same instance.
            if (!hasDangling) {
                return message;
            }
            final List<Part> sanitized = assistant.parts().stream()
                    .map(p -> p instanceof Part.ToolPart tp && !tp.isCompleted()
                                      ? tp.error("[Tool execution was interrupted]")
                                      : p)
                    .toList();
            return assistant.withParts(sanitized);
        }
        return message;
    }
}
