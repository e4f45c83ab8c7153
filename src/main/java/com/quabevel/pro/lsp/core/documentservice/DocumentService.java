/*
 * Keeps every open document and every connected language client in memory, keyed by user id and
 * access token, so each connection sees only its own documents. Text arrives through open and
 * change. Binding a document to an execution session resolves the session, its connection and the
 * parameter-parsing preference. isOpen and close compare instances, not ids, so work queued for a
 * document that was since closed or reopened can tell that it is stale. Readers that take the
 * document's monitor never see a change batch half applied.
 */
package com.quabevel.pro.lsp.core.documentservice;

import com.quabevel.lexer.api.enums.ParameterParsing;
import com.quabevel.pro.connectioninfo.api.DatabaseConnectionInfoApplicationService;
import com.quabevel.pro.connectioninfo.api.DatabaseConnectionInfoRepresentation;
import com.quabevel.pro.dbbrowser.core.domain.model.SessionService;
import com.quabevel.pro.dbbrowser.core.preferences.SqlExecutionPreferenceContribution;
import com.quabevel.pro.execution.common.api.model.LocalExecutionSession;
import com.quabevel.pro.lsp.core.CatalogService;
import com.quabevel.pro.lsp.core.SqlToolsProvider;
import com.quabevel.pro.platform.commonapi.identifier.SqlIdentifierNormalizer;
import com.quabevel.pro.preference.api.PreferenceService;
import com.quabevel.pro.preference.api.PreferenceValueGetter;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

import javax.annotation.Nullable;

import org.eclipse.lsp4j.TextDocumentContentChangeEvent;
import org.eclipse.lsp4j.services.LanguageClient;

/**
 * The open documents and the connected clients, each known by its user and access token. A document opened
 * from the catalog has the URI {@code catalog://<entity id>}, the form definitions in other assets point to.
 */
@Singleton
public class DocumentService {
    /**
     * Keyed by Document.getUniqueId(), which get() rebuilds as uri_user_token, so there is at most
     * one document per URI, user and token.
     */
    private final Map<String, Document> documents = new ConcurrentHashMap<>();
    /**
     * Keyed by user id and token id joined by an underscore (see key()); connect for the same pair
     * replaces the earlier client.
     */
    private final Map<String, LanguageClient> clients = new ConcurrentHashMap<>();
    private final CatalogService catalogService;
    private final SessionService sessionService;
    private final DatabaseConnectionInfoApplicationService connectionInfoService;
    private final SqlToolsProvider sqlToolsProvider;
    private final PreferenceService preferenceService;

    @Inject
    public DocumentService(final CatalogService catalogService, final SessionService sessionService,
                           final DatabaseConnectionInfoApplicationService connectionInfoService,
                           final SqlToolsProvider sqlToolsProvider, final PreferenceService preferenceService) {
        this.catalogService = catalogService;
        this.sessionService = sessionService;
        this.connectionInfoService = connectionInfoService;
        this.sqlToolsProvider = sqlToolsProvider;
        this.preferenceService = preferenceService;
    }

    /**
     * The last path segment of the URI without query and fragment: the entity id for {@code catalog://<id>}, and
     * a name no entity has for other documents. Null when there is none.
     */
    @Nullable
    public static String extractEntityIdFromUri(@Nullable final String uri) {
        if (uri == null) {
            return null;
        }
        String path = uri.split("[?#]", 2)[0];
        path = path.substring(path.lastIndexOf('/') + 1);
        return path.isEmpty() ? null : path;
    }

    public Stream<Document> allDocumentsStream() {
        return documents.values().stream();
    }

    public void connect(final String userId, final String tokenId, final LanguageClient client) {
        clients.put(key(userId, tokenId), client);
    }

    /** Forgets the client and the documents it had open. */
    public void disconnect(final String userId, final String tokenId) {
        clients.remove(key(userId, tokenId));
        // removeIf on the values view removes the entries from the map itself, so every document
        // of that user and token is dropped.
        documents.values().removeIf(doc -> doc.getUserId().equals(userId) && doc.getToken().equals(tokenId));
    }

    public Optional<LanguageClient> getClient(final Document document) {
        return Optional.ofNullable(clients.get(key(document.getUserId(), document.getToken())));
    }

    /** Opening a URI again replaces its text; the name is the catalog asset's, if it is one. */
    public Document open(final String userId, final String tokenId, final String uri, final String text) {
        final String entityId = extractEntityIdFromUri(uri);
        // When the catalog knows no entity under the last URI segment, the asset name stays null.
        final String assetName = entityId == null ? null : catalogService.getEntityName(entityId, null).orElse(null);
        final Document document = new Document(uri, userId, tokenId, new StringBuilder(text), null, null, null, null,
                assetName);
        // put replaces an earlier instance under the same id. That instance then fails isOpen, so
        // a lint still queued for it is skipped.
        documents.put(document.getUniqueId(), document);
        return document;
    }

    public Optional<Document> get(final String userId, final String tokenId, final String uri) {
        // the key is the document's unique id
        return Optional.ofNullable(documents.get("%s_%s_%s".formatted(uri, userId, tokenId)));
    }

    public boolean isOpen(final Document document) {
        // Compares identity, not equality: true only while this very instance is the registered
        // one, so a closed or replaced copy is false.
        return documents.get(document.getUniqueId()) == document;
    }

    public void close(final Document document) {
        // The two-argument remove acts only while this instance is still registered, so closing a
        // replaced copy leaves the reopened document alone.
        documents.remove(document.getUniqueId(), document);
    }

    /** Applies the edits in order; one without a range replaces the whole text. */
    public void change(final Document document, final List<TextDocumentContentChangeEvent> changes) {
        // The document's monitor is held for the whole batch, so readers that lock it, such as
        // lint and completion, see the text before or after all the edits.
        synchronized (document) {
            // Order matters: each range refers to the text as the earlier edits of the batch left
            // it.
            for (TextDocumentContentChangeEvent change : changes) {
                if (change.getRange() == null) {
                    document.withContent(change.getText());
                } else {
                    document.updateContent(change.getRange(), change.getText());
                }
            }
        }
    }

    /** Binds the document to an editor session, so it is read with the platform and objects of its connection. */
    public void setupSession(final Document document, final String sessionId) {
        // Any exception from these lookups propagates to the caller; ProWorkspaceService reports a
        // QuabevelRuntimeException as InvalidParams.
        final LocalExecutionSession session = sessionService.getExistingById(sessionId);
        final DatabaseConnectionInfoRepresentation connection =
                connectionInfoService.getExistingById(session.getConnectionId());
        // The preference is read with the session's overrides applied. Its value must name a
        // ParameterParsing constant, or valueOf throws.
        final ParameterParsing parameterParsing = ParameterParsing.valueOf(preferenceService.getValue(
                PreferenceValueGetter.builder(SqlExecutionPreferenceContribution.PARSE_PARAMETERS_PREFERENCE)
                        .preferenceOverrides(session.getPreferenceOverrides())
                        .build()));
        // The normalizer is passed as a supplier, so the platform instance is resolved from the
        // document only when it is asked for, after the session has been set.
        document.setupSession(sessionId, connection.getPlatform(), connection,
                () -> sqlToolsProvider.getPlatformInstance(document)
                        .map(instance -> SqlIdentifierNormalizer.fromQuoter(instance.getUserInputSqlQuoter())),
                parameterParsing);
    }

    private static String key(final String userId, final String tokenId) {
        return userId + "_" + tokenId;
    }
}
