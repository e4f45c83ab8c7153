package com.quabevel.mcp.core;

import com.quabevel.mcp.api.McpToolAccess;
import com.quabevel.mcp.api.events.McpToolCalledNotification;
import com.quabevel.pro.common.utils.CommonStringUtils;
import com.quabevel.pro.event.api.EventPublisher;
import com.quabevel.pro.tracking.api.TrackingService;

import io.modelcontextprotocol.server.McpSyncServerExchange;
import io.modelcontextprotocol.spec.McpSchema.CallToolRequest;
import io.modelcontextprotocol.spec.McpSchema.CallToolResult;
import io.opentelemetry.api.OpenTelemetry;
import io.opentelemetry.api.trace.Span;
import io.opentelemetry.api.trace.SpanKind;
import io.opentelemetry.api.trace.StatusCode;
import io.opentelemetry.context.Scope;

import jakarta.inject.Inject;
import jakarta.inject.Provider;
import jakarta.inject.Singleton;

import java.util.Map;
import java.util.function.BiFunction;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Observes every MCP tool call. It opens one OpenTelemetry span per call and, for calls with an
 * authenticated user, sends a tracking event and publishes a tool-called notification.
 */
@Singleton
public class McpToolCallObserver {

  private static final Logger log = LoggerFactory.getLogger(McpToolCallObserver.class);

  public static final String TRACKING_EVENT = "MCP_TOOL_CALL_EVENT";

  private static final String TRACER_NAME = "cynerix-mcp";
  private static final String UNKNOWN_CLIENT = "unknown";
  private static final String PATH_ARGUMENT = "path";
  private static final String PARENT_PATH_ARGUMENT = "parent_path";
  private static final String NAME_ARGUMENT = "name";
  private static final String CONNECTION_ARGUMENT = "connection";
  private static final String PATH_SEPARATOR = "/";

  /**
   * Dependencies are resolved through get() on each use rather than once at construction.
   */
  private final Provider<TrackingService> trackingService;
  private final Provider<EventPublisher> eventPublisher;
  private final Provider<OpenTelemetry> openTelemetry;

  @Inject
  public McpToolCallObserver(
      final Provider<TrackingService> trackingService,
      final Provider<EventPublisher> eventPublisher,
      final Provider<OpenTelemetry> openTelemetry) {
    this.trackingService = trackingService;
    this.eventPublisher = eventPublisher;
    this.openTelemetry = openTelemetry;
  }

  /**
   * Wraps a tool's call handler, opening a span and reporting the call after it completes.
   *
   * @param access    how the tool touches data, carried by the span and the notification.
   * @param delegate  the next call handler in the chain.
   * @return the instrumented call handler.
   */
  public BiFunction<McpSyncServerExchange, CallToolRequest, CallToolResult> observe(
      final McpToolAccess access,
      final BiFunction<McpSyncServerExchange, CallToolRequest, CallToolResult> delegate) {

    return (exchange, request) -> {
      // The context is read from the transport context before the delegate runs, not from
      // arguments the handler may change. Span and both reports therefore see the same values,
      // even when the handler throws.
      final CallContext context = new CallContext(
          userId(exchange),
          request.name(),
          access,
          target(request.arguments()),
          clientName(exchange),
          contextValue(exchange, McpAuthBridge.TOKEN_ID),
          contextValue(exchange, McpAuthBridge.ADDRESS));
      // startSpan never throws; a telemetry failure yields a no-op span and the call proceeds.
      final Span span = startSpan(context);
      // An isError tool result counts as a failure, as does a thrown exception.
      var success = false;

      // Making the span current lets spans the tool opens nest under it. The scope closes before
      // catch and finally run.
      try (Scope ignored = span.makeCurrent()) {
        final CallToolResult result = delegate.apply(exchange, request);
        // A null isError counts as success; only an explicit true is a failure.
        success = !Boolean.TRUE.equals(result.isError());
        return result;
      } catch (final RuntimeException e) {
        span.setAttribute("error.type", e.getClass().getName());
        throw e;
      } finally {
        // This runs on success, isError and thrown paths alike. The span is ended before
        // reporting, and reporting never throws.
        endSpan(span, success);
        report(context, success);
      }
    };
  }

  private Span startSpan(final CallContext context) {
    try {
      final Span span = openTelemetry.get()
          .getTracer(TRACER_NAME)
          .spanBuilder("mcp.tool/" + context.tool())
          .setSpanKind(SpanKind.SERVER)
          .setAttribute("mcp.tool.name", context.tool())
          .setAttribute("mcp.tool.access", context.access().name())
          .setAttribute("mcp.client.name", context.clientOrUnknown())
          .startSpan();

      // A blank user id is left off the span rather than recorded as empty.
      if (!CommonStringUtils.isBlank(context.userId())) {
        span.setAttribute("enduser.id", context.userId());
      }

      if (!CommonStringUtils.isBlank(context.target())) {
        span.setAttribute("mcp.tool.target", context.target());
      }

      return span;
    } catch (final RuntimeException e) {
      log.warn("Unable to start MCP tool span for '{}'", context.tool(), e);

      // The invalid span ignores later setAttribute, setStatus and end calls, so the rest of
      // observe needs no null checks.
      return Span.getInvalid();
    }
  }

