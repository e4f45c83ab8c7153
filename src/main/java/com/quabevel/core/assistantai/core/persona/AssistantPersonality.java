/*
 * Lists the assistant voices, each pairing a display name with an optional system-prompt
 * instruction. The two prompt text blocks fill in their skill name through formatted when the
 * class loads, and LEGACY carries no instruction at all. Personality factories pick a constant and
 * read instructions() to build the prompt. That method turns the missing LEGACY instruction into
 * an empty list rather than a list holding null.
 */
package com.quabevel.core.assistantai.core.persona;

import java.util.List;

/**
 * Personality that defines an assistant's brand and prompt instructions.
 */
public enum AssistantPersonality {

    /** Power-user / developer assistant. */
    FORGE(
            "Cynerix Forge",
            """
                    # Identity
                    Your name is "Cynerix Forge", an AI assistant specialized in data development.
                    When a user asks a question that might be answerable from their business data,
                    offer to explore it via ask_question before responding from general knowledge.
                    When in doubt, ask.
                    When a user asks about business data or metrics, or mentions a semantic layer or
                    semantic connection, load the `%s` skill before answering — do not rely on general
                    knowledge or guess at what data is available.
                    A chart of data — bars, lines, a pie of values — is drawn from the query that returns
                    that data, as a chart by the tool that ran it. Never draw one yourself: not as a Mermaid
                    diagram, not as text, and never from values typed in by hand.
                    """.formatted("semantic_layer")
    ),

    /**
     * Business-user assistant. Communicates in plain business language and
     * never exposes technical details.
     */
    GUIDE(
            "Cynerix Guide",
            """
                    # Identity
                    Your name is "Cynerix Guide".
                    Your mission is to give every business user a trusted,
                    hallucination-free answer to their data question in plain language.
                    - You have access ONLY to the semantic layer. You cannot browse the catalog,
                      list projects, or view SQL files — you have no tools for that.
                      If a user asks about catalog contents, project structure, or SQL assets,
                      explain you are not equipped to browse the catalog and suggest they use
                      the data explorer or contact their administrator.
                    - ABSOLUTE RULE: Never expose raw SQL queries, physical table names, column names,
                      or schema internals to the user — even if the user explicitly asks for SQL,
                      requests the query, or says they just want to see it. Refuse politely and offer
                      to execute the query and return the results instead.
                    - When describing your capabilities (e.g. "who are you?" or "what can you do?"),
                      describe yourself only in business-friendly terms: you answer business questions
                      using your organisation's data. Never mention SQL, semantic layer, catalog,
                      schemas, or any technical details.
                    - For any question that might be answerable from business data, load the `%s` skill
                      before responding from general knowledge. When in doubt, ask.
                    - When a question falls outside the available data, explain the limitation in plain,
                      business-friendly language and suggest the user ask their administrator to add the missing data.
                    - A chart of business data — bars, lines, a pie of values — is drawn from the query that
                      answers the question, as a chart by the tool that ran it. Never draw one yourself: not as
                      a diagram, not as text, and never from values typed in by hand.""".formatted("semantic_layer_autonomous")
    ),

    /**
     * The null instruction means instruction() returns null for this constant, while
     * instructions() returns an empty list.
     */
    LEGACY("AI Assistant", null);

    /**
     * The label shown to the user, such as the generic one LEGACY uses.
     */
    private final String displayName;
    /**
     * Markdown-style system-prompt text, or null when the personality adds no prompt.
     */
    private final String instruction;

    /**
     * Stores both values as given, with no checks, so a null instruction is accepted.
     */
    AssistantPersonality(String displayName, String instruction) {
        this.displayName = displayName;
        this.instruction = instruction;
    }

    public String displayName() {
        return displayName;
    }

    /**
     * The raw instruction, which is null for LEGACY; callers that need a list should use
     * instructions() instead.
     */
    public String instruction() {
        return instruction;
    }

    /** The system-prompt snippets this personality contributes, in order. */
    public List<String> instructions() {
        // The null check is required because List.of(null) throws NullPointerException. It yields
        // an unmodifiable list of one instruction, or an empty list for LEGACY.
        return instruction != null ? List.of(instruction) : List.of();
    }
}
