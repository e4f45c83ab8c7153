/*
 * Turns an SQL identifier part into the form a catalog stores and keeps the dialect's
 * cross-database flag. A null part or null text gives null, quoted text is kept exactly, and bare
 * text goes to the subclass's normalizeBareIdentifier. foldIdentifier wraps its arguments in a
 * part and follows the same path.
 */
package com.cynerix.treesitter.lab.sql;

import javax.annotation.Nullable;

public abstract class AbstractSqlIdentifierSemantics implements SqlIdentifierSemantics {
  private final boolean supportsCrossDatabaseReferences;

  protected AbstractSqlIdentifierSemantics(boolean supportsCrossDatabaseReferences) {
    this.supportsCrossDatabaseReferences = supportsCrossDatabaseReferences;
  }

  @Override
  public boolean supportsCrossDatabaseReferences() {
    return supportsCrossDatabaseReferences;
  }

  /**
   * Overrides the interface default, which calls foldIdentifier; because foldIdentifier here calls
   * this method, the override keeps the two from recursing into each other.
   */
  @Override
  public @Nullable String toCatalogIdentifier(
      @Nullable SqlIdentifierPart identifier,
      SqlIdentifierKind kind) {
    if (identifier == null || identifier.text() == null) {
      return null;
    }
    if (identifier.quoted()) {
      return identifier.text();
    }
    return normalizeBareIdentifier(identifier.text(), kind);
  }

  @Override
  public String foldIdentifier(String text, boolean quoted, SqlIdentifierKind kind) {
    return toCatalogIdentifier(new SqlIdentifierPart(text, quoted), kind);
  }

  protected abstract String normalizeBareIdentifier(String text, SqlIdentifierKind kind);
}
