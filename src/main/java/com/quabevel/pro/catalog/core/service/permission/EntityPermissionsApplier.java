/*
 * Writes one entity's grants from a desired map and compares each entry against the caller's
 * current levels, so an unchanged collaborator costs no write. After the writes it publishes a
 * permission-updated event. For users who had no access before, it also publishes a shared event
 * and writes an activity-log entry. CachedCatalogPermissionService drops its kept levels on either
 * event. Nothing is published when no entry changed.
 */
package com.quabevel.pro.catalog.core.service.permission;

import com.quabevel.pro.catalog.api.event.CatalogEntityPermissionUpdatedEvent;
import com.quabevel.pro.catalog.api.event.CatalogItemSharedEvent;
import com.quabevel.pro.catalog.api.representations.AccessLevel;
import com.quabevel.pro.catalog.api.representations.collaboration.CollaboratorKey;
import com.quabevel.pro.catalog.api.representations.collaboration.CollaboratorType;
import com.quabevel.pro.catalog.core.model.Entity;
import com.quabevel.pro.catalog.core.service.activity.CatalogActivityLogger;
import com.quabevel.pro.event.api.EventPublisher;
import com.quabevel.pro.permission.api.PermissionService;
import com.quabevel.pro.permission.api.enums.SubjectType;
import com.quabevel.pro.user.api.UserClientService;

import jakarta.inject.Inject;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * Stores the grants on one entity that differ from the collaborators' current levels, and tells the users who
 * gained access.
 */
public class EntityPermissionsApplier {

    private final PermissionService permissionService;
    private final EventPublisher eventPublisher;
    private final CatalogActivityLogger activityLogger;
    private final UserClientService userService;

    @Inject
    public EntityPermissionsApplier(final PermissionService permissionService,
                                    final EventPublisher eventPublisher,
                                    final CatalogActivityLogger activityLogger,
                                    final UserClientService userService) {
        this.permissionService = permissionService;
        this.eventPublisher = eventPublisher;
        this.activityLogger = activityLogger;
        this.userService = userService;
    }

    /** NONE revokes the entity's own grant; a level inherited from a parent folder stays. */
    public void applyAccessLevels(final Entity entity,
                                  final Map<CollaboratorKey, AccessLevel> currentLevels,
                                  final Map<CollaboratorKey, AccessLevel> desiredLevels) {
        final String entityId = entity.getId().getUuid();
        // Ordered and free of duplicates, so the event and the log name each newly shared user
        // once, in the order desiredLevels yields them.
        final Set<String> sharedWithUsers = new LinkedHashSet<>();
        boolean changed = false;
        for (Map.Entry<CollaboratorKey, AccessLevel> desired : desiredLevels.entrySet()) {
            final CollaboratorKey key = desired.getKey();
            // A collaborator absent from currentLevels counts as NONE, so a new grant to them is a
            // change and a NONE for them is skipped.
            final AccessLevel current = currentLevels.getOrDefault(key, AccessLevel.NONE);
            final AccessLevel level = desired.getValue();
            // The collaborator type maps to SubjectType by constant name, and NONE is written as a
            // null code. Example: desired {user U: EDITOR, group G: NONE} against current {G:
            // VIEWER} gives two writes, U with EDITOR's code and G with null, and adds U to the
            // shared users.
            if (level == current) {
                continue;
            }
            // Everyone has no id; the table keeps an empty one.
            permissionService.setPermission(entityId, entity.getEntityType().name(),
                    SubjectType.valueOf(key.getType().name()), Objects.requireNonNullElse(key.getId(), ""),
                    level == AccessLevel.NONE ? null : level.getCode());
            changed = true;
            // Only users rising from NONE count as newly shared; a raise from VIEWER to EDITOR, or
            // any group change, does not.
            if (key.getType() == CollaboratorType.USER && current == AccessLevel.NONE) {
                sharedWithUsers.add(key.getId());
            }
        }
        if (!changed) {
            return;
        }
        // The current user is looked up only once a change is known, and is named as the actor in
        // both events and in the log.
        final String userId = userService.existingCurrentUserId();
        eventPublisher.publish(new CatalogEntityPermissionUpdatedEvent(entityId, userId));
        if (!sharedWithUsers.isEmpty()) {
            eventPublisher.publish(new CatalogItemSharedEvent(entityId, sharedWithUsers, userId));
            activityLogger.logCatalogItemShare(userId, entityId, new ArrayList<>(sharedWithUsers));
        }
    }
}
