/*
 * Static text builders shared across the agent code, each filling its arguments into a fixed
 * template with String.formatted. The methods keep no state, so callers can use them from any
 * thread. They fall into three groups: messages for exceptions and error output, titles for tool
 * output, and short labels that describe a pending tool call.
 */
package com.quabevel.core.assistantai.agentv2.core;

/**
 * Centralized message builders for exceptions, error output, tool descriptions and
 * observability labels.
 */
public final class Messages {

    /**
     * A constant rather than a method because it takes no arguments; the code tool returns it as
     * the overview label for every call, whatever the arguments.
     */
    public static final String DESCRIBE_CODE = "Running a calculation";

    /**
     * Only static members, so the private constructor blocks instantiation.
     */
    private Messages() {}

    // ── exceptions / error output ─────────────────────────────────────────────

    public static String sessionNotAvailable(String sessionId) {
        return "Agent Session %s is not available".formatted(sessionId);
    }

    public static String sessionNotOwned(String sessionId) {
        return "Agent Session %s does not belong to the current user".formatted(sessionId);
    }

    public static String suggestionContributionFailed(String contribution) {
        return "Suggestions from '%s' were left out".formatted(contribution);
    }

    /**
     * The timeout is formatted with %d as whole milliseconds; for example, ("search", 500) gives
     * "Suggestions from 'search' were left out: no answer within 500 ms".
     */
    public static String suggestionContributionTimedOut(String contribution, long millis) {
        return "Suggestions from '%s' were left out: no answer within %d ms"
                .formatted(contribution, millis);
    }

    public static String sessionInterrupted(String sessionId) {
        return "Session '%s' was interrupted.".formatted(sessionId);
    }

    public static String sessionProcessingFailed(String sessionId) {
        return "Session '%s' failed during LLM stream processing.".formatted(sessionId);
    }

    /**
     * The parentheses around the expression only group it; for example, ("s1", "execute_code", 3)
     * reads "... tool 'execute_code' called 3 times with identical input."
     */
    public static String doomLoopDetected(String sessionId, String toolName, int count) {
        return ("Doom loop detected in session '%s': tool '%s' called %d times with identical input."
                .formatted(sessionId, toolName, count));
    }

    public static String noToolImplementation(String toolName) {
        return "Tool '%s' has no implementation registered in Phase 1.".formatted(toolName);
    }

    public static String maxStepsReached(String sessionId, int maxSteps) {
        return "Session '%s' reached the maximum step limit of %d. Stopping session.".formatted(sessionId, maxSteps);
    }

    public static String toolExecutionUnexpectedError() {
        return "Tool execution encountered an unexpected error. Please try again or rephrase your request.";
    }

    /**
     * formatted binds tighter than +, so it applies only to the first literal. The appended
     * literal has no placeholders, so the tool name is still filled in correctly.
     */
    public static String toolCallCutOff(String toolName) {
        return "Tool call \"%s\" was not executed: the response hit the output token limit, "
                .formatted(toolName)
                + "so its arguments may be truncated. Re-issue the tool call with complete arguments.";
    }

    // ── tool output titles ────────────────────────────────────────────────────

    public static String codeExecuted() {
        // Used as an output title, so it must not be blank: ToolResult.Output rejects a null or
        // blank title.
        return "Ran code";
    }

    public static String codeExecutionAborted() {
        return "Code run aborted";
    }

    // ── ask_question answer rendering ─────────────────────────────────────────

    public static String questionsAsked() {
        return "Asked you";
    }

    // ── tool output titles and descriptions ──────────────────────────────────

    public static String skillLoaded(String skillName) {
        return "Skill: %s".formatted(skillName);
    }

    public static String skillNotFound(String skillName) {
        return "Skill '%s' not found".formatted(skillName);
    }

    public static String resourceLoaded(String path) {
        return "Read %s".formatted(path);
    }

    public static String resourceNotFound(String path) {
        return "%s not found".formatted(path);
    }

    public static String taskDelegated(String description) {
        return "Delegated: %s".formatted(description);
    }

    public static String tasksDelegated(int count) {
        return "Delegated %d tasks".formatted(count);
    }

    public static String describeQuestions(int count) {
        // Exactly 1 selects the singular wording; every other count, including 0, uses the plural
        // template, e.g. 3 gives "Asking you 3 questions".
        return count == 1 ? "Asking you a question" : "Asking you %d questions".formatted(count);
    }

    public static String describeSkill(String skillName) {
        return "Loading the %s skill".formatted(skillName);
    }

    public static String describeResource(String path) {
        return "Reading %s".formatted(path);
    }
}
