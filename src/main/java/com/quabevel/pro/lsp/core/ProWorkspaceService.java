/*
 * Handles the two workspace commands an editor sends to bind one of its open documents to an
 * execution session or to unbind it. executeCommand turns the JSON arguments into strings and
 * rejects an unknown command or too few arguments as InvalidParams. It then finds the document
 * under the current user and token and has DocumentService or the document set up or clear the
 * session. Every change is followed by a fresh lint, because the platform the document is read
 * with may have changed. Configuration and watched-file notifications are accepted and ignored.
 */
package com.quabevel.pro.lsp.core;

import com.quabevel.pro.common.exceptions.QuabevelRuntimeException;
import com.quabevel.pro.lsp.core.documentservice.DocumentService;
import com.quabevel.pro.lsp.core.textservice.DiagnosticsService;
import com.quabevel.pro.user.api.UserClientService;
import com.google.gson.JsonPrimitive;

import jakarta.inject.Inject;

import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.eclipse.lsp4j.DidChangeConfigurationParams;
import org.eclipse.lsp4j.DidChangeWatchedFilesParams;
import org.eclipse.lsp4j.ExecuteCommandParams;
import org.eclipse.lsp4j.jsonrpc.ResponseErrorException;
import org.eclipse.lsp4j.jsonrpc.messages.ResponseError;
import org.eclipse.lsp4j.jsonrpc.messages.ResponseErrorCode;
import org.eclipse.lsp4j.services.WorkspaceService;

/**
 * Binds open documents to editor sessions: {@code setSession(uri, sessionId)} reads the document with the
 * platform and objects of the session's connection, {@code clearSession(uri)} without a connection again.
 */
public class ProWorkspaceService implements WorkspaceService {
    public static final String SET_SESSION = "setSession";
    public static final String CLEAR_SESSION = "clearSession";
    /**
     * The only command names executeCommand accepts; any other name fails with InvalidParams.
     */
    public static final List<String> COMMANDS = List.of(SET_SESSION, CLEAR_SESSION);

    private final DocumentService documentService;
    private final DiagnosticsService diagnosticsService;
    private final UserClientService userService;

    @Inject
    public ProWorkspaceService(final DocumentService documentService, final DiagnosticsService diagnosticsService,
                               final UserClientService userService) {
        this.documentService = documentService;
        this.diagnosticsService = diagnosticsService;
        this.userService = userService;
    }

    @Override
    public CompletableFuture<Object> executeCommand(final ExecuteCommandParams params) {
        // A JSON string primitive becomes its bare text, so "abc" gives abc and not the quoted
        // form; any other argument falls back to String.valueOf. Argument 0 is the document URI
        // and argument 1 the session id.
        final List<String> arguments = params.getArguments().stream()
                .map(argument -> argument instanceof JsonPrimitive primitive ? primitive.getAsString() : String.valueOf(argument))
                .toList();
        // && binds tighter than ||, so every command needs a URI and setSession also needs a
        // session id: clearSession with [uri] passes, while setSession with [uri] fails.
        if (!COMMANDS.contains(params.getCommand()) || arguments.isEmpty()
                || SET_SESSION.equals(params.getCommand()) && arguments.size() < 2) {
            return CompletableFuture.failedFuture(new ResponseErrorException(new ResponseError(
                    ResponseErrorCode.InvalidParams, "Unknown command or missing arguments: " + params.getCommand(), null)));
        }
        try {
            // The lookup runs as the calling user and token. A URI they have not opened is skipped
            // without error, and the command still completes with null.
            documentService.get(userService.existingCurrentUserId(), userService.currentUserTokenId(), arguments.get(0))
                    .ifPresent(document -> {
                        if (SET_SESSION.equals(params.getCommand())) {
                            documentService.setupSession(document, arguments.get(1));
                        } else {
                            document.clearSession();
                        }
                        // Runs after the session change, so the lint uses the new platform and
                        // connection, or none after clearSession.
                        diagnosticsService.validateDocument(document);
                    });
        } catch (QuabevelRuntimeException e) {
            // an unknown session or connection is the caller's mistake, named as query-execution names it
            return CompletableFuture.failedFuture(new ResponseErrorException(new ResponseError(
                    ResponseErrorCode.InvalidParams, e.getMessage(), null)));
        }
        return CompletableFuture.completedFuture(null);
    }

    @Override
    public void didChangeConfiguration(final DidChangeConfigurationParams params) {
        // the language server reads its settings from the preferences
    }

    @Override
    public void didChangeWatchedFiles(final DidChangeWatchedFilesParams params) {
        // documents come from the catalog, which reports its own changes
    }
}
