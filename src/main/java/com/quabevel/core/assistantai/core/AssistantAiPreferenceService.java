/*
 * Reads assistant settings. It covers string and boolean values by key, each with or without a
 * default, and optional strings. It also provides secrets looked up by platform, connection and
 * parameter with a fallback, model lookup by platform and key, the active platform, and several
 * feature flags.
 */
package com.quabevel.core.assistantai.core;

import java.util.Optional;

public interface AssistantAiPreferenceService {
  public String getActivePlatform();

  public String getStringValue(String key, String defaultValue);

  public String getStringValue(String key);

  public Optional<String> getOptionalStringValue(String key);

  public Boolean getBooleanValue(String key, Boolean defaultValue);

  public Boolean getBooleanValue(String key);

  public String getSecret(String platform, String connectionId, String param, String def);

  public String getModel(String platform, String key);

  public boolean isCustomPromptingEnabled();

  public String getCustomPrompt();

  public boolean isRagEnabled();

  public boolean isRunDqlAutomatically();
}
