/*
 * Declares template operations at two levels: as plain connection records, where a template stands
 * in for a user's connection, and as TemplateInfoRepresentation with consumers, to create, list,
 * update and remove templates.
 */
package com.quabevel.pro.objectstore.connectioninfo.api;

import com.quabevel.pro.objectstore.connectioninfo.api.representation.TemplateInfoRepresentation;

import java.util.Collection;
import java.util.Optional;

import javax.annotation.Nullable;

/**
 * Connection templates: connections an owner shares with users and groups (the consumers).
 */
public interface ObjectStoreTemplateClientService {

    /**
     * obtainExistingConnection uses this as its fallback when the user has no own connection with
     * the id.
     */
    Optional<ObjectStoreConnectionInfoRepresentation> obtainTemplateIfTemplatesAreAvailableToCurrentUser(String id);

    Collection<ObjectStoreConnectionInfoRepresentation> templateConnections(String userId, Collection<String> groupIds);

    ObjectStoreConnectionInfoRepresentation updateTemplateConnection(ObjectStoreConnectionInfoRepresentation connectionInfo);

    void markTemplateConnectionValidity(ObjectStoreConnectionInfoRepresentation connectionInfo, boolean isValid);

    TemplateInfoRepresentation createTemplate(TemplateInfoRepresentation templateInfo);

    Collection<TemplateInfoRepresentation> getTemplates();

    Optional<TemplateInfoRepresentation> obtainTemplate(String id);

    TemplateInfoRepresentation updateTemplate(TemplateInfoRepresentation templateInfo);

    void removeTemplate(String id, Integer version);

    void markTemplateValidity(@Nullable TemplateInfoRepresentation templateInfo, boolean isValid);

    /**
     * Takes a user id rather than acting on the current user.
     */
    void removeUserAssets(String userId);
}
