/*
 * Asks a language model, in one structured call, whether the latest exchange shifts the
 * conversation enough to change its title and summary. extract truncates the user and assistant
 * texts and formats them, with the previous title and summary, into a single user message. It
 * reads the reply as an Extraction record, and a null reply becomes an empty Optional.
 */
package com.quabevel.core.assistantai.agentv2.core.session;

import com.quabevel.core.assistantai.agentv2.api.AgentConfig;
import com.quabevel.core.assistantai.agentv2.api.LanguageModelFactory;
import com.quabevel.core.assistantai.agentv2.api.Message;

import java.util.List;
import java.util.Optional;

class SessionMetadataExtractor {

    /**
     * These caps keep the prompt short: at most 300 characters of the user text and 500 of the
     * assistant reply are sent.
     */
    private static final int MAX_USER_CONTEXT_CHARS = 300;
    private static final int MAX_ASSISTANT_CONTEXT_CHARS = 500;

    private static final String SYSTEM_PROMPT = """
            You are a session metadata extractor for a data analytics assistant.
            Given the previous title and summary of a conversation, plus the latest user message and assistant response,
            decide whether the conversation focus has shifted enough to update the title and summary.
            Set titleChanged to false and repeat the existing title unchanged if the topic has not shifted significantly.
            title: concise, at most 10 words, describes what this conversation is about.
            Set summaryChanged to false and repeat the existing summary unchanged if the topic has not shifted significantly.
            summary: one sentence describing what the user is currently trying to accomplish.
            """;

    /**
     * The model's reply is parsed into this shape; the flags tell the caller which of the title
     * and summary to store.
     */
    record Extraction(boolean titleChanged, String title, boolean summaryChanged, String summary) {}

    private final LanguageModelFactory factory;

    SessionMetadataExtractor(final LanguageModelFactory factory) {
        this.factory = factory;
    }

    Optional<Extraction> extract(final String modelSpec,
                                  final String previousTitle,
                                  final String previousSummary,
                                  final String lastUserText,
                                  final String lastAssistantText) {
        var userTruncated      = truncate(lastUserText, MAX_USER_CONTEXT_CHARS);
        var assistantTruncated = truncate(lastAssistantText, MAX_ASSISTANT_CONTEXT_CHARS);
        var userMessage        = buildUserMessage(previousTitle, previousSummary, userTruncated, assistantTruncated);

        final var config = new AgentConfig(
                "metadata",
                List.of(SYSTEM_PROMPT),
                modelSpec,
                1,
                List.of(),
                false);

        // The request is a single user message with fixed ids, so no session history reaches the
        // model.
        var request = new Message.User("meta", "meta", userMessage);

        return Optional.ofNullable(factory.create(config, List.of(request), List.of()).chatSync(Extraction.class));
    }

    private static String buildUserMessage(String previousTitle,
                                           String previousSummary,
                                           String lastUserText,
                                           String lastAssistantText) {
        return """
                Previous title: \"%s\"
                Previous summary: \"%s\"

                Latest exchange:
                User: %s
                Assistant: %s
                """.formatted(previousTitle, previousSummary, lastUserText, lastAssistantText);
    }

    /**
     * Null becomes an empty string, and longer text is cut to its first maxLength characters. For
     * example, a 450-character user text keeps characters 0 to 299.
     */
    private static String truncate(final String text, final int maxLength) {
        if (text != null && text.length() > maxLength) {
            return text.substring(0, maxLength);
        }
        return text == null ? "" : text;
    }
}
