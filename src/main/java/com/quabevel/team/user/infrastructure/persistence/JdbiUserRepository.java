/*
 * Maps the user repository onto the team_user_identity table with JDBI, filling User objects field
 * by field from each row. Removal is soft: it sets the deleted flag, and most reads skip flagged
 * rows unless a deletedAccepted flag is passed. Several write operations pair an abstract
 * @SqlUpdate method with a default method. The default method turns a JdbiException, and for
 * update, last-login and remove also a false row result, into a PersistenceException built from
 * the ErrorMessage templates.
 */
package com.quabevel.team.user.infrastructure.persistence;

import com.quabevel.pro.user.api.exceptions.PersistenceException;
import com.quabevel.team.user.core.domain.model.identity.User;
import com.quabevel.team.user.core.domain.model.identity.UserRepository;

import java.time.Instant;
import java.util.Collection;
import java.util.Optional;
import java.util.Set;

import org.jdbi.v3.core.JdbiException;
import org.jdbi.v3.sqlobject.config.RegisterFieldMapper;
import org.jdbi.v3.sqlobject.customizer.Bind;
import org.jdbi.v3.sqlobject.customizer.BindBean;
import org.jdbi.v3.sqlobject.customizer.BindList;
import org.jdbi.v3.sqlobject.statement.SqlQuery;
import org.jdbi.v3.sqlobject.statement.SqlUpdate;

@RegisterFieldMapper(User.class)
public interface JdbiUserRepository extends UserRepository {

  /**
   * The match ignores case because both sides go through upper(), so a stored "Bob" is found by
   * "BOB".
   */
  @Override
  @SqlQuery("SELECT * FROM team_user_identity WHERE upper(username) = upper(:username) AND deleted IS FALSE")
  Optional<User> getByUserName(@Bind("username") String userName);

  @Override
  @SqlQuery("SELECT * FROM team_user_identity WHERE unique_id = :userId AND deleted IS FALSE")
  Optional<User> getByUserId(@Bind("userId") String userId);

  /**
   * With deletedAccepted true the OR is always true and flagged rows come back too; with false it
   * behaves like the one-argument overload.
   */
  @Override
  @SqlQuery("SELECT * FROM team_user_identity WHERE unique_id = :userId AND (:isDeletedAccepted OR deleted IS FALSE)")
  Optional<User> getByUserId(@Bind("userId") String userId, @Bind("isDeletedAccepted") boolean deletedAccepted);

  @Override
  @SqlQuery("SELECT * FROM team_user_identity WHERE upper(email) = upper(:email) AND deleted IS FALSE")
  Optional<User> getByEmail(@Bind("email") String email);

  /**
   * Returns one non-deleted ADMIN row; with several admins and no ORDER BY, which one comes back
   * is up to the database.
   */
  @Override
  @SqlQuery("SELECT * FROM team_user_identity WHERE user_role = 'ADMIN' AND deleted IS FALSE LIMIT 1")
  User getSuperUser();

  /**
   * The ?. steps bind NULL to both password and salt when encryptedPassword is null; deleted and
   * last_login_at are not listed, so they get whatever the table supplies.
   */
  @SqlUpdate("INSERT INTO team_user_identity (unique_id, first_name, last_name, username, "
      + "email, company, role, password, salt, "
      + "created_at, updated_at, user_role, enabled, external, user_status) "
      + "VALUES (:uniqueId, :firstName, :lastName, :username,  "
      + ":email, :company, :role,  :encryptedPassword?.password, :encryptedPassword?.salt,  "
      + ":createdAt, :updatedAt, :userRole, :enabled, :external, :userStatus)")
  void save(@BindBean User user);

  @Override
  default void createUserIdentity(User userIdentity) {
    // Only the driver failure is translated here; the insert's row count is not checked.
    try {
      save(userIdentity);
    } catch (JdbiException e) {
      throw new PersistenceException(ErrorMessage.USER_IDENTITY_IS_NOT_SAVED.message, e);
    }
  }

  /**
   * Overwrites every listed column, created_at included, and does not skip deleted rows; a null
   * encryptedPassword clears the stored password and salt.
   */
  @SqlUpdate("UPDATE team_user_identity "
      + " SET first_name = :firstName, last_name = :lastName, username = :username, "
      + "email = :email, company = :company, role = :role, created_at=:createdAt,"
      + "updated_at= :updatedAt, user_role = :userRole, enabled = :enabled,"
      + "external = :external, password = :encryptedPassword?.password, salt = :encryptedPassword?.salt,"
      + "user_status = :userStatus WHERE unique_id = :uniqueId")
  boolean update(@BindBean User user);

