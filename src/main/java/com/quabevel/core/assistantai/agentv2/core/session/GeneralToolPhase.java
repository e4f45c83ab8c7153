/*
 * Immutable value holding a tool phase's id, title and the instant it happened.
 */
package com.quabevel.core.assistantai.agentv2.core.session;

import com.quabevel.core.assistantai.agentv2.api.ToolPhase;

import java.time.Instant;

record GeneralToolPhase(String id, String title, Instant happenedAt) implements ToolPhase {}
