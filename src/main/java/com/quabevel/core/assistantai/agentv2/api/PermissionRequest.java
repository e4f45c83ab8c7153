package com.quabevel.core.assistantai.agentv2.api;

import java.util.List;

/** A tool call as the permission rules see it: the tool name and its arguments as strings. */
public record PermissionRequest(String name, List<PermissionRule.PermissionArgument> arguments) {
}
