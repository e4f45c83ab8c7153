/*
 * Invalidates cached linter config trees in LinterConfigTreeStore when catalog events may have
 * changed which linter configs apply. Each handler picks the affected entity ids and the users
 * whose trees must be rebuilt; for most events the users are the one who triggered the event plus
 * everyone with access stronger than viewer on the affected entities, resolved through
 * CatalogService. Entity-added and entity-updated events only invalidate when a linter config file
 * is involved, judged from the entity name.
 */
package com.quabevel.pro.lsp.infrastructure.events;

import com.quabevel.pro.catalog.api.event.CatalogEntityDeletedEvent;
import com.quabevel.pro.catalog.api.event.CatalogEntityMovedEvent;
import com.quabevel.pro.catalog.api.event.CatalogItemSharedEvent;
import com.quabevel.pro.catalog.api.event.CatalogProjectPublishedEvent;
import com.quabevel.pro.catalog.api.event.CatalogProjectUpdateEvent;
import com.quabevel.pro.catalog.api.event.CatalogSqlEntityAddedEvent;
import com.quabevel.pro.catalog.api.event.CatalogSqlEntityUpdatedEvent;
import com.quabevel.pro.catalog.api.representations.AccessLevel;
import com.quabevel.pro.event.api.Subscriber;
import com.quabevel.pro.event.api.SubscriptionType;
import com.quabevel.pro.lsp.core.CatalogService;
import com.quabevel.pro.lsp.core.textservice.linter.LinterConfigTree;
import com.quabevel.pro.lsp.core.textservice.linter.LinterConfigTreeStore;
import com.google.inject.Inject;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LinterCatalogEventsHandler {
    private static final Logger log = LoggerFactory.getLogger(LinterCatalogEventsHandler.class);
    private final LinterConfigTreeStore linterConfigTreeStore;
    private final CatalogService catalogService;

    @Inject
    public LinterCatalogEventsHandler(LinterConfigTreeStore linterConfigTreeStore, CatalogService catalogService) {
        this.linterConfigTreeStore = linterConfigTreeStore;
        this.catalogService = catalogService;
    }

    @Subscriber(type = SubscriptionType.BROADCAST, name = "LinterCatalogEventsHandler#EntityDeleted")
    public void onCatalogEntityDeleted(CatalogEntityDeletedEvent event) {
        // Deletion invalidates only the triggering user's trees and uses the store's overload with
        // a leading flag.
        linterConfigTreeStore.invalidateTrees(false, event.getIds(), List.of(event.getTriggeredByUserId()));
    }

    @Subscriber(type = SubscriptionType.BROADCAST, name = "LinterCatalogEventsHandler#EntityMoved")
    public void onCatalogEntityMoved(CatalogEntityMovedEvent event) {
        final var entityIds = Set.of(event.getEntityId());
        final Set<String> userIds = getEffectiveUserIds(entityIds, event.getTriggeredByUserId());
        linterConfigTreeStore.invalidateTrees(entityIds, userIds);
    }

    @Subscriber(type = SubscriptionType.BROADCAST, name = "LinterCatalogEventsHandler#EntityAdded")
    public void onCatalogEntityCreated(CatalogSqlEntityAddedEvent event) {
        log.debug("onCatalogEntityCreated for " + event.getIds());
        // Only new entities whose name marks them as a linter config are kept; if none are,
        // nothing is invalidated.
        var configs = event.getIds().stream()
                .filter(e -> isLinterToml(e, null))
                .collect(Collectors.toSet());
        if (!configs.isEmpty()) {
            final Set<String> userIds = getEffectiveUserIds(configs, event.getTriggeredByUserId());
            linterConfigTreeStore.invalidateTrees(configs, userIds);
        }
    }

    @Subscriber(type = SubscriptionType.BROADCAST, name = "LinterCatalogEventsHandler#EntityUpdated")
    public void onCatalogEntityUpdated(CatalogSqlEntityUpdatedEvent event) {
        // Each entity is checked by name both with a null revision and at the revision in the
        // event, so a file that matches under either name, for example one renamed to or from a
        // linter config name, still triggers invalidation of all updated ids.
        if (anyLinterToml(event.getEntities())) {
            final Set<String> userIds = getEffectiveUserIds(event.getIds(), event.getTriggeredByUserId());
            linterConfigTreeStore.invalidateTrees(event.getIds(), userIds);
        }
    }

    @Subscriber(type = SubscriptionType.BROADCAST, name = "LinterCatalogEventsHandler#CatalogProjectUpdateEvent")
    public void onCatalogProjectUpdateEvent(CatalogProjectUpdateEvent event) {
        final Set<String> userIds = getEffectiveUserIds(event.getEntityIds(), event.getTriggeredByUserId());
        linterConfigTreeStore.invalidateTrees(event.getEntityIds(), userIds);
    }

    @Subscriber(type = SubscriptionType.BROADCAST, name = "LinterCatalogEventsHandler#CatalogItemSharedEvent")
    public void onCatalogItemSharedEvent(CatalogItemSharedEvent event) {
        // Sharing affects exactly the users it was shared with, so no access lookup is made.
        linterConfigTreeStore.invalidateTrees(List.of(event.getEntityId()), event.getSharedWithUsers());
    }

    @Subscriber(type = SubscriptionType.BROADCAST, name = "LinterCatalogEventsHandler#CatalogProjectPublishedEvent")
    public void onCatalogProjectPublishedEvent(CatalogProjectPublishedEvent event) {
        // A published project is handled as a single entity id, its UUID.
        final var entityIds = Set.of(event.getPublishedProjectId().getUuid());
        final Set<String> userIds = getEffectiveUserIds(entityIds, event.getTriggeredByUserId());
        linterConfigTreeStore.invalidateTrees(List.of(event.getPublishedProjectId().getUuid()), userIds);
    }

    private boolean anyLinterToml(Map<String, Long> entities) {
        return entities.entrySet().stream().anyMatch(entry ->
                isLinterToml(entry.getKey(), null) || isLinterToml(entry.getKey(), entry.getValue())
        );
    }

    private boolean isLinterToml(String id, Long revisionId) {
        return catalogService.getEntityName(id, revisionId).map(LinterConfigTree::isLinterToml).orElse(false);
    }

    private Set<String> getEffectiveUserIds(Set<String> entityIds, String triggeredByUserId) {
        // The triggering user plus every user holding access stronger than VIEWER on any of the
        // entities; the set removes duplicates, and toUnmodifiableSet rejects null elements, so a
        // null triggering user id throws NullPointerException.
        return Stream.concat(
                Stream.of(triggeredByUserId),
                entityIds.stream()
                        .flatMap(id -> catalogService.getUserAccessLevels(id).entrySet().stream()
                                .filter(e -> e.getValue().isStrongerThan(AccessLevel.VIEWER))
                                .map(Map.Entry::getKey))
        ).collect(Collectors.toUnmodifiableSet());
    }
}
