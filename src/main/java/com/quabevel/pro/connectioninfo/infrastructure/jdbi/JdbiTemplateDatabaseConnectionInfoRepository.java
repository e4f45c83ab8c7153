/*
 * JDBI repository for template connections. Templates live in database_connection_template, their
 * consumers in database_template_consumer, and each user's own values in
 * database_template_user_data. The default methods compose the SQL methods below. Reads load the
 * template rows and then the consumers of each template; writes store the template row before its
 * consumers; a modify replaces the consumers wholesale. The user-facing queries share
 * USER_TEMPLATES, which returns only templates the user may see and attaches that user's stored
 * properties.
 */
package com.quabevel.pro.connectioninfo.infrastructure.jdbi;

import com.quabevel.pro.connectioninfo.core.model.DatabaseConnectionTemplateInfo;
import com.quabevel.pro.connectioninfo.core.model.TemplateDatabaseConnectionInfo;
import com.quabevel.pro.connectioninfo.core.service.TemplateDatabaseConnectionInfoRepository;
import com.quabevel.pro.jdbi.core.encryption.EncryptedBytesArgumentFactory;
import com.quabevel.pro.jdbi.core.encryption.EncryptedBytesColumnMapperFactory;
import com.quabevel.pro.jdbi.core.json.JsonBlobArgumentFactory;
import com.quabevel.pro.jdbi.core.json.JsonBlobColumnMapperFactory;
import com.quabevel.pro.template.api.model.TemplateConsumer;
import com.quabevel.pro.template.api.model.TemplateUserData;
import com.quabevel.pro.validation.Validations;

import java.util.Collection;
import java.util.List;
import java.util.Optional;

import javax.annotation.Nullable;

import org.jdbi.v3.sqlobject.config.RegisterArgumentFactory;
import org.jdbi.v3.sqlobject.config.RegisterBeanMapper;
import org.jdbi.v3.sqlobject.config.RegisterColumnMapperFactory;
import org.jdbi.v3.sqlobject.customizer.BindBean;
import org.jdbi.v3.sqlobject.customizer.BindList;
import org.jdbi.v3.sqlobject.statement.SqlBatch;
import org.jdbi.v3.sqlobject.statement.SqlQuery;
import org.jdbi.v3.sqlobject.statement.SqlUpdate;

@RegisterArgumentFactory(JsonBlobArgumentFactory.class)
@RegisterColumnMapperFactory(JsonBlobColumnMapperFactory.class)
@RegisterArgumentFactory(EncryptedBytesArgumentFactory.class)
@RegisterColumnMapperFactory(EncryptedBytesColumnMapperFactory.class)
@RegisterBeanMapper(DatabaseConnectionTemplateInfo.class)
@RegisterBeanMapper(TemplateDatabaseConnectionInfo.class)
@RegisterBeanMapper(TemplateConsumer.class)
@RegisterBeanMapper(TemplateUserData.class)
public interface JdbiTemplateDatabaseConnectionInfoRepository extends TemplateDatabaseConnectionInfoRepository {

    // A template as one user sees it, with their own data; :userId and <groupIds> are bound by the caller.
    String USER_TEMPLATES = "SELECT t.*, u.connection_properties AS user_connection_properties"
            + " FROM database_connection_template t"
            + " LEFT JOIN database_template_user_data u ON u.connection_id = t.id AND u.user_id = :userId"
            + " WHERE EXISTS (SELECT 1 FROM database_template_consumer c WHERE c.connection_id = t.id"
            + " AND (c.type = 'ALL' OR (c.type = 'USER' AND c.consumer_id = :userId)"
            + " OR (c.type = 'GROUP' AND c.consumer_id IN (<groupIds>))))";

    @Override
    default List<DatabaseConnectionTemplateInfo> getTemplates() {
        // Consumers are loaded with one query per template, after the template rows.
        return withConsumers(findTemplates());
    }

    @Override
    default Optional<DatabaseConnectionTemplateInfo> getTemplateById(String id) {
        // The single template is wrapped in a list only to reuse withConsumers.
        return findTemplate(id).map(template -> withConsumers(List.of(template)).get(0));
    }

    @Override
    default List<DatabaseConnectionTemplateInfo> getTemplatesWithGroup(String groupId) {
        // Returns only templates that have a GROUP consumer row for that group, each with its full
        // consumer list.
        return withConsumers(findTemplatesWithGroup(groupId));
    }

