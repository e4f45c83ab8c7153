/*
 * Supplies JDBC connections to the application database. The default releaseConnection just closes
 * the connection, so every getConnection should be paired with it.
 */
package com.quabevel.core.database.api;

import java.sql.Connection;
import java.sql.SQLException;

/** Hands out connections to the application database. */
public interface ConnectionProvider {

  Connection getConnection() throws SQLException;

  /** Gives back a connection taken from {@link #getConnection()}. */
  default void releaseConnection(Connection connection) throws SQLException {
    connection.close();
  }
}
