/*
 * Liquibase custom change that replaces the boolean super_user column of team_user_identity with a
 * VARCHAR user_role column and keeps each user's value. A true super_user becomes ADMIN and false
 * becomes USER. execute switches off auto-commit, and executeMigration then reads every role into
 * memory, drops the old column, adds the new one and writes one UPDATE per user before committing.
 * Reading must come first because the DROP removes the source data. A failure rolls back and
 * surfaces as a CustomChangeException.
 */
package com.quabevel.team.user.infrastructure.persistence;

import com.quabevel.team.user.core.domain.model.identity.UserRole;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;

import liquibase.change.custom.CustomTaskChange;
import liquibase.database.Database;
import liquibase.database.jvm.JdbcConnection;
import liquibase.exception.CustomChangeException;
import liquibase.exception.DatabaseException;
import liquibase.exception.SetupException;
import liquibase.exception.ValidationErrors;
import liquibase.resource.ResourceAccessor;

public class MigrateUserRolesTask implements CustomTaskChange {
  private static final String FETCH_SQL =
      "SELECT unique_id, super_user FROM team_user_identity";
  private static final String DROP_COLUMN_SQL =
      "ALTER TABLE team_user_identity DROP COLUMN super_user";
  private static final String CREATE_COLUMN_SQL =
      "ALTER TABLE team_user_identity ADD COLUMN user_role VARCHAR(30)";
  private static final String UPDATE_ROLES =
      "UPDATE team_user_identity SET user_role = ? WHERE unique_id = ?";
  /**
   * These indexes follow the placeholder order in UPDATE_ROLES: role first, user id second.
   */
  private static final int USER_ROLE_IDX = 1;
  private static final int USER_ID_IDX = 2;

  @Override
  public void execute(final Database database) throws CustomChangeException {
    final JdbcConnection connection = (JdbcConnection) database.getConnection();
    try {
      final boolean prevAutoCommit = connection.getAutoCommit();
      // With auto-commit off, the role updates become durable only at the commit in
      // executeMigration, or are undone by its rollback.
      connection.setAutoCommit(false);
      executeMigration(connection);
      connection.setAutoCommit(prevAutoCommit);
    } catch (DatabaseException | SQLException e) {
      throw new CustomChangeException(e);
    }
  }

  @Override
  public String getConfirmationMessage() {
    return null;
  }

  @Override
  public void setUp() throws SetupException {
    // nothing to do
  }

  @Override
  public void setFileOpener(final ResourceAccessor resourceAccessor) {
    // nothing to do
  }

  @Override
  public ValidationErrors validate(final Database database) {
    return null;
  }

  private void executeMigration(final JdbcConnection connection) throws SQLException, DatabaseException {
    try {
      // The whole table is held in the map, keyed by unique_id, before the column it came from is
      // dropped.
      Map<String, UserRole> userRoles = getUserRoles(connection);
      connection.createStatement().executeUpdate(DROP_COLUMN_SQL);
      connection.createStatement().executeUpdate(CREATE_COLUMN_SQL);
      try (final PreparedStatement pStmt = connection.prepareStatement(UPDATE_ROLES)) {
        for (final String userId : userRoles.keySet()) {
          UserRole userRole = userRoles.get(userId);
          pStmt.setString(USER_ID_IDX, userId);
          pStmt.setString(USER_ROLE_IDX, userRole.name());
          pStmt.executeUpdate();
        }
      }
      connection.commit();
    } catch (DatabaseException | SQLException e) {
      // The exception is rethrown after rollback so execute can wrap it.
      connection.rollback();
      throw e;
    }
  }

  private Map<String, UserRole> getUserRoles(final JdbcConnection connection) throws DatabaseException, SQLException {
    Map<String, UserRole> userRoles = new HashMap<>();
    try (final Statement statement = connection.createStatement()) {
      final ResultSet result = statement.executeQuery(FETCH_SQL);
      while (result.next()) {
        // getBoolean returns false for SQL NULL, so a user whose super_user is NULL gets the USER
        // role.
        userRoles.put(result.getString("unique_id"),
            result.getBoolean("super_user") ? UserRole.ADMIN : UserRole.USER);
      }
    }
    return userRoles;
  }
}