    @Override
    default void addTemplate(DatabaseConnectionTemplateInfo templateInfo) {
        // Consumer rows refer to the template by connection_id, so the template row goes in first.
        insertTemplate(templateInfo);
        saveConsumers(templateInfo);
    }

    @Override
    default void modifyTemplate(DatabaseConnectionTemplateInfo templateInfo) {
        updateTemplate(templateInfo);
        // Consumers are replaced rather than merged: all rows are deleted and the current list is
        // inserted, so a template saved with no consumers ends up with none.
        deleteConsumers(templateInfo.getId());
        saveConsumers(templateInfo);
    }

    @Override
    default void removeTemplate(String id, Integer version) {
        // deleteTemplate returns 0 when the id is gone or the row's version no longer equals the
        // one given, and checkTrue then fails with the message below.
        Validations.checkTrue(deleteTemplate(id, version) > 0,
                () -> "Template '%s' was changed or removed meanwhile; reload it before removing".formatted(id));
    }

    @Override
    default void removeUserAssets(String userId) {
        // Drops the user's own values and their direct USER consumer rows; GROUP and ALL rows
        // stay, so the user may still reach templates through them.
        deleteUserData(userId);
        deleteUserConsumers(userId);
    }

    private List<DatabaseConnectionTemplateInfo> withConsumers(List<DatabaseConnectionTemplateInfo> templates) {
        // Sets each template's consumers in place and returns the same list.
        templates.forEach(template -> template.setConsumers(findConsumers(template.getId())));
        return templates;
    }

    private void saveConsumers(DatabaseConnectionTemplateInfo templateInfo) {
        // An empty consumer list skips the batch; the list must not be null.
        if (!templateInfo.getConsumers().isEmpty()) {
            // Each consumer is rebuilt with this template's id as its connection id, because
            // consumers mapped from the API form carry none.
            insertConsumers(templateInfo.getConsumers().stream()
                    .map(consumer -> new TemplateConsumer(templateInfo.getId(), consumer.getId(), consumer.getType()))
                    .toList());
        }
    }

    @SqlQuery("SELECT * FROM database_connection_template ORDER BY name")
    List<DatabaseConnectionTemplateInfo> findTemplates();

    @SqlQuery("SELECT * FROM database_connection_template WHERE id = :id")
    Optional<DatabaseConnectionTemplateInfo> findTemplate(String id);

    @SqlQuery("SELECT * FROM database_connection_template t WHERE EXISTS (SELECT 1 FROM database_template_consumer c"
            + " WHERE c.connection_id = t.id AND c.type = 'GROUP' AND c.consumer_id = :groupId)")
    List<DatabaseConnectionTemplateInfo> findTemplatesWithGroup(String groupId);

    /**
     * consumer_id is aliased to id to fill TemplateConsumer's id, and connection_id maps to its
     * connection id.
     */
    @SqlQuery("SELECT connection_id, consumer_id AS id, type FROM database_template_consumer WHERE connection_id = :connectionId")
    List<TemplateConsumer> findConsumers(String connectionId);

    @Override
    @SqlQuery("SELECT id FROM database_connection_template WHERE driver_id = :driverId")
    List<String> getTemplateIdsForDriverId(String driverId);

    /**
     * Template names must be unique across all templates, not per creator. A null :id works as in
     * the connection repository.
     */
    @Override
    @SqlQuery("SELECT COUNT(*) > 0 FROM database_connection_template WHERE name = :name"
            + " AND (CAST(:id AS VARCHAR(255)) IS NULL OR id <> :id)")
    boolean templateExistsWithName(@Nullable String id, String name);

    @SqlUpdate("INSERT INTO database_connection_template (id, name, platform, driver_id, connection_properties,"
            + " advanced_connection_properties, script, connection_color, share_sensitive_data, created_by, created_at,"
            + " updated_by, updated_at, version) VALUES (:id, :name, :platform, :driverId, :connectionProperties,"
            + " :advancedConnectionProperties, :script, :connectionColor, :shareSensitiveData, :createdBy, :createdAt,"
            + " :updatedBy, :updatedAt, :version)")
    void insertTemplate(@BindBean DatabaseConnectionTemplateInfo templateInfo);

