/*
 * JDBI SQL Object repository for a user's own connections in database_connection; JDBI generates
 * the implementation from the annotations. Parameters bind to the :names in the SQL by their Java
 * names, and rows map onto DatabaseConnectionInfo bean properties. The registered factories handle
 * the JSON and encrypted column types both when writing and when reading.
 */
package com.quabevel.pro.connectioninfo.infrastructure.jdbi;

import com.quabevel.pro.connectioninfo.core.model.ConnectionInfoRepository;
import com.quabevel.pro.connectioninfo.core.model.DatabaseConnectionInfo;
import com.quabevel.pro.jdbi.core.encryption.EncryptedBytesArgumentFactory;
import com.quabevel.pro.jdbi.core.encryption.EncryptedBytesColumnMapperFactory;
import com.quabevel.pro.jdbi.core.json.JsonBlobArgumentFactory;
import com.quabevel.pro.jdbi.core.json.JsonBlobColumnMapperFactory;

import java.util.List;
import java.util.Optional;

import javax.annotation.Nullable;

import org.jdbi.v3.sqlobject.config.RegisterArgumentFactory;
import org.jdbi.v3.sqlobject.config.RegisterBeanMapper;
import org.jdbi.v3.sqlobject.config.RegisterColumnMapperFactory;
import org.jdbi.v3.sqlobject.customizer.BindBean;
import org.jdbi.v3.sqlobject.statement.SqlQuery;
import org.jdbi.v3.sqlobject.statement.SqlUpdate;

@RegisterArgumentFactory(JsonBlobArgumentFactory.class)
@RegisterColumnMapperFactory(JsonBlobColumnMapperFactory.class)
@RegisterArgumentFactory(EncryptedBytesArgumentFactory.class)
@RegisterColumnMapperFactory(EncryptedBytesColumnMapperFactory.class)
@RegisterBeanMapper(DatabaseConnectionInfo.class)
public interface JdbiConnectionInfoRepository extends ConnectionInfoRepository {

    @Override
    @SqlQuery("SELECT * FROM database_connection WHERE created_by = :userId ORDER BY name")
    List<DatabaseConnectionInfo> connections(String userId);

    @Override
    @SqlQuery("SELECT * FROM database_connection WHERE id = :id")
    Optional<DatabaseConnectionInfo> getConnectionById(String id);

    /**
     * Names are scoped by created_by, so two users may each hold a connection with the same name.
     */
    @Override
    @SqlQuery("SELECT * FROM database_connection WHERE name = :name AND created_by = :userId")
    Optional<DatabaseConnectionInfo> getConnectionByName(String name, String userId);

    /**
     * This is not filtered by user, so it returns every connection that uses the driver.
     */
    @Override
    @SqlQuery("SELECT id FROM database_connection WHERE driver_id = :driverId")
    List<String> connectionIdsForDriverId(String driverId);

    /**
     * The CAST lets the database type a null :id. With a null id, as for a new connection, any
     * same-named connection of the creator counts. Otherwise the row being edited is excluded, so
     * keeping its own name is allowed.
     */
    @Override
    @SqlQuery("SELECT COUNT(*) > 0 FROM database_connection WHERE name = :name AND created_by = :createdBy"
            + " AND (CAST(:id AS VARCHAR(255)) IS NULL OR id <> :id)")
    boolean connectionExistsWithName(@Nullable String id, String name, String createdBy);

    /**
     * Every column is bound from the bean getter of the same name, so a new column needs both a
     * property and an entry here.
     */
    @Override
    @SqlUpdate("INSERT INTO database_connection (id, name, platform, driver_id, connection_properties,"
            + " advanced_connection_properties, script, connection_color, created_by, created_at, updated_by, updated_at)"
            + " VALUES (:id, :name, :platform, :driverId, :connectionProperties, :advancedConnectionProperties, :script,"
            + " :connectionColor, :createdBy, :createdAt, :updatedBy, :updatedAt)")
    void addConnection(@BindBean DatabaseConnectionInfo connectionInfo);

    /**
     * created_by and created_at are left out, so an update keeps the original creator and creation
     * time.
     */
    @Override
    @SqlUpdate("UPDATE database_connection SET name = :name, platform = :platform, driver_id = :driverId,"
            + " connection_properties = :connectionProperties, advanced_connection_properties = :advancedConnectionProperties,"
            + " script = :script, connection_color = :connectionColor, updated_by = :updatedBy, updated_at = :updatedAt"
            + " WHERE id = :id")
    void modifyConnection(@BindBean DatabaseConnectionInfo connectionInfo);

    @Override
    @SqlUpdate("DELETE FROM database_connection WHERE id = :id")
    void removeConnection(String id);

    /**
     * Removes every connection the user created, in one statement.
     */
    @Override
    @SqlUpdate("DELETE FROM database_connection WHERE created_by = :userId")
    void removeUserAssets(String userId);
}
