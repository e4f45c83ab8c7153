/*
 * Keeps one record per current user, holding the delegate's whole-tree level map, the invalidation
 * count it was read under, and the ids already found missing. Lookups compare that count with the
 * live one. A mismatch or an unseen id triggers a read of the whole tree, which replaces the
 * record. The four event subscribers all call invalidate, which bumps the count and empties the
 * cache. Every method other than canView and canEdit passes straight to
 * CatalogPermissionServiceImpl.
 */
package com.quabevel.pro.catalog.core.service.permission.cache;

import com.quabevel.pro.catalog.api.event.CatalogEntityDeletedEvent;
import com.quabevel.pro.catalog.api.event.CatalogEntityMovedEvent;
import com.quabevel.pro.catalog.api.event.CatalogEntityPermissionUpdatedEvent;
import com.quabevel.pro.catalog.api.event.CatalogItemSharedEvent;
import com.quabevel.pro.catalog.api.representations.AccessLevel;
import com.quabevel.pro.catalog.api.representations.collaboration.Collaborator;
import com.quabevel.pro.catalog.api.representations.collaboration.CollaboratorKey;
import com.quabevel.pro.catalog.core.model.Entity;
import com.quabevel.pro.catalog.core.model.EntityId;
import com.quabevel.pro.catalog.core.service.permission.CatalogPermissionService;
import com.quabevel.pro.catalog.core.service.permission.CatalogPermissionServiceImpl;
import com.quabevel.pro.event.api.Subscriber;
import com.quabevel.pro.event.api.SubscriptionType;
import com.quabevel.pro.user.api.UserClientService;
import com.quabevel.pro.user.api.group.GroupRepresentation;
import com.quabevel.pro.user.api.representations.UserRepresentation;
import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import java.time.Duration;
import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import javax.annotation.Nullable;

/**
 * Answers canView and canEdit from the access levels of the user's whole catalog tree, kept per user; every
 * other call goes to {@link CatalogPermissionServiceImpl}. Changes to grants, moves and removals drop the kept
 * levels. Entities created since the levels were read are unknown to them, so an unknown id reads them again.
 */
@Singleton
public class CachedCatalogPermissionService implements CatalogPermissionService {

    /**
     * Each read puts a fresh entry, so levels are dropped five minutes after their last read; a
     * change that sends none of the subscribed events is seen after that at the latest.
     */
    static final Duration TTL = Duration.ofMinutes(5);
    /**
     * Caffeine evicts users beyond this count, so the number of whole-tree maps held stays
     * bounded.
     */
    private static final int MAX_USERS = 1_000;

    private final CatalogPermissionServiceImpl delegate;
    private final UserClientService userService;
    private final Cache<String, Levels> byUser = Caffeine.newBuilder().expireAfterWrite(TTL).maximumSize(MAX_USERS).build();
    // Bumped on every invalidation, so levels read while one lands are not served afterwards.
    private final AtomicLong generation = new AtomicLong();

    @Inject
    public CachedCatalogPermissionService(final CatalogPermissionServiceImpl delegate,
                                          final UserClientService userService) {
        this.delegate = delegate;
        this.userService = userService;
    }

    @Override
    public Collection<String> canView(final Collection<String> entityIds) {
        // Keeps the given order and checks each id through allows on its own. One unknown id can
        // trigger a re-read partway through the list, and the ids after it then see the fresh map.
        return entityIds.stream().filter(id -> allows(id, AccessLevel.VIEWER)).toList();
    }

    @Override
    public boolean canView(final String id) {
        return allows(id, AccessLevel.VIEWER);
    }

    @Override
    public boolean canEdit(final String id) {
        return allows(id, AccessLevel.EDITOR);
    }

    /**
     * The count is bumped before the cache is cleared. A read that started earlier ends up tagged
     * with the old count, so even if its put lands after invalidateAll, the next lookup sees the
     * mismatch and reads again.
     */
    public void invalidate() {
        generation.incrementAndGet();
        byUser.invalidateAll();
    }

    /**
     * Every event drops all users' levels, not just those of the entity or users named, since no
     * event field is read.
     */
    @Subscriber(type = SubscriptionType.BROADCAST, name = "CachedCatalogPermissionService#PermissionUpdated")
    void onPermissionUpdated(final CatalogEntityPermissionUpdatedEvent event) {
        invalidate();
    }

    @Subscriber(type = SubscriptionType.BROADCAST, name = "CachedCatalogPermissionService#ItemShared")
    void onItemShared(final CatalogItemSharedEvent event) {
        invalidate();
    }

    @Subscriber(type = SubscriptionType.BROADCAST, name = "CachedCatalogPermissionService#EntityMoved")
    void onEntityMoved(final CatalogEntityMovedEvent event) {
        invalidate();
    }

    @Subscriber(type = SubscriptionType.BROADCAST, name = "CachedCatalogPermissionService#EntityDeleted")
    void onEntityDeleted(final CatalogEntityDeletedEvent event) {
        invalidate();
    }

    private boolean allows(final String id, final AccessLevel required) {
        // A null level means the map has nothing for that entity, and the user is refused.
        final AccessLevel level = accessLevel(EntityId.fromString(id));
        return level != null && level.isStrongerOrEqualThan(required);
    }

