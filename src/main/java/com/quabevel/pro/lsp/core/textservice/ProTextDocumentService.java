/*
 * Serves the LSP text-document requests. Each request resolves its document through
 * DocumentService under the current user and token, so a request for a document that connection
 * has not opened gets an empty answer. Open and change notifications update the stored text and
 * queue a lint. Close drops the document and clears its markers. Completion, definition and hover
 * are delegated to their services, with hover providers tried in priority order. A code action
 * turns the linter's quick fix for a diagnostic into a workspace edit, using the same position
 * conversion as the diagnostics.
 */
package com.quabevel.pro.lsp.core.textservice;

import com.quabevel.pro.lsp.core.documentservice.Document;
import com.quabevel.pro.lsp.core.documentservice.DocumentService;
import com.quabevel.pro.lsp.core.textservice.completions.CompletionService;
import com.quabevel.pro.lsp.core.textservice.definitions.DefinitionService;
import com.quabevel.pro.lsp.core.textservice.hovers.HoverProvider;
import com.quabevel.pro.user.api.UserClientService;
import com.cynerix.treesitter.lab.linter.TsLinterFix;

import jakarta.inject.Inject;

import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import org.eclipse.lsp4j.CodeAction;
import org.eclipse.lsp4j.CodeActionKind;
import org.eclipse.lsp4j.CodeActionParams;
import org.eclipse.lsp4j.Command;
import org.eclipse.lsp4j.CompletionItem;
import org.eclipse.lsp4j.CompletionList;
import org.eclipse.lsp4j.CompletionParams;
import org.eclipse.lsp4j.DefinitionParams;
import org.eclipse.lsp4j.DidChangeTextDocumentParams;
import org.eclipse.lsp4j.DidCloseTextDocumentParams;
import org.eclipse.lsp4j.DidOpenTextDocumentParams;
import org.eclipse.lsp4j.DidSaveTextDocumentParams;
import org.eclipse.lsp4j.Hover;
import org.eclipse.lsp4j.HoverParams;
import org.eclipse.lsp4j.Location;
import org.eclipse.lsp4j.LocationLink;
import org.eclipse.lsp4j.PublishDiagnosticsParams;
import org.eclipse.lsp4j.Range;
import org.eclipse.lsp4j.TextDocumentIdentifier;
import org.eclipse.lsp4j.TextEdit;
import org.eclipse.lsp4j.WorkspaceEdit;
import org.eclipse.lsp4j.jsonrpc.messages.Either;
import org.eclipse.lsp4j.services.TextDocumentService;

/**
 * The text document requests of every connection; each runs as the user and token of the connection it came
 * from, which find that connection's documents.
 */
public class ProTextDocumentService implements TextDocumentService {
    private final DocumentService documentService;
    private final DiagnosticsService diagnosticsService;
    private final CompletionService completionService;
    private final DefinitionService definitionService;
    private final List<HoverProvider> hoverProviders;
    private final UserClientService userService;

    @Inject
    public ProTextDocumentService(final DocumentService documentService, final DiagnosticsService diagnosticsService,
                                  final CompletionService completionService, final DefinitionService definitionService,
                                  final Set<HoverProvider> hoverProviders, final UserClientService userService) {
        this.documentService = documentService;
        this.diagnosticsService = diagnosticsService;
        this.completionService = completionService;
        this.definitionService = definitionService;
        // Sorted by ascending getPriority, so in hover the provider with the smallest priority
        // value is asked first.
        this.hoverProviders = hoverProviders.stream().sorted(Comparator.comparing(HoverProvider::getPriority)).toList();
        this.userService = userService;
    }

    @Override
    public void didOpen(final DidOpenTextDocumentParams params) {
        // open registers the text under the current user and token, replacing any earlier copy of
        // that URI, and a lint of the new document is queued at once.
        diagnosticsService.validateDocument(documentService.open(userService.existingCurrentUserId(),
                userService.currentUserTokenId(), params.getTextDocument().getUri(), params.getTextDocument().getText()));
    }

