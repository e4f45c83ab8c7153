/*
 * A Liquibase custom change that encrypts stored user passwords. It reads the id and password of
 * every non-external user with a password through the raw JDBC connection, encrypts each password
 * with its own salt, and returns one UPDATE per user. Liquibase runs the returned updates
 * afterwards, so the read happens at statement generation time.
 */
package com.quabevel.team.user.infrastructure.persistence;

import com.quabevel.team.user.core.application.encryption.EncryptionService;
import com.quabevel.team.user.core.domain.model.identity.EncryptedPassword;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import liquibase.change.custom.CustomSqlChange;
import liquibase.database.Database;
import liquibase.database.jvm.JdbcConnection;
import liquibase.exception.CustomChangeException;
import liquibase.exception.DatabaseException;
import liquibase.exception.ValidationErrors;
import liquibase.resource.ResourceAccessor;
import liquibase.statement.SqlStatement;
import liquibase.statement.core.UpdateStatement;

@SuppressWarnings("PMD.AvoidCatchingGenericException")
public class EncryptPasswordsTask implements CustomSqlChange {
    /**
     * Only rows with a non-null password for non-external users are read, so external accounts
     * keep their stored values.
     */
    private static final String FETCH_SQL = "SELECT unique_id, password FROM team_user_identity WHERE external = false AND password IS NOT NULL";

    /**
     * A single service instance is created per task and is reused for every row.
     */
    private final EncryptionService encryptionService = new EncryptionService();

    @Override
    public SqlStatement[] generateStatements(Database database) throws CustomChangeException {
        // Every failure, including a connection that is not a JdbcConnection, is rethrown as a
        // CustomChangeException.
        try {
            final JdbcConnection connection = (JdbcConnection) database.getConnection();
            final Map<String, String> userWithPwds = collectUserWithPwds(connection);
            return updateStatements(userWithPwds);
        } catch (final Exception e) {
            throw new CustomChangeException(e);
        }
    }

    private static Map<String, String> collectUserWithPwds(final JdbcConnection connection) throws SQLException, DatabaseException {
        try (final Statement statement = connection.createStatement()) {
            try (final ResultSet rs = statement.executeQuery(FETCH_SQL)) {
                // Keyed by unique_id. A repeated id would keep only the last row read.
                final HashMap<String, String> result = new HashMap<>();
                while (rs.next()) {
                    result.put(rs.getString("unique_id"), rs.getString("password"));
                }
                return result;
            }
        }
    }

    private SqlStatement[] updateStatements(Map<String, String> userWithPwds) {
        final List<UpdateStatement> statements = new ArrayList<>();
        for (final Map.Entry<String, String> entry : userWithPwds.entrySet()) {
            final String id = entry.getKey();
            final String pwd = entry.getValue();
            // Each password is encrypted separately, giving the password and salt pair written to
            // the two columns below.
            final EncryptedPassword encryptedPassword = encryptionService.encryptedPassword(pwd);
            // single quotes are doubled so the id stays inside the SQL literal
            statements.add(new UpdateStatement("", "", "team_user_identity").addNewColumnValue("password", encryptedPassword.getPassword())
                    .addNewColumnValue("salt", encryptedPassword.getSalt())
                    .setWhereClause(String.format("unique_id = '%s'", String.valueOf(id).replace("'", "''"))));
        }
        // An empty map gives an empty array, so Liquibase runs no updates.
        return statements.toArray(SqlStatement[]::new);
    }

    @Override
    public String getConfirmationMessage() {
        // No confirmation message is given for this change.
        return null;
    }

    @Override
    public void setUp() {
    }

    @Override
    public void setFileOpener(ResourceAccessor resourceAccessor) {
    }

    @Override
    public ValidationErrors validate(final Database database) {
        return null;
    }
}
