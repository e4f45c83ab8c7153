/*
 * Declares the SQL for object-store connections and templates, which share one table and are told
 * apart by the type column. User-scoped queries also filter on created_by, while template queries
 * see every row of type TEMPLATE. JDBI's SQL-object support supplies the implementation from the
 * annotations.
 */
package com.quabevel.pro.objectstore.connectioninfo.infrastructure.jdbi;

import com.quabevel.pro.jdbi.core.encryption.EncryptedBytesArgumentFactory;
import com.quabevel.pro.jdbi.core.encryption.EncryptedBytesColumnMapperFactory;
import com.quabevel.pro.jdbi.core.json.JsonBlobArgumentFactory;
import com.quabevel.pro.jdbi.core.json.JsonBlobColumnMapperFactory;
import com.quabevel.pro.objectstore.connectioninfo.core.jdbi.ObjectStoreConnectionInfoRepository;
import com.quabevel.pro.objectstore.connectioninfo.core.model.ObjectStoreConnectionInfo;

import java.util.List;
import java.util.Optional;

import javax.annotation.Nullable;

import org.jdbi.v3.sqlobject.config.RegisterArgumentFactory;
import org.jdbi.v3.sqlobject.config.RegisterBeanMapper;
import org.jdbi.v3.sqlobject.config.RegisterColumnMapperFactory;
import org.jdbi.v3.sqlobject.customizer.BindBean;
import org.jdbi.v3.sqlobject.statement.SqlQuery;
import org.jdbi.v3.sqlobject.statement.SqlUpdate;

/**
 * The argument and column factories let JSON-blob and encrypted-bytes fields be bound and read.
 * The bean mapper fills ObjectStoreConnectionInfo by matching columns to bean properties.
 */
@RegisterArgumentFactory(JsonBlobArgumentFactory.class)
@RegisterColumnMapperFactory(JsonBlobColumnMapperFactory.class)
@RegisterArgumentFactory(EncryptedBytesArgumentFactory.class)
@RegisterColumnMapperFactory(EncryptedBytesColumnMapperFactory.class)
@RegisterBeanMapper(ObjectStoreConnectionInfo.class)
public interface JdbiObjectStoreConnectionInfoRepository extends ObjectStoreConnectionInfoRepository {

    /**
     * Results are sorted by name; a user with no connections gets an empty list.
     */
    @Override
    @SqlQuery("SELECT * FROM object_store_connection WHERE type = 'CONNECTION' AND created_by = :userId ORDER BY name")
    List<ObjectStoreConnectionInfo> findAllByUserId(String userId);

    @Override
    @SqlQuery("SELECT * FROM object_store_connection WHERE type = 'CONNECTION' AND created_by = :userId ORDER BY name")
    List<ObjectStoreConnectionInfo> connections(String userId);

    @Override
    @SqlQuery("SELECT * FROM object_store_connection WHERE type = 'CONNECTION' AND id = :id AND created_by = :userId")
    Optional<ObjectStoreConnectionInfo> findConnection(String id, String userId);

    @Override
    @SqlQuery("SELECT * FROM object_store_connection WHERE type = 'CONNECTION' AND name = :name AND created_by = :userId")
    Optional<ObjectStoreConnectionInfo> findConnectionByName(String name, String userId);

    @Override
    @SqlQuery("SELECT * FROM object_store_connection WHERE type = 'TEMPLATE' ORDER BY name")
    List<ObjectStoreConnectionInfo> templates();

    /**
     * Templates are looked up by id alone, with no owner filter; a connection with the same id is
     * not returned.
     */
    @Override
    @SqlQuery("SELECT * FROM object_store_connection WHERE type = 'TEMPLATE' AND id = :id")
    Optional<ObjectStoreConnectionInfo> findTemplate(String id);

    /**
     * BindBean takes each named parameter from the bean's matching getter, so every listed field
     * must have one.
     */
    @Override
    @SqlUpdate("INSERT INTO object_store_connection (id, name, platform, type, connection_properties, connection_valid,"
            + " created_by, created_at, updated_by, updated_at, version, consumers) VALUES (:id, :name, :platform, :type,"
            + " :connectionProperties, :connectionValid, :createdBy, :createdAt, :updatedBy, :updatedAt, :version, :consumers)")
    void addConnection(@BindBean ObjectStoreConnectionInfo connectionInfo);

    /**
     * Rows are matched by id alone. Type, created_by and created_at are never rewritten, so they
     * keep their inserted values. The version is written exactly as given.
     */
    @Override
    @SqlUpdate("UPDATE object_store_connection SET name = :name, platform = :platform, connection_properties = :connectionProperties,"
            + " connection_valid = :connectionValid, updated_by = :updatedBy, updated_at = :updatedAt, version = :version,"
            + " consumers = :consumers WHERE id = :id")
    void updateConnection(@BindBean ObjectStoreConnectionInfo connectionInfo);

    @Override
    @SqlUpdate("UPDATE object_store_connection SET connection_valid = :connectionValid WHERE id = :id")
    void markConnectionValidity(String id, boolean connectionValid);

    /**
     * Returns true when at least one row was deleted.
     */
    @Override
    @SqlUpdate("DELETE FROM object_store_connection WHERE id = :id")
    boolean removeConnection(String id);

    /**
     * There is no type filter, so this also deletes templates created by the user.
     */
    @Override
    @SqlUpdate("DELETE FROM object_store_connection WHERE created_by = :userId")
    void removeAllByUserId(String userId);

    /**
     * The CAST gives the database a type for the parameter when it is null. A null id counts every
     * same-name connection of the user. A given id excludes that connection itself, so renaming a
     * connection to its own name does not clash.
     */
    @Override
    @SqlQuery("SELECT COUNT(*) > 0 FROM object_store_connection WHERE type = 'CONNECTION' AND name = :name"
            + " AND created_by = :createdBy AND (CAST(:id AS VARCHAR(255)) IS NULL OR id <> :id)")
    boolean connectionExistsWithName(@Nullable String id, String name, String createdBy);
}
