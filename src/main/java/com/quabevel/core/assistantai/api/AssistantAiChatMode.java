/*
 * The modes a chat request can carry; a request given no mode gets NORMAL.
 */
package com.quabevel.core.assistantai.api;

public enum AssistantAiChatMode {
  NORMAL, PLAYBOOK
}