  private static void endSpan(final Span span, final boolean success) {
    span.setStatus(success ? StatusCode.OK : StatusCode.ERROR);
    span.end();
  }

  private void report(final CallContext context, final boolean success) {
    // Unauthenticated calls still get a span but send no tracking event and publish no
    // notification.
    if (CommonStringUtils.isBlank(context.userId())) {
      return;
    }

    track(context, success);
    publish(context, success);
  }

  private void track(final CallContext context, final boolean success) {
    // Failures are logged and swallowed so a tracking outage neither blocks the notification nor
    // changes the tool result.
    try {
      trackingService.get().sendEvent(
          TRACKING_EVENT,
          context.userId(),
          Map.of(
              "tool", context.tool(),
              "status", success ? "SUCCESS" : "FAILED",
              "mcp_client", context.clientOrUnknown()));
    } catch (final RuntimeException e) {
      log.error("Unable to send MCP tracking event for '{}'", context.tool(), e);
    }
  }

  private void publish(final CallContext context, final boolean success) {
    // Failures are logged and swallowed, like tracking.
    try {
      eventPublisher.get().publish(new McpToolCalledNotification(
          context.userId(),
          context.tool(),
          context.access(),
          context.target(),
          context.client(),
          context.apiKeyId(),
          context.address(),
          success));
    } catch (final RuntimeException e) {
      log.error("Unable to publish MCP tool-called notification for '{}'", context.tool(), e);
    }
  }

  /**
   * The user the call acts for: the authenticated user captured from the request, never a
   * client-supplied argument.
   *
   * @param exchange the request exchange carrying the transport context.
   * @return the acting user id, or null when the request is unauthenticated.
   */
  @Nullable
  private static String userId(final McpSyncServerExchange exchange) {
    // This is read from the transport context the auth bridge filled, so a client cannot set it
    // through tool arguments.
    return contextValue(exchange, McpAuthBridge.USER_ID);
  }

  /** A value carried in the request's transport context, or null. */
  @Nullable
  private static String contextValue(final McpSyncServerExchange exchange, final String key) {
    final Object value = exchange.transportContext().get(key);

    return value == null ? null : value.toString();
  }

  /** The MCP client application name from the initialize handshake, or null. */
  @Nullable
  private static String clientName(final McpSyncServerExchange exchange) {
    final var clientInfo = exchange.getClientInfo();

    return clientInfo == null ? null : clientInfo.name();
  }

  /**
   * The object a call touched, from the well-known arguments the object tools carry: a {@code path}
   * is a complete entity ref; a {@code parent_path} plus {@code name} names the object under the
   * parent; otherwise a {@code connection} name, if any.
   *
   * @param arguments the tool call arguments, or null.
   * @return the touched object, or null for object-less tools.
   */
  @Nullable
  private static String target(@Nullable final Map<String, Object> arguments) {
    // Precedence example: {path:"a/b"} gives "a/b"; {parent_path:"a/", name:"c"} gives "a/c";
    // {connection:"pg"} gives "pg". A blank path falls through to parent_path.
    if (arguments == null) {
      return null;
    }

    final String path = text(arguments, PATH_ARGUMENT);

    if (!CommonStringUtils.isBlank(path)) {
      return path;
    }

    final String parentPath = text(arguments, PARENT_PATH_ARGUMENT);

    if (!CommonStringUtils.isBlank(parentPath)) {
      return childPath(parentPath, text(arguments, NAME_ARGUMENT));
    }

    return text(arguments, CONNECTION_ARGUMENT);
  }

  private static String childPath(final String parentPath, @Nullable final String name) {
    // A missing or blank name reports the parent itself.
    if (CommonStringUtils.isBlank(name)) {
      return parentPath;
    }

    // Only one trailing slash is trimmed, so "a/" plus "c" gives "a/c", but "a//" plus "c" gives
    // "a//c".
    final String parent = parentPath.endsWith(PATH_SEPARATOR) ?
        parentPath.substring(0, parentPath.length() - 1) :
        parentPath;

    return parent + PATH_SEPARATOR + name;
  }

  /** An argument as text, or null when absent. */
  @Nullable
  private static String text(final Map<String, Object> arguments, final String key) {
    // Non-string arguments are rendered with toString, e.g. the number 42 becomes "42".
    final Object value = arguments.get(key);

    return value == null ? null : value.toString();
  }

  /**
   * Everything gathered about one call, correlated once for the span and both reporting paths.
   *
   * @param userId the acting user.
   * @param tool the tool's name.
   * @param access how the tool touches data.
   * @param target the object touched, from the tool's arguments.
   * @param client the MCP client application, from the initialize handshake.
   * @param apiKeyId the id of the token used to authenticate the request, or null.
   * @param address the caller's client IP address.
   */
  private record CallContext(
      @Nullable String userId,
      String tool,
      McpToolAccess access,
      @Nullable String target,
      @Nullable String client,
      @Nullable String apiKeyId,
      @Nullable String address) {

    /**
     * Span and tracking get "unknown" for a blank client. The notification receives the raw client
     * value, which may be null.
     */
    String clientOrUnknown() {
      return CommonStringUtils.isBlank(client) ? UNKNOWN_CLIENT : client;
    }
  }
}
