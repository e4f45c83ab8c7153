package com.quabevel.mcp.api.events;

import com.quabevel.core.serialization.api.SubtypeIdentifier;
import com.quabevel.mcp.api.McpToolAccess;
import com.quabevel.pro.event.api.Notification;

import javax.annotation.Nullable;

/**
 * Published after every MCP tool call of an authenticated user, successful or not.
 *
 * @param client the MCP client application from the initialize handshake, when it named one.
 * @param apiKeyId the id of the token that authenticated the request, when there was one.
 */
@SubtypeIdentifier(
        baseType = Notification.class,
        identifier = "mcp_tool_called_notification")
public record McpToolCalledNotification(
        String userId,
        String tool,
        McpToolAccess access,
        @Nullable String target,
        @Nullable String client,
        @Nullable String apiKeyId,
        @Nullable String address,
        boolean success) implements Notification {
}
