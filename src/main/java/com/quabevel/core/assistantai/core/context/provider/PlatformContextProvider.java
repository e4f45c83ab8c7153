package com.quabevel.core.assistantai.core.context.provider;

/** Bound by AssistantAiModule; no caller in this program asks it for anything yet. */
public class PlatformContextProvider {
}