  @Override
  default void updateUserIdentity(User userIdentity) {
    try {
      // false means no row has this unique_id. The PersistenceException thrown here is not a
      // JdbiException, so it passes the catch below unchanged.
      if (!update(userIdentity)) {
        throw new PersistenceException(
            String.format(ErrorMessage.USER_IDENTITY_IS_NOT_UPDATED.message, userIdentity.getUniqueId()));
      }
    } catch (JdbiException e) {
      throw new PersistenceException(
          String.format(ErrorMessage.USER_IDENTITY_IS_NOT_UPDATED.message, userIdentity.getUniqueId()), e);
    }
  }

  /**
   * Deleted users are excluded, so for them this returns false and updateLastLoginAt raises
   * LAST_LOGIN_IS_NOT_UPDATED.
   */
  @SqlUpdate("UPDATE team_user_identity SET last_login_at = :lastLoginAt WHERE unique_id = :userId AND deleted IS FALSE")
  boolean setLastLogin(@Bind("userId") String userId, @Bind("lastLoginAt") Instant lastLoginAt);

  @Override
  default void updateLastLoginAt(String userId, Instant instant) {
    try {
      if (!setLastLogin(userId, instant)) {
        throw new PersistenceException(
            String.format(ErrorMessage.LAST_LOGIN_IS_NOT_UPDATED.message, userId));
      }
    } catch (JdbiException e) {
      throw new PersistenceException(
          String.format(ErrorMessage.LAST_LOGIN_IS_NOT_UPDATED.message, userId), e);
    }
  }

  /**
   * The WHERE clause ignores the current flag, so removing an already deleted user still matches
   * and returns true.
   */
  @SqlUpdate("UPDATE team_user_identity SET deleted = TRUE WHERE unique_id = :unique_id ")
  boolean remove(@Bind("unique_id") String uniqueId);

  @Override
  default void removeUserIdentity(final String userId) {
    try {
      if (!remove(userId)) {
        throw new PersistenceException(
            String.format(ErrorMessage.USER_IDENTITY_IS_NOT_REMOVED.message, userId));
      }
    } catch (JdbiException e) {
      throw new PersistenceException(
          String.format(ErrorMessage.USER_IDENTITY_IS_NOT_REMOVED.message, userId), e);
    }
  }

  /**
   * Backs listUserIdentities, which adds the exception translation.
   */
  @SqlQuery("SELECT * FROM team_user_identity WHERE deleted IS FALSE")
  Collection<User> getUserIdentities();

  /**
   * With NULL_STRING an empty set renders as IN (null), which matches no row, so the result is an
   * empty collection rather than invalid SQL.
   */
  @Override
  @SqlQuery("SELECT * FROM team_user_identity WHERE unique_id IN (<userIds>) AND deleted IS FALSE")
  Collection<User> getUsersByIds(@BindList(value = "userIds", onEmpty = BindList.EmptyHandling.NULL_STRING) Set<String> userIds);

  @Override
  @SqlQuery("SELECT * FROM team_user_identity WHERE unique_id IN (<userIds>) AND (:isDeletedAccepted OR deleted IS FALSE)")
  Collection<User> getUsersByIds(@BindList(value = "userIds", onEmpty = BindList.EmptyHandling.NULL_STRING) Set<String> userIds,
                                 @Bind("isDeletedAccepted") boolean deletedAccepted);

  @Override
  default Collection<User> listUserIdentities() {
    try {
      return getUserIdentities();
    } catch (JdbiException e) {
      throw new PersistenceException(ErrorMessage.ERROR_CANNOT_RETRIEVE_TOKENS.message, e);
    }
  }

  @Override
  @SqlQuery("SELECT unique_id FROM team_user_identity WHERE deleted IS FALSE")
  Set<String> allUserIds();

  @Override
  @SqlQuery("SELECT COUNT(*) FROM team_user_identity WHERE enabled IS TRUE AND deleted IS FALSE")
  long numberOfEnabledUsers();

  @Override
  @SqlQuery("SELECT COUNT(*) FROM team_user_identity WHERE enabled IS FALSE AND deleted IS FALSE")
  long numberOfDisabledUsers();

  /**
   * Only flagged rows count: returns true when a deleted user with this username exists in any
   * letter case, even if a live user shares the name.
   */
  @Override
  @SqlQuery("SELECT EXISTS(SELECT * FROM team_user_identity\n "
      + "              WHERE upper(username) = upper(:username) AND deleted IS TRUE)\n")
  boolean isMarkedAsDeletedByUsername(String username);

  /**
   * The default methods read the message field directly and fill each %s with the user id through
   * String.format; toString yields the raw template.
   */
  enum ErrorMessage {
    USER_IDENTITY_IS_NOT_SAVED("User identity is not saved"),
    USER_IDENTITY_IS_NOT_UPDATED("User identity is not updated (ID = \"%s\")."),
    USER_IDENTITY_IS_NOT_REMOVED("User identity is not removed (ID = \"%s\")."),
    LAST_LOGIN_IS_NOT_UPDATED("User last login date is not updated (ID = \"%s\")."),
    ERROR_CANNOT_RETRIEVE_TOKENS("User identities cannot be retrieved.");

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
