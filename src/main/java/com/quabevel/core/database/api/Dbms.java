/*
 * Names the supported application database systems and picks one from a JDBC URL by its scheme
 * prefix; any other URL throws IllegalArgumentException.
 */
package com.quabevel.core.database.api;

/** The database systems the application database may run on. */
public enum Dbms {
  /** Embedded H2, run in PostgreSQL compatibility mode. */
  H2,
  POSTGRES;

  public static Dbms fromJdbcUrl(String url) {
    if (url.startsWith("jdbc:h2:")) {
      return H2;
    }
    if (url.startsWith("jdbc:postgresql:")) {
      return POSTGRES;
    }
    throw new IllegalArgumentException("Unsupported application database URL: " + url);
  }
}
