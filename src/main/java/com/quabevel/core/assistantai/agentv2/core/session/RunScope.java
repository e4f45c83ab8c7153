/*
 * Identifiers of one agent run; withStep copies them and adds a message id to form a StepScope.
 */
package com.quabevel.core.assistantai.agentv2.core.session;

record RunScope(String sessionId, String parentSessionId, String userId, String runId) {

    StepScope withStep(final String messageId) {
        return new StepScope(sessionId, parentSessionId, userId, runId, messageId);
    }
}
