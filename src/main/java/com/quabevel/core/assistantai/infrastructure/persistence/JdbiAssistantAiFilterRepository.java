/*
 * Persists per-user assistant AI filters through Jdbi SQL object declarations, and Jdbi generates
 * the implementation of the repository interface. Every query and update is restricted by user_id,
 * so a caller only reaches rows owned by the given user.
 */
package com.quabevel.core.assistantai.infrastructure.persistence;

import com.quabevel.core.assistantai.core.filter.AssistantAiFilter;
import com.quabevel.core.assistantai.core.filter.AssistantAiFilterRepository;
import com.quabevel.pro.jdbi.core.json.JsonBlobArgumentFactory;
import com.quabevel.pro.jdbi.core.json.JsonBlobColumnMapperFactory;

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
 * The JSON blob argument and column mapper factories let JSON-typed properties be written to and
 * read from columns. The bean mapper builds filters from rows, and the constructor mapper builds
 * the id type.
 */
@RegisterArgumentFactory(JsonBlobArgumentFactory.class)
@RegisterColumnMapperFactory(JsonBlobColumnMapperFactory.class)
@RegisterBeanMapper(AssistantAiFilter.class)
@RegisterConstructorMapper(AssistantAiFilter.AssistantAiFilterId.class)
public interface JdbiAssistantAiFilterRepository extends AssistantAiFilterRepository {

    /**
     * :id.id reads the id property of the filter's id object, because the bean exposes the id as a
     * nested value.
     */
    @Override
    @SqlUpdate("INSERT INTO assistant_ai_filter (id, name, filters, applied, user_id)\n"
            + "VALUES (:id.id, :name, :filters, :applied, :userId)\n")
    void add(@Nonnull @BindBean AssistantAiFilter filter);

    @Override
    @Nonnull
    @SqlQuery("SELECT * FROM assistant_ai_filter WHERE user_id = :userId")
    List<AssistantAiFilter> list(@Nonnull String userId);

    @Override
    @Nullable
    @SqlQuery("SELECT * FROM assistant_ai_filter WHERE id = :id AND user_id = :userId")
    AssistantAiFilter find(@Nonnull @BindBean AssistantAiFilter.AssistantAiFilterId filterId, @Nonnull String userId);

    /**
     * Returns null when the user has no applied filter.
     */
    @Override
    @Nullable
    @SqlQuery("SELECT * FROM assistant_ai_filter WHERE user_id = :userId AND applied IS TRUE")
    AssistantAiFilter findApplied(@Nonnull String userId);

    /**
     * If no row matches both the id and the user, nothing changes and no error is raised.
     */
    @Override
    @SqlUpdate("UPDATE assistant_ai_filter SET name = :name, filters = :filters, applied = :applied\n"
            + "WHERE id = :id.id AND user_id = :userId\n")
    void save(@Nonnull @BindBean AssistantAiFilter filter);

    @Override
    @SqlUpdate("DELETE FROM assistant_ai_filter WHERE id = :id AND user_id = :userId")
    void delete(@Nonnull @BindBean AssistantAiFilter.AssistantAiFilterId filterId, @Nonnull String userId);
}
