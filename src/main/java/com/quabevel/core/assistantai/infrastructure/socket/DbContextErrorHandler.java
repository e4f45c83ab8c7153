package com.quabevel.core.assistantai.infrastructure.socket;

/** Bound by AssistantAiModule; no caller in this program hands it an error yet. */
public class DbContextErrorHandler {
}
