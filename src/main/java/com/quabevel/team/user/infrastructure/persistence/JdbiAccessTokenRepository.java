/*
 * A Jdbi SQL object over the access_token table. The annotated abstract methods hold the SQL. The
 * default methods implement AccessTokenRepository by calling them and turning any JdbiException
 * into a PersistenceException with a message from ErrorMessage. getTokenById and getTokenByUserId
 * are SQL methods themselves, so their Jdbi exceptions are not wrapped.
 */
package com.quabevel.team.user.infrastructure.persistence;

import com.quabevel.pro.user.api.exceptions.PersistenceException;
import com.quabevel.team.user.core.domain.model.identity.AccessToken;
import com.quabevel.team.user.core.domain.model.identity.AccessTokenRepository;

import java.util.Collection;
import java.util.Optional;

import org.jdbi.v3.core.JdbiException;
import org.jdbi.v3.sqlobject.config.RegisterBeanMapper;
import org.jdbi.v3.sqlobject.customizer.Bind;
import org.jdbi.v3.sqlobject.customizer.BindBean;
import org.jdbi.v3.sqlobject.statement.SqlQuery;
import org.jdbi.v3.sqlobject.statement.SqlUpdate;

/**
 * Result columns are mapped onto AccessToken bean properties.
 */
@RegisterBeanMapper(AccessToken.class)
public interface JdbiAccessTokenRepository extends AccessTokenRepository {

    /**
     * The named parameters are read from the AccessToken's bean properties id, userId,
     * expirationDate and revoked.
     */
    @SqlUpdate("INSERT " +
            "INTO access_token " +
            "(id, user_id, expiration_date, revoked ) " +
            "VALUES " +
            "(:id, :userId, :expirationDate, :revoked)")
    void save(@BindBean AccessToken accessToken);

    @Override
    default void saveToken(final AccessToken accessToken) {
        try {
            save(accessToken);
        } catch (final JdbiException e) {
            throw new PersistenceException(ErrorMessage.ERROR_TOKEN_NOT_SAVED.message, e);
        }
    }

    @Override
    @SqlQuery("SELECT * " +
            "FROM access_token " +
            "WHERE id = :id")
    Optional<AccessToken> getTokenById(@Bind("id") String id);

    /**
     * Takes the user's tokens that are neither revoked nor expired by the database clock, and
     * returns the id of the one that expires last. LIMIT 1 picks one of several tokens with the
     * same latest expiration. The result is empty when no valid token exists.
     */
    @Override
    @SqlQuery(
            "WITH validUserTokens AS (\n" +
                    " SELECT * FROM access_token WHERE user_id = :userId\n" +
                    " AND revoked = false\n" +
                    " AND expiration_date > NOW()\n" +
                    ")\n" +
                    "SELECT id FROM validUserTokens WHERE expiration_date = (SELECT MAX(expiration_date) FROM validUserTokens) LIMIT 1"
    )
    Optional<String> getTokenByUserId(@Bind("userId") String userId);

    @SqlUpdate(
            "DELETE " +
                    "FROM access_token " +
                    "WHERE id = :id"
    )
    void remove(@Bind("id") String id);

    @Override
    default void removeToken(final String  tokenId) {
        try {
            remove(tokenId);
        } catch (final JdbiException e) {
            // The token id fills the %s placeholder of the message.
            throw new PersistenceException(String.format(ErrorMessage.ERROR_TOKEN_NOT_REMOVED.message, tokenId), e);
        }
    }

    @SqlQuery("SELECT * " +
            "FROM access_token")
    Collection<AccessToken> getTokens();

    @Override
    default Collection<AccessToken> listTokens() {
        try {
            return getTokens();
        } catch (final JdbiException e) {
            throw new PersistenceException(ErrorMessage.ERROR_CANNOT_RETRIEVE_TOKENS.message, e);
        }
    }

    /**
     * Valid means not revoked and expiring after the database's NOW().
     */
    @SqlQuery("SELECT id " +
            "FROM access_token " +
            "WHERE revoked = false " +
            "AND expiration_date > NOW()")
    Collection<String> getValidTokenIds();

    @Override
    default Collection<String> listValidTokenIds() {
        try {
            return getValidTokenIds();
        } catch (final JdbiException e) {
            throw new PersistenceException(ErrorMessage.ERROR_CANNOT_RETRIEVE_TOKENS.message, e);
        }
    }

    /**
     * Deletes every token of the user except the given id. If exceptTokenId belongs to another
     * user, all of this user's tokens go. With a null exceptTokenId, the SQL comparison is never
     * true, so nothing is deleted.
     */
    @SqlUpdate(
            "DELETE " +
                    "FROM access_token " +
                    "WHERE user_id = :userId " +
                    "AND id <> :exceptTokenId"
    )
    void removeTokensExcept(@Bind("userId") String userId, @Bind("exceptTokenId") String exceptTokenId);

    @Override
    default void removeTokensByUserIdExceptTokens(final String userId, final String exceptTokenId) {
        try {
            removeTokensExcept(userId, exceptTokenId);
        } catch (final JdbiException e) {
            throw new PersistenceException(String.format(ErrorMessage.ERROR_TOKENS_NOT_REMOVED.message, userId), e);
        }
    }

    @SqlUpdate(
            "DELETE " +
                    "FROM access_token " +
                    "WHERE user_id = :userId"
    )
    void removeTokens(@Bind("userId") String userId);

    @Override
    default void removeTokensByUserId(final String userId) {
        try {
            removeTokens(userId);
        } catch (final JdbiException e) {
            throw new PersistenceException(String.format(ErrorMessage.ERROR_TOKENS_NOT_REMOVED.message, userId), e);
        }
    }

    /**
     * Two messages contain a %s placeholder, which callers fill with String.format. The other two
     * are used as they are.
     */
    enum ErrorMessage {
        ERROR_TOKEN_NOT_SAVED("Access token is not saved."),
        ERROR_TOKEN_NOT_REMOVED("Access token not removed (ID = \"%s\")."),
        ERROR_TOKENS_NOT_REMOVED("Access tokens not removed for user (ID = \"%s\")."),
        ERROR_CANNOT_RETRIEVE_TOKENS("Access tokens cannot be retrieved.");

        private final String message;

        ErrorMessage(final String message) {
            this.message = message;
        }

        /**
         * toString returns the same text that the default methods read directly from the message
         * field.
         */
        @Override
        public String toString() {
            return message;
        }
    }
}