    /**
     * created_by and created_at stay as they are; version is written as the bean holds it.
     */
    @SqlUpdate("UPDATE database_connection_template SET name = :name, platform = :platform, driver_id = :driverId,"
            + " connection_properties = :connectionProperties, advanced_connection_properties = :advancedConnectionProperties,"
            + " script = :script, connection_color = :connectionColor, share_sensitive_data = :shareSensitiveData,"
            + " updated_by = :updatedBy, updated_at = :updatedAt, version = :version WHERE id = :id")
    void updateTemplate(@BindBean DatabaseConnectionTemplateInfo templateInfo);

    // Consumers and user data go with it (ON DELETE CASCADE).
    @SqlUpdate("DELETE FROM database_connection_template WHERE id = :id AND version = :version")
    int deleteTemplate(String id, Integer version);

    /**
     * SqlBatch runs the insert once per list element, binding that element's properties.
     */
    @SqlBatch("INSERT INTO database_template_consumer (connection_id, consumer_id, type) VALUES (:connectionId, :id, :type)")
    void insertConsumers(@BindBean List<TemplateConsumer> consumers);

    @SqlUpdate("DELETE FROM database_template_consumer WHERE connection_id = :connectionId")
    void deleteConsumers(String connectionId);

    /**
     * The LEFT JOIN still returns templates for which the user has saved nothing, with
     * user_connection_properties null; the bean mapper puts that column into the user properties
     * that TemplateConnectionMapperImpl lays over the template. EXISTS yields each template once,
     * however many consumer rows match. An empty group list renders as IN (null), which matches
     * nothing, so only ALL and USER rows grant access.
     */
    @Override
    @SqlQuery(USER_TEMPLATES + " ORDER BY t.name")
    List<TemplateDatabaseConnectionInfo> templateConnections(
            String userId, @BindList(value = "groupIds", onEmpty = BindList.EmptyHandling.NULL_STRING) Collection<String> groupIds);

    /**
     * The id condition is appended to the shared WHERE clause, so a template the user may not see
     * comes back empty even for a valid id.
     */
    @Override
    @SqlQuery(USER_TEMPLATES + " AND t.id = :id")
    Optional<TemplateDatabaseConnectionInfo> getTemplateConnectionById(String id, String userId,
            @BindList(value = "groupIds", onEmpty = BindList.EmptyHandling.NULL_STRING) Collection<String> groupIds);

    @Override
    @SqlQuery(USER_TEMPLATES + " AND t.name = :name")
    Optional<TemplateDatabaseConnectionInfo> getTemplateConnectionByName(String name, String userId,
            @BindList(value = "groupIds", onEmpty = BindList.EmptyHandling.NULL_STRING) Collection<String> groupIds);

    @Override
    @SqlQuery("SELECT * FROM database_template_user_data WHERE connection_id = :connectionId AND user_id = :userId")
    Optional<TemplateUserData> getTemplateUserData(String connectionId, String userId);

    @Override
    @SqlUpdate("INSERT INTO database_template_user_data (connection_id, user_id, connection_properties, created_at, updated_at)"
            + " VALUES (:connectionId, :userId, :connectionProperties, :createdAt, :updatedAt)")
    void addTemplateUserData(@BindBean TemplateUserData userData);

    /**
     * Only the properties and updated_at change; created_at stays.
     */
    @Override
    @SqlUpdate("UPDATE database_template_user_data SET connection_properties = :connectionProperties, updated_at = :updatedAt"
            + " WHERE connection_id = :connectionId AND user_id = :userId")
    void modifyTemplateUserData(@BindBean TemplateUserData userData);

    /**
     * Lists every GROUP consumer row of the group across all templates, each carrying its template
     * id as the connection id.
     */
    @Override
    @SqlQuery("SELECT connection_id, consumer_id AS id, type FROM database_template_consumer"
            + " WHERE type = 'GROUP' AND consumer_id = :groupId")
    List<TemplateConsumer> readTemplateWithGroupConsumers(String groupId);

    /**
     * Removes only the group's consumer rows; the templates and their other consumers stay.
     */
    @Override
    @SqlUpdate("DELETE FROM database_template_consumer WHERE type = 'GROUP' AND consumer_id = :groupId")
    void removeGroupAssets(String groupId);

    @SqlUpdate("DELETE FROM database_template_user_data WHERE user_id = :userId")
    void deleteUserData(String userId);

    /**
     * Only direct USER rows match; ALL and GROUP rows are never touched here.
     */
    @SqlUpdate("DELETE FROM database_template_consumer WHERE type = 'USER' AND consumer_id = :userId")
    void deleteUserConsumers(String userId);
}
