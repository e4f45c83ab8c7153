/*
 * Serves every client from one singleton. connect and disconnect go to DocumentService, LSP text
 * and workspace requests go to the injected services, and initialize answers with a fixed
 * capability set. Nothing here is held per connection, so shutdown and exit release nothing.
 */
package com.quabevel.pro.lsp.core;

import com.quabevel.pro.lsp.api.ProLanguageClientAware;
import com.quabevel.pro.lsp.core.documentservice.DocumentService;
import com.quabevel.pro.lsp.core.textservice.ProTextDocumentService;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.eclipse.lsp4j.CompletionOptions;
import org.eclipse.lsp4j.ExecuteCommandOptions;
import org.eclipse.lsp4j.InitializeParams;
import org.eclipse.lsp4j.InitializeResult;
import org.eclipse.lsp4j.ServerCapabilities;
import org.eclipse.lsp4j.TextDocumentSyncKind;
import org.eclipse.lsp4j.services.LanguageClient;
import org.eclipse.lsp4j.services.TextDocumentService;
import org.eclipse.lsp4j.services.WorkspaceService;

/** The one language server behind every {@code /lsp} connection. */
@Singleton
public class ProLanguageServer implements ProLanguageClientAware {
    private final DocumentService documentService;
    private final ProTextDocumentService textDocumentService;
    private final ProWorkspaceService workspaceService;

    @Inject
    public ProLanguageServer(final DocumentService documentService, final ProTextDocumentService textDocumentService,
                             final ProWorkspaceService workspaceService) {
        this.documentService = documentService;
        this.textDocumentService = textDocumentService;
        this.workspaceService = workspaceService;
    }

    @Override
    public void connect(final String userId, final String tokenId, final LanguageClient client) {
        documentService.connect(userId, tokenId, client);
    }

    @Override
    public void disconnect(final String userId, final String tokenId) {
        documentService.disconnect(userId, tokenId);
    }

    @Override
    public CompletableFuture<InitializeResult> initialize(final InitializeParams params) {
        final ServerCapabilities capabilities = new ServerCapabilities();
        // Incremental sync means clients send only the changed ranges of a document after opening
        // it.
        capabilities.setTextDocumentSync(TextDocumentSyncKind.Incremental);
        // Completion items are sent complete, with no resolve step, and typing a dot or a space
        // asks for completion.
        capabilities.setCompletionProvider(new CompletionOptions(false, List.of(".", " ")));
        capabilities.setHoverProvider(true);
        capabilities.setDefinitionProvider(true);
        capabilities.setCodeActionProvider(true);
        // Advertises the command ids in ProWorkspaceService.COMMANDS.
        capabilities.setExecuteCommandProvider(new ExecuteCommandOptions(ProWorkspaceService.COMMANDS));
        // The client's parameters are not read, so every connection gets the same answer.
        return CompletableFuture.completedFuture(new InitializeResult(capabilities));
    }

    @Override
    public CompletableFuture<Object> shutdown() {
        // Completes at once and leaves the shared server running for the other connections.
        return CompletableFuture.completedFuture(null);
    }

    @Override
    public void exit() {
        // the websocket's closing disconnects the client
    }

    @Override
    public TextDocumentService getTextDocumentService() {
        // The same service instance handles requests from every connection.
        return textDocumentService;
    }

    @Override
    public WorkspaceService getWorkspaceService() {
        return workspaceService;
    }
}
