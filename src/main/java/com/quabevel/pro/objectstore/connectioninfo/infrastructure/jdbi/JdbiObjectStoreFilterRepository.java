/*
 * Exposes the filter repository contract as a JDBI SQL object, where each method is one SQL
 * statement over the object_store_filter table. Every read, update and delete is scoped by
 * user_id, so a row is only reached together with the user that owns it. Writes bind the filter as
 * a bean, and reads map rows back into filters through the registered mappers.
 */
package com.quabevel.pro.objectstore.connectioninfo.infrastructure.jdbi;

import com.quabevel.pro.jdbi.core.json.JsonBlobArgumentFactory;
import com.quabevel.pro.jdbi.core.json.JsonBlobColumnMapperFactory;
import com.quabevel.pro.objectstore.connectioninfo.core.filter.ObjectStoreFilter;
import com.quabevel.pro.objectstore.connectioninfo.core.jdbi.ObjectStoreFilterRepository;

import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.jdbi.v3.sqlobject.config.RegisterArgumentFactory;
import org.jdbi.v3.sqlobject.config.RegisterBeanMapper;
import org.jdbi.v3.sqlobject.config.RegisterColumnMapperFactory;
import org.jdbi.v3.sqlobject.config.RegisterConstructorMapper;
import org.jdbi.v3.sqlobject.customizer.BindBean;
import org.jdbi.v3.sqlobject.statement.SqlQuery;
import org.jdbi.v3.sqlobject.statement.SqlUpdate;

/**
 * The JSON blob argument and column mapper factories let bean properties travel to and from the
 * database as JSON blobs. The bean mapper builds ObjectStoreFilter from result columns, and the
 * constructor mapper builds the nested id type.
 */
@RegisterArgumentFactory(JsonBlobArgumentFactory.class)
@RegisterColumnMapperFactory(JsonBlobColumnMapperFactory.class)
@RegisterBeanMapper(ObjectStoreFilter.class)
@RegisterConstructorMapper(ObjectStoreFilter.ObjectStoreFilterId.class)
public interface JdbiObjectStoreFilterRepository extends ObjectStoreFilterRepository {

    @Override
    @SqlUpdate("INSERT INTO object_store_filter (id, name, filters, applied, user_id)\n"
            + "VALUES (:id.id, :name, :filters, :applied, :userId)\n")
    void add(@Nonnull @BindBean ObjectStoreFilter filter);

    @Override
    @Nonnull
    @SqlQuery("SELECT * FROM object_store_filter WHERE user_id = :userId")
    List<ObjectStoreFilter> list(@Nonnull String userId);

    @Override
    @Nullable
    @SqlQuery("SELECT * FROM object_store_filter WHERE id = :id AND user_id = :userId")
    ObjectStoreFilter find(@Nonnull @BindBean ObjectStoreFilter.ObjectStoreFilterId id, @Nonnull String userId);

    @Override
    @Nullable
    @SqlQuery("SELECT * FROM object_store_filter WHERE user_id = :userId AND applied IS TRUE")
    ObjectStoreFilter findApplied(@Nonnull String userId);

    /**
     * The WHERE clause matches on both id and user_id, so a filter whose userId differs from the
     * stored owner changes no row, and no error is raised; user_id itself is never rewritten.
     */
    @Override
    @SqlUpdate("UPDATE object_store_filter SET name = :name, filters = :filters, applied = :applied\n"
            + "WHERE id = :id.id AND user_id = :userId\n")
    void save(@Nonnull @BindBean ObjectStoreFilter filter);

    @Override
    @SqlUpdate("DELETE FROM object_store_filter WHERE id = :id AND user_id = :userId")
    void delete(@Nonnull @BindBean ObjectStoreFilter.ObjectStoreFilterId id, @Nonnull String userId);
}
