package com.quabevel.core.assistantai.agentv2.api;

import java.util.List;
import java.util.concurrent.Callable;

/**
 * Context of a running tool of a specific message and execution id.
 * Note session may be a sub-agent, but agent name is session title.
 *
 */
public interface ToolContext {

    String sessionId();

    String messageId();

    String userId();

    /**
     * Id of the tool call this context runs under, as opposed to messageId, which names the
     * enclosing message.
     */
    String toolCallId();

    /** Request permission of the user for a specific action. */
    PermissionResult askForPermission(String display);

    /** Request permission of the user for a specific action. */
    default PermissionResult askForPermission(String key, String display) {
        // The default ignores key and asks with display alone. Only an implementation that
        // overrides this overload can use the key.
        return askForPermission(display);
    }

    /**
     * Storage for the tool to save key metadata between requests while
     * the actual output for the model is reduced.
     */
    ToolStore store();

    /**
     * Asks user a question during tool execution. Implementation of tool
     * would provide as input of the tool answers provided by the user.
     *
     * <p>Tool implementation should think about using this tool based on tool input (i.e.,
     * avoiding partial user input of questions that drive logic for the tool, similar to
     * permission management).
     */
    List<SuspensionReply.QuestionAnswer> question(List<SuspensionRequest.Question> questions);

    /**
     * Updates the current step within the inner workflow of a running
     * tool. {@code phaseId} names the step; {@code title} is its short
     * human-readable label.
     */
    void phase(String phaseId, String title);

    /**
     * Appends a message to the current step — model-facing: the model
     * reads it back and it becomes the workflow phase's messages.
     */
    void log(String message);

    /**
     * Patches the running tool's call and/or in-chat part metadata; the
     * part flips to running if the tool hadn't yet declared a phase.
     */
    void patch(Patch patch);

    /**
     * Appends free text to the running tool's in-chat output, displayed
     * progressively while the tool runs (the final result then replaces
     * it).
     */
    void delta(String text);

    /**
     * Whether the agent loop has been cancelled or timed out. Synchronous
     * tool bodies should poll this and abort; the result is discarded
     * either way — checking only stops the tool from wasting time.
     */
    boolean isAborted();

    /**
     * Runs the given tasks concurrently, returning their results in
     * input order. Sub-tasks carry aborted state and execution ids
     * so internally generated nested part ids are separate from the
     * tool during parallel execution. Note, the results are not persisted
     * as the state mirrors a tool call doing simple synchronous messaging.
     *
     * <p>The {@link Workload workload} hint matches how the tasks spend
     * their time.
     */
    <T> List<T> parallel(Workload workload, List<? extends Callable<T>> tasks);

    /** Hint to execution engine for parallel execution. */
    enum Workload {
        /**
         * How the tasks spend their time, given as a hint to parallel. Per its contract, results
         * come back in input order whichever value is chosen.
         */
        IO, CPU
    }

    /**
     * Asks the user to confirm whether changes should be applied. The current
     * design has the user interaction paused/inactive internally before being
     * returned by method.
     *
     * @param content what to present to the user for the confirmation
     * @param adjustable whether the user may accept with adjustments
     *     (open-ended instructions) rather than plain accept/reject
     */
    ConfirmResult confirm(String content, boolean adjustable);

    /**
     * Asks the user to confirm whether changes should be applied. The current
     * design has the user interaction paused/inactive internally before being
     * returned by method.
     *
     */
    default ConfirmResult confirm(String content) {
        // Defaults adjustable to true, so the user may accept with adjustments, not only accept or
        // reject. Call the two-argument form for a plain yes/no.
        return confirm(content, true);
    }

    // Ad-hoc model calls made from within a running tool. Not meant for
    // bulk or streaming generation.

    /** Ad-hoc model-tool call: instructions plus context give data for the tools. */
    PromptResponse prompt(
            String instructions, PromptHistory history, String input, List<ToolDefinition> tools);

    /** Ad-hoc model interaction for structured response. Direct model calls take
     * form of JSON Schema of the record type with no tools — structured output
     * cannot be mixed with function calling. */
    <T> StructuredPromptResponse<T> prompt(String instructions, PromptHistory history, String input, Class<T> type);

    /** Ad-hoc model interaction using parts of the function calls made. */
    PromptResponse prompt(
            String instructions, PromptHistory history, List<Part.ToolPart> toolParts, List<ToolDefinition> tools);

    /** Ad-hoc structured model interaction using parts of the function calls made. */
    <T> StructuredPromptResponse<T> prompt(
            String instructions, PromptHistory history, List<Part.ToolPart> toolParts, Class<T> type);
}