    @Nullable
    private AccessLevel accessLevel(final EntityId id) {
        final String userId = userService.existingCurrentUserId();
        // The count is taken before the cache is read, so any invalidation arriving while the
        // delegate reads makes the new record stale at once.
        final long current = generation.get();
        Levels levels = byUser.getIfPresent(userId);
        if (levels == null || levels.generation() != current) {
            // Missing or stale levels are read again with an empty absent set, since after any
            // invalidation every earlier absence may have changed.
            levels = read(userId, current, Set.of());
        } else if (!levels.levels().containsKey(id) && !levels.absent().contains(id)) {
            // Ids found absent before stay absent in the levels read again: only a grant, move or removal can
            // change them, and those drop the levels.
            levels = read(userId, current, levels.absent());
        }
        // Example: with kept levels {A: EDITOR}, a lookup of B re-reads once. If B is still
        // missing it joins the absent set, and later lookups of B return null with no read until
        // an invalidation or expiry.
        final AccessLevel level = levels.levels().get(id);
        if (level == null) {
            // The set is concurrent and belongs to the cached record, so this add is seen by every
            // thread using the same entry.
            levels.absent().add(id);
        }
        return level;
    }

    private Levels read(final String userId, final long current, final Set<EntityId> absent) {
        // A new concurrent set copies the earlier absences, so adds made through the new record
        // never touch the replaced one.
        final Set<EntityId> keptAbsent = ConcurrentHashMap.newKeySet();
        keptAbsent.addAll(absent);
        final Levels levels = new Levels(current, delegate.entitiesAccessLevelsForUser(userId), keptAbsent);
        // The put may overwrite a record tagged with a newer count when reads race. The tag check
        // in accessLevel then reads again on next use instead of serving it.
        byUser.put(userId, levels);
        return levels;
    }

    /**
     * generation is the invalidation count the levels were read under; absent holds ids found
     * missing under that count.
     */
    private record Levels(long generation, Map<EntityId, AccessLevel> levels, Set<EntityId> absent) {
    }

    /**
     * From here on every method delegates unchanged, so co-owning, publishing, verifying and
     * collaborator changes always go to the permission rules directly.
     */
    @Override
    public boolean canCoOwn(final String id) {
        return delegate.canCoOwn(id);
    }

    @Override
    public boolean canPublish(final String id) {
        return delegate.canPublish(id);
    }

    @Override
    public void clearEntityPermissions(final String id) {
        delegate.clearEntityPermissions(id);
    }

    @Override
    public void clearPermissionsByUserId(final String userId) {
        delegate.clearPermissionsByUserId(userId);
    }

    @Override
    public void verifyReadAllowed(final Entity entity) {
        delegate.verifyReadAllowed(entity);
    }

    @Override
    public void verifyReadAllowed(final String userId, final EntityId entityId) {
        delegate.verifyReadAllowed(userId, entityId);
    }

    @Override
    public void verifyEditAllowed(final EntityId entityId) {
        delegate.verifyEditAllowed(entityId);
    }

    @Override
    public void verifyEditAllowed(final String userId, final EntityId entityId) {
        delegate.verifyEditAllowed(userId, entityId);
    }

    @Override
    public void verifyEditAllowed(final Entity entity) {
        delegate.verifyEditAllowed(entity);
    }

    @Override
    public void verifyCopyAllowed(final Entity entity) {
        delegate.verifyCopyAllowed(entity);
    }

    @Override
    public void verifyRemoveAllowed(final Entity entity) {
        delegate.verifyRemoveAllowed(entity);
    }

    @Override
    public void verifyPublishAllowed(final EntityId entityId) {
        delegate.verifyPublishAllowed(entityId);
    }

    @Override
    public void verifyScheduleAllowed(final EntityId entityId) {
        delegate.verifyScheduleAllowed(entityId);
    }

    @Override
    public Map<CollaboratorKey, Collaborator> getCollaborators(final EntityId entityId, final boolean checkPermissions) {
        return delegate.getCollaborators(entityId, checkPermissions);
    }

    @Override
    public void updateCollaboratorsAccessLevels(final Entity entity, final Map<CollaboratorKey, AccessLevel> desiredLevels,
                                                final boolean checkPermissions) {
        delegate.updateCollaboratorsAccessLevels(entity, desiredLevels, checkPermissions);
    }

    @Override
    public Map<CollaboratorKey, AccessLevel> effectiveCollaboratorAccessLevelsForEntity(final EntityId entityId) {
        return delegate.effectiveCollaboratorAccessLevelsForEntity(entityId);
    }

    @Override
    public Map<CollaboratorKey, AccessLevel> effectiveCollaboratorAccessLevelsForEntity(
            final EntityId entityId, final Collection<UserRepresentation> users, final Collection<GroupRepresentation> groups) {
        return delegate.effectiveCollaboratorAccessLevelsForEntity(entityId, users, groups);
    }

    @Override
    public Map<CollaboratorKey, AccessLevel> effectiveCollaboratorAccessLevels(
            final Map<CollaboratorKey, AccessLevel> accessLevels) {
        return delegate.effectiveCollaboratorAccessLevels(accessLevels);
    }

    @Override
    public boolean isOwner(final UserRepresentation user, final Entity entity) {
        return delegate.isOwner(user, entity);
    }

    /**
     * Not cached: callers get a fresh read, even though the same map feeds the cache.
     */
    @Override
    public Map<EntityId, AccessLevel> entitiesAccessLevelsForUser(final String userId) {
        return delegate.entitiesAccessLevelsForUser(userId);
    }
}
