/*
 * Maps each agent event to the dotted name sent as a command over the user channel. `value()`
 * supplies that name when building a CommandMessage. The chat service above sends the
 * run-completed and error events this way. Every name shares the "ai.agentic." prefix followed by
 * the event in camel case.
 */
package com.quabevel.core.assistantai.core;

/**
 * Streaming events sent for the AI chat feature.
 */
public enum AiCommandEvent {

    AGENTIC_STREAM("ai.agentic.stream"),
    AGENTIC_RUN_COMPLETED("ai.agentic.runCompleted"),
    AGENTIC_ERROR("ai.agentic.error"),
    AGENTIC_CANCELLED("ai.agentic.cancelled"),
    AGENTIC_STEP_STARTED("ai.agentic.stepStarted"),
    AGENTIC_STEP_FINISHED("ai.agentic.stepFinished"),
    AGENTIC_QUESTION_ASKED("ai.agentic.questionAsked"),
    AGENTIC_CONFIRMATION_ASKED("ai.agentic.confirmationAsked"),
    AGENTIC_PERMISSION_ASKED("ai.agentic.permissionAsked"),
    AGENTIC_TOOL_STARTED("ai.agentic.toolStarted"),
    AGENTIC_TOOL_FINISHED("ai.agentic.toolFinished"),
    AGENTIC_TOOLS_PLANNED("ai.agentic.toolsPlanned"),
    AGENTIC_PART_PATCHED("ai.agentic.partPatched"),
    AGENTIC_PART_APPENDED("ai.agentic.partAppended"),
    AGENTIC_PHASE_REACHED("ai.agentic.phaseReached"),
    AGENTIC_PHASE_LOGGED("ai.agentic.phaseLogged"),
    AGENTIC_SESSION_METADATA_UPDATED("ai.agentic.sessionMetadataUpdated"),
    AGENTIC_COMPACTION_STARTED("ai.agentic.compactionStarted"),
    AGENTIC_COMPACTION_FINISHED("ai.agentic.compactionFinished");

    private final String value;

    AiCommandEvent(final String value) {
        this.value = value;
    }

    /**
     * Returns the wire name; use it instead of `name()`, because the client expects the dotted
     * string.
     */
    public String value() {
        return value;
    }
}
