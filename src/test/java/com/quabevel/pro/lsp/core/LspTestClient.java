/*
 * Acts as the LSP client in a test. connect opens a websocket session to /lsp on the given port,
 * registers this object as the local LanguageClient and initializes the remote server; complete
 * and diagnostics then query that server. Diagnostics the server pushes arrive through
 * publishDiagnostics and are queued in arrival order, and diagnostics consumes that queue. connect
 * must run before complete, diagnostics or close, because they use the session and server it sets.
 * The other client callbacks ignore what the server sends.
 */
package com.quabevel.pro.lsp.core;

import jakarta.websocket.ClientEndpointConfig;
import jakarta.websocket.ContainerProvider;
import jakarta.websocket.Session;

import java.io.IOException;
import java.net.URI;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import org.eclipse.lsp4j.CompletionItem;
import org.eclipse.lsp4j.CompletionParams;
import org.eclipse.lsp4j.Diagnostic;
import org.eclipse.lsp4j.InitializeParams;
import org.eclipse.lsp4j.MessageActionItem;
import org.eclipse.lsp4j.MessageParams;
import org.eclipse.lsp4j.Position;
import org.eclipse.lsp4j.PublishDiagnosticsParams;
import org.eclipse.lsp4j.ShowMessageRequestParams;
import org.eclipse.lsp4j.TextDocumentIdentifier;
import org.eclipse.lsp4j.jsonrpc.Launcher;
import org.eclipse.lsp4j.services.LanguageClient;
import org.eclipse.lsp4j.services.LanguageServer;
import org.eclipse.lsp4j.websocket.jakarta.WebSocketEndpoint;

/** A client of the started program's language server on ws /lsp; keeps what the server publishes, per document. */
class LspTestClient implements LanguageClient {
    private final BlockingQueue<PublishDiagnosticsParams> published = new LinkedBlockingQueue<>();
    private Session session;
    private LanguageServer server;

    /** Connects to the program listening on this port and initializes its language server. */
    LanguageServer connect(final int port) throws Exception {
        // The endpoint's connect callback completes this future with the remote proxy, because
        // connectToServer does not return the proxy itself.
        final var connected = new CompletableFuture<LanguageServer>();
        session = ContainerProvider.getWebSocketContainer().connectToServer(new WebSocketEndpoint<LanguageServer>() {
            @Override
            protected void configure(final Launcher.Builder<LanguageServer> builder) {
                builder.setLocalService(LspTestClient.this).setRemoteInterface(LanguageServer.class);
            }

            @Override
            protected void connect(final Collection<Object> localServices, final LanguageServer remoteProxy) {
                connected.complete(remoteProxy);
            }
        }, ClientEndpointConfig.Builder.create().build(), URI.create("ws://localhost:" + port + "/lsp"));
        // Waits at most 10 seconds for the proxy and then for the initialize reply, so a server
        // that never answers fails the test with a TimeoutException instead of hanging.
        server = connected.get(10, TimeUnit.SECONDS);
        server.initialize(new InitializeParams()).get(10, TimeUnit.SECONDS);
        return server;
    }

    void close() throws IOException {
        session.close();
    }

    List<CompletionItem> complete(final String uri, final String text, final String anchor, final int shift)
            throws Exception {
        // The completion reply is an lsp4j Either; getLeft takes the plain item list and is null
        // if the server answered with a CompletionList instead.
        return server.getTextDocumentService()
                .completion(new CompletionParams(new TextDocumentIdentifier(uri), position(text, anchor, shift)))
                .get(10, TimeUnit.SECONDS).getLeft();
    }

    static List<String> labels(final List<CompletionItem> items) {
        return items.stream().map(CompletionItem::getLabel).toList();
    }

    static Position position(final String text, final String anchor, final int shift) {
        final int offset = text.indexOf(anchor) + shift;
        final String before = text.substring(0, offset);
        return new Position((int) before.chars().filter(c -> c == '\n').count(), offset - before.lastIndexOf('\n') - 1);
    }

    /** The first diagnostics published for the document that match, waiting up to 20 seconds. */
    List<Diagnostic> diagnostics(final String uri, final Predicate<List<Diagnostic>> matching) throws Exception {
        // One deadline covers the whole wait, and each poll gets only the time left, so skipped
        // publications do not extend it.
        final long end = System.currentTimeMillis() + 20_000;
        while (System.currentTimeMillis() < end) {
            final PublishDiagnosticsParams params = published.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS);
            // Publications for other documents, or that fail the predicate, are taken off the
            // queue and dropped, so a later call never sees them.
            if (params != null && params.getUri().equals(uri) && matching.test(params.getDiagnostics())) {
                return params.getDiagnostics();
            }
        }
        throw new AssertionError("no matching diagnostics for " + uri);
    }

    @Override
    public void publishDiagnostics(final PublishDiagnosticsParams diagnostics) {
        published.add(diagnostics);
    }

    @Override
    public void telemetryEvent(final Object object) {
    }

    @Override
    public void showMessage(final MessageParams messageParams) {
    }

    @Override
    public CompletableFuture<MessageActionItem> showMessageRequest(final ShowMessageRequestParams requestParams) {
        // Answers every message request with no chosen action.
        return CompletableFuture.completedFuture(null);
    }

    @Override
    public void logMessage(final MessageParams message) {
    }
}
