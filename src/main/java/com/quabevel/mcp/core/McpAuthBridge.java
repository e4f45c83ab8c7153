package com.quabevel.mcp.core;

import com.quabevel.mcp.api.McpUserException;
import com.quabevel.pro.common.exceptions.BusinessRuleViolatedException;
import com.quabevel.pro.common.exceptions.PermissionDeniedException;
import com.quabevel.pro.common.utils.CommonStringUtils;
import com.quabevel.team.common.utils.AuthUtil;
import com.quabevel.team.user.core.domain.model.AuthContext;

import io.modelcontextprotocol.common.McpTransportContext;
import io.modelcontextprotocol.server.McpSyncServerExchange;
import io.modelcontextprotocol.server.McpTransportContextExtractor;
import io.modelcontextprotocol.spec.McpSchema.CallToolRequest;
import io.modelcontextprotocol.spec.McpSchema.CallToolResult;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;
import jakarta.servlet.http.HttpServletRequest;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BiFunction;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Bridges the application's authentication to the MCP SDK, both directions. Inbound it captures the
 * already-authenticated caller into the SDK transport context; outbound it populates the
 * {@link AuthContext} from that captured identity for the duration of each tool call, so the service
 * methods tools call see the same user as they would over the REST API.
 *
 * <p>Calls fail closed: {@link #wrap} requires a captured identity and rejects the call otherwise.
 */
@Singleton
public class McpAuthBridge {

  private static final Logger log = LoggerFactory.getLogger(McpAuthBridge.class);

  public static final String USER_ID = "cynerix.userId";

  /** Key for the id of the token used to authenticate the request, when there is one. */
  public static final String TOKEN_ID = "cynerix.tokenId";

  /** Caller's client IP address. */
  public static final String ADDRESS = "cynerix.address";

  private final AuthContext authContext;

  @Inject
  public McpAuthBridge(final AuthContext authContext) {
    this.authContext = authContext;
  }

  /**
   * Captures the request's already-authenticated caller into the transport context.
   *
   * @return an extractor for the transport context provider.
   */
  public McpTransportContextExtractor<HttpServletRequest> contextExtractor() {
    // This runs while the request's authentication is current in authContext. A blank user yields
    // the EMPTY context, which wrap then rejects.
    return request -> {
      final String userId = authContext.authenticatedUser();

      if (CommonStringUtils.isBlank(userId)) {
        return McpTransportContext.EMPTY;
      }

      final Map<String, Object> values = new HashMap<>();
      values.put(USER_ID, userId);

      final String tokenId = authContext.authenticatedUserTokenId();

      if (!CommonStringUtils.isBlank(tokenId)) {
        values.put(TOKEN_ID, tokenId);
      }

      // The address is resolved from the request and its X-Forwarded-For header. A blank result is
      // left out of the context.
      final String address = AuthUtil.getIpAddress(request, request.getHeader("X-Forwarded-For"));

      if (!CommonStringUtils.isBlank(address)) {
        values.put(ADDRESS, address);
      }

      return McpTransportContext.create(values);
    };
  }

  /**
   * Makes the captured caller's identity current for the duration of a tool call and turns whatever
   * the handler throws into an {@code isError} result. The identity is reset when the call ends.
   *
   * @param handler the tool implementation.
   * @return a call handler that rejects unauthenticated calls and scopes the identity to the call.
   */
  public BiFunction<McpSyncServerExchange, CallToolRequest, CallToolResult> wrap(
      final BiFunction<McpSyncServerExchange, CallToolRequest, CallToolResult> handler) {
    return (exchange, request) -> {
      final String userId = stringValue(exchange, USER_ID);

      if (CommonStringUtils.isBlank(userId)) {
        // The handler never runs and authContext is not touched, so nothing needs resetting on
        // this path.
        return error("Unauthenticated MCP request");
      }

      // The identity must be set before the handler runs. The finally reset keeps it from leaking
      // into later work on the same thread.
      authContext.init(userId, stringValue(exchange, TOKEN_ID));

      try {
        return handler.apply(exchange, request);
      } catch (final Exception e) {
        if (e instanceof InterruptedException) {
          Thread.currentThread().interrupt(); // keep the interrupt past the isError conversion
        }
        logFailure(request.name(), e);
        return error(describe(e)); // McpUserException messages are worded for the model to read
      } finally {
        authContext.reset();
      }
    };
  }

  private static void logFailure(final String toolName, final Exception e) {
    // Caller errors - a permission denial, a violated business rule, a bad argument - are already in
    // the tool result, so they are logged without a stack trace. Genuine faults log their stack.
    if (isUserError(e)) {
      log.info("MCP tool '{}' rejected the call: {}", toolName, e.getMessage());
    } else {
      log.warn("MCP tool '{}' failed", toolName, e);
    }
  }

  /**
   * These are the caller errors that log at info without a stack trace. Anything else logs at warn
   * with its stack.
   */
  private static boolean isUserError(final Exception e) {
    return e instanceof McpUserException ||
        e instanceof PermissionDeniedException ||
        e instanceof BusinessRuleViolatedException;
  }

  private static String stringValue(final McpSyncServerExchange exchange, final String key) {
    final Object value = exchange.transportContext().get(key);
    return value == null ? null : value.toString();
  }

  private static CallToolResult error(final String message) {
    return CallToolResult.builder()
        .isError(true)
        .addTextContent(message)
        .build();
  }

  /**
   * Describes a failure with its immediate message (falling back to the class name when there is
   * none), and appends the root cause's message only when it adds something the immediate message
   * doesn't carry.
   */
  private static String describe(final Throwable e) {
    // A failure with a blank message falls back to its class's simple name, e.g.
    // "NullPointerException".
    final String message = CommonStringUtils.isBlank(e.getMessage()) ? e.getClass().getSimpleName() : e.getMessage();

    Throwable root = e;

    // Stops at a cause that points to itself, so a self-referencing exception ends the walk.
    while (root.getCause() != null && root.getCause() != root) {
      root = root.getCause();
    }

    final String rootMessage = root.getMessage();

    // Example: message "Query failed: timeout" with root "timeout" stays unchanged. Root "socket
    // closed" gives "Query failed: timeout (cause: socket closed)".
    if (root != e && !CommonStringUtils.isBlank(rootMessage) && !message.contains(rootMessage)) {
      return message + " (cause: " + rootMessage + ")";
    }

    return message;
  }
}
