package com.quabevel.core.assistantai.agentv2.core.session;

/** Session-ancestry identity: the owner attribution of a child session (roots have no parent). */
record SessionScope(String sessionId, String parentSessionId, String userId) {
  /**
   * All fields are carried over unchanged; only the run id is added.
   */
  RunScope withRun(String runId) {
    return new RunScope(sessionId, parentSessionId, userId, runId);
  }
}
