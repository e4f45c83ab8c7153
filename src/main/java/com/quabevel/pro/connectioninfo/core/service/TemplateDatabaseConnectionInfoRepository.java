/*
 * Storage contract for template connections on three levels. It holds the templates themselves,
 * the per-user view that resolves sharing from a user id and that user's group ids, and the data
 * each consumer keeps of their own. The group and user removal methods clear what is stored for
 * that group or user.
 */
package com.quabevel.pro.connectioninfo.core.service;

import com.quabevel.pro.connectioninfo.core.model.DatabaseConnectionTemplateInfo;
import com.quabevel.pro.connectioninfo.core.model.TemplateDatabaseConnectionInfo;
import com.quabevel.pro.template.api.model.TemplateConsumer;
import com.quabevel.pro.template.api.model.TemplateUserData;

import java.util.Collection;
import java.util.List;
import java.util.Optional;

import javax.annotation.Nullable;

/**
 * Template connections, those they are shared with, and what each consumer keeps of their own.
 */
public interface TemplateDatabaseConnectionInfoRepository {

    List<DatabaseConnectionTemplateInfo> getTemplates();

    Optional<DatabaseConnectionTemplateInfo> getTemplateById(String id);

    /**
     * Selected by group id, the same key that readTemplateWithGroupConsumers and removeGroupAssets
     * take.
     */
    List<DatabaseConnectionTemplateInfo> getTemplatesWithGroup(String groupId);

    List<String> getTemplateIdsForDriverId(String driverId);

    /**
     * The id is nullable, so a name can be checked before a template has an id.
     */
    boolean templateExistsWithName(@Nullable String id, String name);

    void addTemplate(DatabaseConnectionTemplateInfo templateInfo);

    void modifyTemplate(DatabaseConnectionTemplateInfo templateInfo);

    /** Removes the template only in the version given. */
    void removeTemplate(String id, Integer version);

    /** The templates shared with the user, directly, through one of the groups, or with everyone. */
    List<TemplateDatabaseConnectionInfo> templateConnections(String userId, Collection<String> groupIds);

    /**
     * Works like templateConnections for one template, so the same user and group ids decide
     * whether the user can see it.
     */
    Optional<TemplateDatabaseConnectionInfo> getTemplateConnectionById(String id, String userId,
                                                                       Collection<String> groupIds);

    /**
     * Same sharing rule as the lookup by id, but finds the template by name.
     */
    Optional<TemplateDatabaseConnectionInfo> getTemplateConnectionByName(String name, String userId,
                                                                         Collection<String> groupIds);

    /**
     * Returns an Optional, so a user has no data until addTemplateUserData stores some; later
     * changes go through modifyTemplateUserData.
     */
    Optional<TemplateUserData> getTemplateUserData(String connectionId, String userId);

    void addTemplateUserData(TemplateUserData userData);

    /** Keeps the creation time of the stored data. */
    void modifyTemplateUserData(TemplateUserData userData);

    /** The entries of the group in the templates' consumers. */
    List<TemplateConsumer> readTemplateWithGroupConsumers(String groupId);

    void removeGroupAssets(String groupId);

    void removeUserAssets(String userId);
}
