/*
 * Ties a connection to the current thread between begin and end, which TransactionInterceptor
 * calls. getConnection and releaseConnection, used by ordinary data access, return that connection
 * while it is set and leave it open.
 */
package com.quabevel.pro.tx;

import com.quabevel.core.database.api.ConnectionProvider;

import java.sql.Connection;
import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Inside a transaction of the current thread, hands out its connection and leaves it open when
 * given back; outside one, takes a fresh connection from the delegate.
 */
public class TransactionScopedConnectionProvider implements ConnectionProvider {

  private static final Logger log = LoggerFactory.getLogger(TransactionScopedConnectionProvider.class);

  private final ConnectionProvider delegate;
  /**
   * Non-null exactly while this thread is between begin and end.
   */
  private final ThreadLocal<Connection> current = new ThreadLocal<>();

  public TransactionScopedConnectionProvider(ConnectionProvider delegate) {
    this.delegate = delegate;
  }

  @Override
  public Connection getConnection() throws SQLException {
    var connection = current.get();
    return connection != null ? connection : delegate.getConnection();
  }

  @Override
  public void releaseConnection(Connection connection) throws SQLException {
    // Compared by identity: only the transaction's own connection stays open, and any other
    // connection goes back to the delegate.
    if (connection != current.get()) {
      delegate.releaseConnection(connection);
    }
  }

  boolean isInTransaction() {
    return current.get() != null;
  }

  Connection begin() throws SQLException {
    var connection = delegate.getConnection();
    try {
      // If auto-commit cannot be switched off, the connection is returned at once and never
      // registered, so the thread stays outside a transaction.
      connection.setAutoCommit(false);
    } catch (SQLException e) {
      delegate.releaseConnection(connection);
      throw e;
    }
    current.set(connection);
    return connection;
  }

  /** After commit or rollback. A failure here is only logged: the outcome is already decided. */
  void end(Connection connection) {
    // Cleared first, so the thread leaves the transaction even if restoring the connection fails.
    current.remove();
    try {
      try {
        // Auto-commit is restored before the connection goes back to the delegate, and the inner
        // finally releases it even if restoring fails.
        connection.setAutoCommit(true);
      } finally {
        delegate.releaseConnection(connection);
      }
    } catch (SQLException e) {
      log.warn("Could not give back the connection of a finished transaction", e);
    }
  }
}
