/*
 * Defines dialect-specific identifier handling, with defaults built on the abstract methods:
 * completion formatting chooses between lower case, the name as given, or quoting; catalog
 * conversion delegates to foldIdentifier; matching compares a stored name with a folded query
 * part. forDialect builds a DialectSqlIdentifierSemantics.
 */
package com.cynerix.treesitter.lab.sql;

import com.cynerix.treesitter.csl.SqlDialect;

import java.util.Locale;

import javax.annotation.Nullable;

public interface SqlIdentifierSemantics {
  boolean supportsCrossDatabaseReferences();

  String foldIdentifier(String text, boolean quoted, SqlIdentifierKind kind);

  boolean canWriteBareIdentifier(String text, SqlIdentifierKind kind);

  String quoteIdentifier(String name);

  String quoteChar();

  default String formatIdentifierForCompletion(String name, SqlIdentifierKind kind) {
    if (name == null || name.isEmpty()) {
      return name;
    }
    // Prefers lower case when it folds back to the exact name: on Snowflake ORDERS comes out as
    // orders, while Orders folds to ORDERS, fails both checks, and is quoted as "Orders".
    var lower = name.toLowerCase(Locale.ENGLISH);
    if (canWriteBareIdentifier(lower, kind)
        && foldIdentifier(lower, false, kind).equals(name)) {
      return lower;
    }
    if (canWriteBareIdentifier(name, kind)
        && foldIdentifier(name, false, kind).equals(name)) {
      return name;
    }
    return quoteIdentifier(name);
  }

  default @Nullable String toCatalogIdentifier(
      @Nullable SqlIdentifierPart identifier,
      SqlIdentifierKind kind) {
    if (identifier == null || identifier.text() == null) {
      return null;
    }
    return foldIdentifier(identifier.text(), identifier.quoted(), kind);
  }

  default boolean identifierMatches(
      @Nullable String stored,
      @Nullable SqlIdentifierPart query,
      SqlIdentifierKind kind) {
    // Quoted stored names compare by inner text and bare ones as written, against the folded
    // query; on Postgres stored orders matches bare ORDERS. A null fold never matches.
    if (stored == null || query == null) {
      return false;
    }
    var storedPart = SqlIdentifierPart.of(stored);
    var folded = toCatalogIdentifier(query, kind);
    if (storedPart.quoted()) {
      return storedPart.text().equals(folded);
    }
    return stored.equals(folded);
  }

  static SqlIdentifierSemantics forDialect(SqlDialect dialect) {
    // Postgres defaults to no cross-database references; every other dialect allows them.
    return forDialect(dialect, dialect != SqlDialect.POSTGRES);
  }

  static SqlIdentifierSemantics forDialect(
      SqlDialect dialect,
      boolean supportsCrossDatabaseReferences) {
    return new DialectSqlIdentifierSemantics(dialect, supportsCrossDatabaseReferences);
  }
}
