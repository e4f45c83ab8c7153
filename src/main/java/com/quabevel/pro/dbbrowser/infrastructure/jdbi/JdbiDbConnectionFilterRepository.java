/*
 * Implements the connection filter repository as a Jdbi SQL object over the db_connection_filter
 * table, scoping every read, update and delete to one user's rows through user_id. Writes bind the
 * filter's bean properties, reaching the id value through :id.id. Reads map rows back into
 * ConnectionFilter beans. The JSON blob factories registered on the interface convert the filters
 * column in both directions. Ids are made in the application by nextId before add, not by the
 * database.
 */
package com.quabevel.pro.dbbrowser.infrastructure.jdbi;

import com.quabevel.pro.dbbrowser.core.domain.model.ConnectionFilter;
import com.quabevel.pro.dbbrowser.core.domain.model.ConnectionFilter.ConnectionFilterId;
import com.quabevel.pro.dbbrowser.core.service.DbConnectionFilterRepository;
import com.quabevel.pro.jdbi.core.json.JsonBlobArgumentFactory;
import com.quabevel.pro.jdbi.core.json.JsonBlobColumnMapperFactory;

import java.util.List;
import java.util.UUID;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.jdbi.v3.sqlobject.config.RegisterArgumentFactory;
import org.jdbi.v3.sqlobject.config.RegisterBeanMapper;
import org.jdbi.v3.sqlobject.config.RegisterColumnMapperFactory;
import org.jdbi.v3.sqlobject.config.RegisterConstructorMapper;
import org.jdbi.v3.sqlobject.customizer.BindBean;
import org.jdbi.v3.sqlobject.statement.SqlQuery;
import org.jdbi.v3.sqlobject.statement.SqlUpdate;

/** The filter entries are stored as a JSON blob. */
@RegisterArgumentFactory(JsonBlobArgumentFactory.class)
@RegisterColumnMapperFactory(JsonBlobColumnMapperFactory.class)
@RegisterBeanMapper(ConnectionFilter.class)
@RegisterConstructorMapper(ConnectionFilterId.class)
public interface JdbiDbConnectionFilterRepository extends DbConnectionFilterRepository {

    /**
     * Ids are random UUID strings made in the application, and nothing checks them against the
     * rows already stored.
     */
    @Override
    @Nonnull
    default ConnectionFilterId nextId() {
        return ConnectionFilterId.create(UUID.randomUUID().toString());
    }

    /**
     * The filter must already carry its id and userId; :id.id reads the id property of the nested
     * ConnectionFilterId bean.
     */
    @Override
    @SqlUpdate("INSERT INTO db_connection_filter (id, name, filters, applied, user_id)\n"
            + "VALUES (:id.id, :name, :filters, :applied, :userId)\n")
    void add(@Nonnull @BindBean ConnectionFilter filter);

    /**
     * The WHERE matches both id and user_id, so saving another user's filter updates no rows and
     * nothing reports it.
     */
    @Override
    @SqlUpdate("UPDATE db_connection_filter SET name = :name, filters = :filters, applied = :applied\n"
            + "WHERE id = :id.id AND user_id = :userId\n")
    void save(@Nonnull @BindBean ConnectionFilter filter);

    /**
     * BindBean on the id exposes its id property as :id; null when that user has no row with this
     * id.
     */
    @Override
    @Nullable
    @SqlQuery("SELECT * FROM db_connection_filter WHERE id = :id AND user_id = :userId")
    ConnectionFilter find(@Nonnull @BindBean ConnectionFilterId id, @Nonnull String userId);

    /**
     * Null when the user has no filter whose applied column is true.
     */
    @Override
    @Nullable
    @SqlQuery("SELECT * FROM db_connection_filter WHERE user_id = :userId AND applied IS TRUE")
    ConnectionFilter findApplied(@Nonnull String userId);

    /**
     * Sorted by name, and an empty list when the user has no filters.
     */
    @Override
    @Nonnull
    @SqlQuery("SELECT * FROM db_connection_filter WHERE user_id = :userId ORDER BY name")
    List<ConnectionFilter> list(@Nonnull String userId);

    /**
     * Scoped by user_id like save, so another user's id deletes nothing.
     */
    @Override
    @SqlUpdate("DELETE FROM db_connection_filter WHERE id = :id AND user_id = :userId")
    void delete(@Nonnull @BindBean ConnectionFilterId id, @Nonnull String userId);
}