    @Override
    public void didChange(final DidChangeTextDocumentParams params) {
        // A notification for a document not open under this user and token is ignored.
        document(params.getTextDocument()).ifPresent(document -> {
            // The edits are applied before the lint is queued, so the lint reads the edited text.
            documentService.change(document, params.getContentChanges());
            diagnosticsService.validateDocument(document);
        });
    }

    @Override
    public void didClose(final DidCloseTextDocumentParams params) {
        document(params.getTextDocument()).ifPresent(document -> {
            // The client map is separate from the documents, so the client can still be reached
            // after close. The empty publish removes the markers the editor still shows for this
            // URI.
            documentService.close(document);
            documentService.getClient(document).ifPresent(client -> client.publishDiagnostics(
                    new PublishDiagnosticsParams(document.getUri(), List.of())));
        });
    }

    @Override
    public void didSave(final DidSaveTextDocumentParams params) {
        // the text arrives with didChange
    }

    @Override
    public CompletableFuture<Either<List<CompletionItem>, CompletionList>> completion(final CompletionParams params) {
        // The result is always the list form; an unknown document gives an empty list.
        return CompletableFuture.completedFuture(Either.forLeft(document(params.getTextDocument())
                .map(document -> completionService.complete(document, params.getPosition()))
                .orElse(List.of())));
    }

    @Override
    public CompletableFuture<Hover> hover(final HoverParams params) {
        // The first provider that returns a hover wins, and later providers are not asked; with no
        // document or no hover the result is null.
        return CompletableFuture.completedFuture(document(params.getTextDocument())
                .flatMap(document -> hoverProviders.stream()
                        .map(provider -> provider.provideHover(document, params.getPosition()))
                        .flatMap(Optional::stream)
                        .findFirst())
                .orElse(null));
    }

    @Override
    public CompletableFuture<Either<List<? extends Location>, List<? extends LocationLink>>> definition(
            final DefinitionParams params) {
        // The result holds zero or one location, never more.
        return CompletableFuture.completedFuture(Either.forLeft(document(params.getTextDocument())
                .flatMap(document -> definitionService.getDefinition(document, params.getPosition()))
                .map(List::of)
                .orElse(List.of())));
    }

    /** The quick fixes of the diagnostics in the request that the last lint of the document found. */
    @Override
    public CompletableFuture<List<Either<Command, CodeAction>>> codeAction(final CodeActionParams params) {
        return CompletableFuture.completedFuture(document(params.getTextDocument())
                .map(document -> params.getContext().getDiagnostics().stream()
                        .filter(diagnostic -> diagnostic.getData() != null)
                        .map(diagnostic -> {
                            // Only diagnostics with data, the report id from DiagnosticsService,
                            // get this far. A diagnostic whose fix is no longer known yields null,
                            // which the next filter removes.
                            final TsLinterFix fix = diagnosticsService.getQuickFix(document, diagnostic.getData());
                            if (fix == null) {
                                return null;
                            }
                            final CodeAction action = new CodeAction(fix.getTitle());
                            action.setKind(CodeActionKind.QuickFix);
                            action.setDiagnostics(List.of(diagnostic));
                            // The edit replaces the fix's range in this document only. Tree points
                            // go through the same halving as the diagnostics, so the edit lines up
                            // with the text the client shows.
                            action.setEdit(new WorkspaceEdit(Map.of(document.getUri(), List.of(new TextEdit(
                                    new Range(DiagnosticsService.toPosition(fix.getRange().start_point),
                                            DiagnosticsService.toPosition(fix.getRange().end_point)),
                                    fix.getText())))));
                            return Either.<Command, CodeAction>forRight(action);
                        })
                        .filter(Objects::nonNull)
                        .toList())
                .orElse(List.of()));
    }

    private Optional<Document> document(final TextDocumentIdentifier identifier) {
        // Every lookup uses the current user and token, so one connection never reaches a document
        // another connection opened under the same URI.
        return documentService.get(userService.existingCurrentUserId(), userService.currentUserTokenId(),
                identifier.getUri());
    }
}
