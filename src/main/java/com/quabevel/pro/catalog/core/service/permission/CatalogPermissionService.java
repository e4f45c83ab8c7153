/*
 * Declares the catalog's permission contract: can checks answered for the current user, verify
 * checks that throw, clearing of stored grants, collaborator reads and updates, and effective
 * access levels per collaborator. CachedCatalogPermissionService implements it by answering both
 * canView forms and canEdit from the map that entitiesAccessLevelsForUser returns, and by handing
 * every other method to CatalogPermissionServiceImpl. CatalogModule binds that caching form under
 * the Cached qualifier.
 */
package com.quabevel.pro.catalog.core.service.permission;

import com.quabevel.pro.catalog.api.representations.AccessLevel;
import com.quabevel.pro.catalog.api.representations.collaboration.Collaborator;
import com.quabevel.pro.catalog.api.representations.collaboration.CollaboratorKey;
import com.quabevel.pro.catalog.core.model.Entity;
import com.quabevel.pro.catalog.core.model.EntityId;
import com.quabevel.pro.user.api.group.GroupRepresentation;
import com.quabevel.pro.user.api.representations.UserRepresentation;

import java.util.Collection;
import java.util.Map;

/**
 * Who may do what with catalog entities. The verify methods throw when the current (or given) user lacks the
 * access level; the can methods answer for the current user.
 */
public interface CatalogPermissionService {

    /** The ids among entityIds that the current user may view. */
    Collection<String> canView(Collection<String> entityIds);

    /**
     * In the cached form, an id missing from the current user's levels gives false, and so does a
     * level that is not stronger or equal to VIEWER.
     */
    boolean canView(String id);

    /**
     * In the cached form this works like canView(String), with EDITOR as the level required.
     */
    boolean canEdit(String id);

    boolean canCoOwn(String id);

    boolean canPublish(String id);

    void clearEntityPermissions(String id);

    void clearPermissionsByUserId(String userId);

    void verifyReadAllowed(Entity entity);

    /**
     * The cached form passes this and every other verify method straight through, so these never
     * read its kept levels.
     */
    void verifyReadAllowed(String userId, EntityId entityId);

    void verifyEditAllowed(EntityId entityId);

    void verifyEditAllowed(String userId, EntityId entityId);

    void verifyEditAllowed(Entity entity);

    void verifyCopyAllowed(Entity entity);

    void verifyRemoveAllowed(Entity entity);

    void verifyPublishAllowed(EntityId entityId);

    void verifyScheduleAllowed(EntityId entityId);

    Map<CollaboratorKey, Collaborator> getCollaborators(EntityId entityId, boolean checkPermissions);

    void updateCollaboratorsAccessLevels(Entity entity, Map<CollaboratorKey, AccessLevel> desiredLevels,
                                         boolean checkPermissions);

    Map<CollaboratorKey, AccessLevel> effectiveCollaboratorAccessLevelsForEntity(EntityId entityId);

    Map<CollaboratorKey, AccessLevel> effectiveCollaboratorAccessLevelsForEntity(EntityId entityId,
                                                                                 Collection<UserRepresentation> users,
                                                                                 Collection<GroupRepresentation> groups);

    Map<CollaboratorKey, AccessLevel> effectiveCollaboratorAccessLevels(Map<CollaboratorKey, AccessLevel> accessLevels);

    boolean isOwner(UserRepresentation user, Entity entity);

    /** The access level of every entity in the user's catalog tree. */
    Map<EntityId, AccessLevel> entitiesAccessLevelsForUser(String userId);
}
