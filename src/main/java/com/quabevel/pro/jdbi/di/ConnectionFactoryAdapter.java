/*
 * Adapts ConnectionProvider to Jdbi's ConnectionFactory, so every handle Jdbi opens borrows a
 * connection from the provider and hands it back on close.
 */
package com.quabevel.pro.jdbi.di;

import com.quabevel.core.database.api.ConnectionProvider;

import java.sql.Connection;
import java.sql.SQLException;

import org.jdbi.v3.core.ConnectionFactory;

/** Lets Jdbi take and give back its connections through a {@link ConnectionProvider}. */
public class ConnectionFactoryAdapter implements ConnectionFactory {

  private final ConnectionProvider connectionProvider;

  public ConnectionFactoryAdapter(ConnectionProvider connectionProvider) {
    this.connectionProvider = connectionProvider;
  }

  @Override
  public Connection openConnection() throws SQLException {
    return connectionProvider.getConnection();
  }

  /**
   * Jdbi's close goes to releaseConnection, which leaves it to the provider whether the connection
   * is really closed or reused.
   */
  @Override
  public void closeConnection(Connection connection) throws SQLException {
    connectionProvider.releaseConnection(connection);
  }
}
