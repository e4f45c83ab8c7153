/*
 * Keeps the asset names of open documents in line with catalog entity events, matching each
 * document to an entity by the entity id extracted from its URI. Added and updated entities have
 * their current name looked up from CatalogService and stored on the document; deleted entities
 * have the name cleared. Only for added entities, a document that gains a name for the first time
 * is also sent for validation.
 */
package com.quabevel.pro.lsp.infrastructure.events;

import com.quabevel.pro.catalog.api.event.CatalogEntityDeletedEvent;
import com.quabevel.pro.catalog.api.event.CatalogSqlEntityAddedEvent;
import com.quabevel.pro.catalog.api.event.CatalogSqlEntityUpdatedEvent;
import com.quabevel.pro.event.api.Subscriber;
import com.quabevel.pro.event.api.SubscriptionType;
import com.quabevel.pro.lsp.core.CatalogService;
import com.quabevel.pro.lsp.core.documentservice.DocumentService;
import com.quabevel.pro.lsp.core.textservice.DiagnosticsService;
import com.quabevel.pro.lsp.core.textservice.linter.LinterConfigTree;
import com.google.inject.Inject;

import java.util.Collection;

public class DocumentCatalogEventsHandler {
    private final DocumentService documentService;
    private final CatalogService catalogService;
    private final DiagnosticsService diagnosticsService;

    @Inject
    public DocumentCatalogEventsHandler(DocumentService documentService, CatalogService catalogService,
                                        DiagnosticsService diagnosticsService) {
        this.documentService = documentService;
        this.catalogService = catalogService;
        this.diagnosticsService = diagnosticsService;
    }

    @Subscriber(type = SubscriptionType.BROADCAST, name = "DocumentCatalogEventsHandler#EntityAdded")
    public void onCatalogEntityCreated(CatalogSqlEntityAddedEvent event) {
        updateAssetNameForEntities(event.getIds(), true);
    }

    @Subscriber(type = SubscriptionType.BROADCAST, name = "DocumentCatalogEventsHandler#EntityUpdated")
    public void onCatalogEntityUpdated(CatalogSqlEntityUpdatedEvent event) {
        updateAssetNameForEntities(event.getIds(), false);
    }

    @Subscriber(type = SubscriptionType.BROADCAST, name = "DocumentCatalogEventsHandler#EntityDeleted")
    public void onCatalogEntityDeleted(CatalogEntityDeletedEvent event) {
        // The documents are collected into a list first, so the filter and the name reset run over
        // a snapshot rather than the live stream.
        documentService.allDocumentsStream().toList().stream()
                .filter(doc -> event.getIds().contains(DocumentService.extractEntityIdFromUri(doc.getUri())))
                .forEach(doc -> doc.getAndSetAssetName(null));
    }

    private void updateAssetNameForEntities(Collection<String> entityIds, boolean validateCatalogTransition) {
        // An empty id collection means no document can match, so the scan over all documents is
        // skipped.
        if (entityIds.isEmpty()) {
            return;
        }
        documentService.allDocumentsStream()
                .forEach(doc -> {
                    String entityId = DocumentService.extractEntityIdFromUri(doc.getUri());
                    // Documents whose URI yields no entity id are skipped.
                    if (entityId != null && entityIds.contains(entityId)) {
                        // The name is looked up with a null revision, and a missing name is stored
                        // as null.
                        final String newAssetName = catalogService.getEntityName(entityId, null).orElse(null);
                        final var previousAssetName = doc.getAndSetAssetName(newAssetName);
                        // Validation runs only when an added entity gives a document a name it did
                        // not have before, the document has a platform, and the new name is not a
                        // linter config file; updates never trigger it.
                        if (validateCatalogTransition
                                && previousAssetName == null
                                && newAssetName != null
                                && doc.getPlatform().isPresent()
                                && !LinterConfigTree.isLinterToml(newAssetName)) {
                            diagnosticsService.validateDocument(doc);
                        }
                    }
                });
    }
}
