/*
 * Extends lsp4j's LanguageServer with attach and detach of one client; userId with tokenId names
 * the connection in both calls.
 */
package com.quabevel.pro.lsp.api;

import org.eclipse.lsp4j.services.LanguageClient;
import org.eclipse.lsp4j.services.LanguageServer;

/**
 * The language server behind the {@code /lsp} websocket: one instance serves every connection, each known by its
 * user and access token.
 */
public interface ProLanguageClientAware extends LanguageServer {
    void connect(String userId, String tokenId, LanguageClient client);

    void disconnect(String userId, String tokenId);
}
