package com.quabevel.core.assistantai.agentv2.api;

import java.util.List;
import java.util.concurrent.Callable;

/**
 * Context for the suggestion category (producer). Method should be used to consume
 * prompts in parallel (as multiple of the same tool call), collect structured things
 * or perform non-blocking functions during producing.
 *
 */
public interface SuggestionContext {

    /** The user on whose behalf the suggestions are produced. */
    String userId();

    /** The session the suggestions belong to. */
    String sessionId();

    /**
     * The conversation history of the session, without the current
     * incomplete turn. Empty before the first turn.
     */
    List<Message> history();

    /**
     * Executes the tasks concurrently, waiting for all of them and returning
     * the results in input order. Mirrors a model tool call issuing parallel
     * tool parts: one failing subtask yields {@code null} for its own result
     * and never fails its siblings.
     */
    <T> List<T> inParallel(List<? extends Callable<T>> tasks);

    /**
     * Ad-hoc structured prompt: the model converts the instructions and
     * {@code input} into a value of the requested type in one schema call —
     * the same derivation a tool call goes through, returned as data instead
     * of becoming a message.
     */
    <T> T prompt(String instructions, String input, Class<T> responseType);

    /**
     * Ad-hoc structured prompt that collects a list of {@code elementType}
     * items. The model is asked for a JSON object {@code {"value": [...]}};
     * each array element is then converted to {@code elementType} one at a
     * time, so T's own schema is the model's strict-mode schema. A single
     * strict-mode array of items of arbitrary T is not expressible here —
     * the model's schema generation emits an unconstrained schema for an
     * array items type parameterized by T (silently losing the typed-item
     * guarantee), while T alone resolves fully.
     */
    <T> List<T> promptList(String instructions, String input, Class<T> elementType);
}
