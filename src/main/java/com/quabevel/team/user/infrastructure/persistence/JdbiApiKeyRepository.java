/*
 * A Jdbi SQL object over the api_key table. The annotated abstract methods hold the SQL. The save,
 * remove and update default methods implement ApiKeyRepository by calling them and rethrowing
 * JdbiException as PersistenceException with an ErrorMessage text. The two lookup methods are SQL
 * methods themselves, so their Jdbi exceptions are not wrapped.
 */
package com.quabevel.team.user.infrastructure.persistence;

import com.quabevel.pro.user.api.exceptions.PersistenceException;
import com.quabevel.team.user.core.domain.model.identity.ApiKey;
import com.quabevel.team.user.core.domain.model.identity.ApiKeyRepository;

import java.time.Instant;
import java.util.List;
import java.util.Optional;

import org.jdbi.v3.core.JdbiException;
import org.jdbi.v3.sqlobject.config.RegisterBeanMapper;
import org.jdbi.v3.sqlobject.customizer.Bind;
import org.jdbi.v3.sqlobject.customizer.BindBean;
import org.jdbi.v3.sqlobject.statement.SqlQuery;
import org.jdbi.v3.sqlobject.statement.SqlUpdate;

@RegisterBeanMapper(ApiKey.class)
public interface JdbiApiKeyRepository extends ApiKeyRepository {

    /**
     * All seven values come from the ApiKey's bean properties. last_used_at is not set here and is
     * written only by updateLastUsedAt.
     */
    @SqlUpdate("INSERT " +
            "INTO api_key " +
            "(id, owner_id, subject_id, name, description, expiration_date, created_at) " +
            "VALUES " +
            "(:id, :ownerId, :subjectId, :name, :description, :expirationDate, :createdAt)")
    void save(@BindBean ApiKey apiKey);

    @Override
    default void saveApiKey(final ApiKey token) {
        try {
            save(token);
        } catch (final JdbiException e) {
            throw new PersistenceException(ErrorMessage.ERROR_TOKEN_NOT_SAVED.message, e);
        }
    }

    @SqlUpdate(
            "DELETE " +
                    "FROM api_key " +
                    "WHERE id = :id"
    )
    void remove(@Bind("id") String id);

    @Override
    default void removeApiKey(String tokenId) {
        try {
            remove(tokenId);
        } catch (final JdbiException e) {
            // Unlike the access token messages, this one does not include the id.
            throw new PersistenceException(ErrorMessage.ERROR_TOKEN_NOT_REMOVED.message, e);
        }
    }

    @Override
    @SqlQuery("SELECT * " +
            "FROM api_key " +
            "WHERE id = :id")
    Optional<ApiKey> getApiKeyById(@Bind("id") String id);

    /**
     * The userId argument is bound as ownerId, so this lists the keys a user owns, not keys whose
     * subject is that user.
     */
    @Override
    @SqlQuery("SELECT * " +
            "FROM api_key " +
            "WHERE owner_id = :ownerId")
    List<ApiKey> getApiKeysByUserId(@Bind("ownerId") String userId);

    /**
     * Only the name and description change. Expiration and owner stay as they are.
     */
    @SqlUpdate(
            "UPDATE api_key " +
                    "SET name = :name, description = :description " +
                    "WHERE id = :id"
    )
    void update(@Bind("id") String tokenId, @Bind("name") String name, @Bind("description") String description);

    @Override
    default void updateApiKey(final String tokenId, final String name, final String description) {
        try {
            update(tokenId, name, description);
        } catch (final JdbiException e) {
            throw new PersistenceException(ErrorMessage.ERROR_CANNOT_UPDATE_TOKEN.message, e);
        }
    }

    /**
     * This overload differs from the one above only by parameter types, and Java picks it for the
     * (String, Instant) call.
     */
    @SqlUpdate(
            "UPDATE api_key " +
                    "SET last_used_at = :lastUsedAt " +
                    "WHERE id = :id"
    )
    void update(@Bind("id") String tokenId, @Bind("lastUsedAt") Instant lastUsedAt);

    @Override
    default void updateLastUsedAt(final String tokenId) {
        try {
            // The timestamp comes from the application's clock at call time, not from the
            // database.
            update(tokenId, Instant.now());
        } catch (final JdbiException e) {
            throw new PersistenceException(ErrorMessage.ERROR_CANNOT_UPDATE_TOKEN.message, e);
        }
    }

    enum ErrorMessage {
        ERROR_TOKEN_NOT_SAVED("Api key is not saved."),
        ERROR_TOKEN_NOT_REMOVED("Api key not removed."),
        ERROR_CANNOT_UPDATE_TOKEN("Api key cannot be updated.");

        private final String message;

        ErrorMessage(final String message) {
            this.message = message;
        }

        @Override
        public String toString() {
            return message;
        }
    }
}
