package com.quabevel.core.assistantai.agentv2.core.session;

/** Per-assistant-message identity: adds the message id every part event carries. */
record StepScope(String sessionId, String parentSessionId, String userId, String runId, String messageId) {}
