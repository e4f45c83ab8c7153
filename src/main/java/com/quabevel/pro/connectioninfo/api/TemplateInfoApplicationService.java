/*
 * Service contract for administering template connections: listing, creating, updating, versioned
 * removal, testing, and building connection strings. It also answers which groups and users a
 * template is shared with, and it removes a user's template data.
 */
package com.quabevel.pro.connectioninfo.api;

import com.quabevel.pro.common.connectioninfo.api.ConnectionStringsRepresentation;
import com.quabevel.pro.template.api.representation.TemplateConsumerRepresentation;
import com.quabevel.pro.user.api.group.MemberType;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

/**
 * Template database connections as their administrators manage them.
 */
public interface TemplateInfoApplicationService {

    Collection<TemplateInfoRepresentation> getTemplates();

    /**
     * Typed as a plain connection representation, unlike the list, create and update methods,
     * which use TemplateInfoRepresentation.
     */
    Optional<DatabaseConnectionInfoRepresentation> getTemplateById(String id);

    TemplateInfoRepresentation createTemplate(TemplateInfoRepresentation templateInfo);

    TemplateInfoRepresentation updateTemplate(TemplateInfoRepresentation templateInfo);

    /** Needs the caller's current version as well as the template id. */
    boolean removeTemplate(String connectionId, Integer version);

    boolean testTemplate(DatabaseConnectionInfoRepresentation connectionInfo);

    /**
     * The flag decides whether sensitive values are included in the returned strings.
     */
    ConnectionStringsRepresentation getTemplateConnectionStrings(DatabaseConnectionInfoRepresentation connectionInfo,
                                                                 boolean includeSensitiveData);

    /** The group's consumer entries, by template id. */
    Map<String, List<TemplateConsumerRepresentation>> getTemplateWithGroupConsumers(String groupId);

    /**
     * Removes the template data held for the given user.
     */
    void removeUserAssets(String userId);

    /** The ids of the users the consumers stand for, with the members of deleted groups. */
    Set<String> flatTemplateUsers(Collection<TemplateConsumerRepresentation> consumers,
                                  Map<MemberType, Set<String>> deletedGroupMembers);
}
