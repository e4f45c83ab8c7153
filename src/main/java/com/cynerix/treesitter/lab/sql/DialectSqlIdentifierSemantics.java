/*
 * Applies one SqlDialect's identifier rules: how bare names fold, which names may be written
 * without quotes, which quote character wraps names, and how stored catalog names match queried
 * ones.
 */
package com.cynerix.treesitter.lab.sql;

import com.cynerix.treesitter.csl.SqlDialect;

import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;

final class DialectSqlIdentifierSemantics extends AbstractSqlIdentifierSemantics {
  private static final Pattern STANDARD_BARE_IDENTIFIER =
      Pattern.compile("[A-Za-z_][A-Za-z0-9_]*");
  private static final Pattern DOLLAR_BARE_IDENTIFIER =
      Pattern.compile("[A-Za-z_][A-Za-z0-9_$]*");
  /**
   * Checked against the lower-cased text, so SELECT and Order count as reserved in every dialect.
   */
  private static final Set<String> RESERVED_KEYWORDS = Set.of("from", "order", "select", "where");

  private final SqlDialect dialect;

  DialectSqlIdentifierSemantics(SqlDialect dialect, boolean supportsCrossDatabaseReferences) {
    super(supportsCrossDatabaseReferences);
    this.dialect = dialect;
  }

  @Override
  protected String normalizeBareIdentifier(String text, SqlIdentifierKind kind) {
    // The switch has no default, so every SqlDialect constant needs a case here; for example
    // orders folds to ORDERS on Snowflake, Orders to orders on Postgres, and stays Orders on
    // BigQuery.
    return switch (dialect) {
      case SNOWFLAKE -> text.toUpperCase(Locale.ENGLISH);
      case POSTGRES, REDSHIFT -> text.toLowerCase(Locale.ENGLISH);
      case BIGQUERY -> text;
    };
  }

  @Override
  public boolean canWriteBareIdentifier(String text, SqlIdentifierKind kind) {
    // Only BigQuery rejects a dollar sign, so t$1 can be written bare on Postgres but not on
    // BigQuery; null text and reserved words are never writable bare.
    var candidate = switch (dialect) {
      case SNOWFLAKE, POSTGRES, REDSHIFT -> DOLLAR_BARE_IDENTIFIER;
      case BIGQUERY -> STANDARD_BARE_IDENTIFIER;
    };
    return text != null
        && candidate.matcher(text).matches()
        && !RESERVED_KEYWORDS.contains(text.toLowerCase(Locale.ENGLISH));
  }

  @Override
  public String quoteIdentifier(String name) {
    // Doubles any embedded quote character: on Postgres a"b becomes "a""b".
    return quoteChar() + name.replace(quoteChar(), quoteChar() + quoteChar()) + quoteChar();
  }

  @Override
  public String quoteChar() {
    return dialect == SqlDialect.BIGQUERY ? "`" : "\"";
  }

  @Override
  public boolean identifierMatches(
      String stored,
      SqlIdentifierPart query,
      SqlIdentifierKind kind) {
    // BigQuery column names match ignoring case, after any quotes are stripped from the stored
    // name, so stored `Name` matches query name; every other case uses the interface rule.
    if (dialect == SqlDialect.BIGQUERY
        && kind == SqlIdentifierKind.COLUMN
        && stored != null
        && query != null) {
      return SqlIdentifierPart.of(stored).text().equalsIgnoreCase(query.text());
    }
    return super.identifierMatches(stored, query, kind);
  }
}
