/*
 * Bridges one WebSocket connection to an LSP4J language-server link for one user and access token.
 * The constructor captures the current user id and token id, so each instance serves the
 * connection opened in that user's context. On open it builds a launcher over the session, with
 * ProLanguageClientAware as the local service, and registers the resulting client proxy through
 * connect. On close it calls disconnect with the same ids. Each incoming message is processed
 * under doAs with the captured ids, and request failures become LSP response errors.
 */
package com.quabevel.amppersonal.rest.websocket;

import com.quabevel.pro.lsp.api.ProLanguageClientAware;
import com.quabevel.pro.user.api.AccessTokenBoundSessions;
import com.quabevel.pro.user.api.UserClientService;
import com.quabevel.team.common.websocket.AccessTokenBoundWsEndpoint;

import jakarta.inject.Inject;
import jakarta.websocket.CloseReason;
import jakarta.websocket.EndpointConfig;
import jakarta.websocket.Session;

import java.util.UUID;
import java.util.concurrent.CompletionException;
import java.util.function.Function;

import org.eclipse.lsp4j.jsonrpc.Launcher;
import org.eclipse.lsp4j.jsonrpc.MessageConsumer;
import org.eclipse.lsp4j.jsonrpc.RemoteEndpoint;
import org.eclipse.lsp4j.jsonrpc.ResponseErrorException;
import org.eclipse.lsp4j.jsonrpc.json.MessageJsonHandler;
import org.eclipse.lsp4j.jsonrpc.messages.ResponseError;
import org.eclipse.lsp4j.jsonrpc.messages.ResponseErrorCode;
import org.eclipse.lsp4j.services.LanguageClient;
import org.eclipse.lsp4j.websocket.jakarta.WebSocketLauncherBuilder;
import org.eclipse.lsp4j.websocket.jakarta.WebSocketMessageHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LspWsEndpoint extends AccessTokenBoundWsEndpoint {

    private static final Logger log = LoggerFactory.getLogger(LspWsEndpoint.class);

    /**
     * An error a service answers on purpose (a ResponseErrorException) reaches the client as it is. Otherwise the
     * client sees only a random id, while the full throwable is logged under that same id so the two can be matched.
     */
    private static final Function<Throwable, ResponseError> EXCEPTION_HANDLER = throwable -> {
        // Only one level of CompletionException is unwrapped. For example, a future that failed
        // with a ResponseErrorException arrives wrapped and is still answered with its own error.
        final Throwable cause = throwable instanceof CompletionException ? throwable.getCause() : throwable;
        if (cause instanceof ResponseErrorException answered) {
            return answered.getResponseError();
        }
        // A fresh id per failure lets the message the client sees be matched to one log entry.
        final String id = UUID.randomUUID().toString();
        log.error("Internal error handling a request: {}", id, throwable);
        return new ResponseError(ResponseErrorCode.InternalError, "Internal error. It has been logged (ID %s)."
                .formatted(id), null);
    };

    private final ProLanguageClientAware languageClientAware;
    private final UserClientService userService;
    private final String userId;
    private final String tokenId;

    @Inject
    public LspWsEndpoint(final AccessTokenBoundSessions tokenBoundSessions,
                         ProLanguageClientAware languageClientAware, UserClientService userService) {
        super(tokenBoundSessions, userService);
        this.languageClientAware = languageClientAware;
        this.userService = userService;
        // Captured once at construction, so the endpoint must be created while the connecting user
        // is current; later messages reuse these ids.
        userId = userService.existingCurrentUserId();
        tokenId = userService.currentUserTokenId();
    }

    @Override
    protected void onSessionOpen(Session session, EndpointConfig config) {
        // The anonymous subclass replaces the default message handler with
        // ProWebSocketMessageHandler. wrapMessageConsumer keeps any consumer wrapping the builder
        // applies. The session it registers on is the one given by setSession below.
        final WebSocketLauncherBuilder builder = new WebSocketLauncherBuilder<LanguageClient>() {
            @Override
            protected void addMessageHandlers(MessageJsonHandler jsonHandler, RemoteEndpoint remoteEndpoint) {
                this.session.addMessageHandler(new ProWebSocketMessageHandler(wrapMessageConsumer(remoteEndpoint),
                        jsonHandler, remoteEndpoint));
            }
        };
        // Every setter must run before create(), which reads the session, service, remote
        // interface and exception handler.
        builder.setSession(session);
        builder.setLocalService(languageClientAware);
        builder.setRemoteInterface(LanguageClient.class);
        builder.setExceptionHandler(EXCEPTION_HANDLER);
        final Launcher<LanguageClient> launcher = builder.create();
        // connect needs the remote proxy, so it can only run after the launcher has been created.
        languageClientAware.connect(userId, tokenId, launcher.getRemoteProxy());
    }

    @Override
    protected void onSessionClose(Session session, CloseReason closeReason) {
        // The same captured ids are used as in connect, so the pair registered on open is the one
        // removed.
        languageClientAware.disconnect(userId, tokenId);
    }

    /**
     * A non-static inner class, so it can reach the outer endpoint's userService and captured ids.
     */
    private final class ProWebSocketMessageHandler extends WebSocketMessageHandler {

        private ProWebSocketMessageHandler(MessageConsumer messageConsumer, MessageJsonHandler jsonHandler,
                                           RemoteEndpoint remoteEndpoint) {
            super(messageConsumer, jsonHandler, remoteEndpoint);
        }

        @Override
        public void onMessage(String content) {
            // At debug level the full message body is logged.
            log.debug("Got WS message: " + content);
            // Dispatch runs with the captured user and token as the current identity, so services
            // reached from this message resolve the same user that opened the connection.
            userService.doAs(userId, tokenId, () -> super.onMessage(content));
        }
    }
}
