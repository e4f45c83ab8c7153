package com.quabevel.core.assistantai.core.context;

/** Database context of prompts; bound by AssistantAiModule, called by nothing in this program yet. */
public class DbContextService {
}
