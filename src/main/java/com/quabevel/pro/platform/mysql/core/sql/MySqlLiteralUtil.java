package com.quabevel.pro.platform.mysql.core.sql;

/** Utility class for literal related operations. */
public final class MySqlLiteralUtil {
  private MySqlLiteralUtil() {}

  /**
   * Generates a SQL string literal from the given string, escaping ' and, if needed, \ characters.
   *
   * @param value the value to be used as a string literal
   * @param noBackslashEscapes whether backslashes are taken literally, so they are not escaped
   * @return the generated literal
   */
  public static String formatMySqlStringLiteral(String value, boolean noBackslashEscapes) {
    // Neither replacement inserts the other's character, so the order does not matter. "it's"
    // becomes 'it''s', and a\b becomes 'a\\b' unless noBackslashEscapes is set. A null value
    // throws.
    var literal = value.replace("'", "''");
    if (!noBackslashEscapes) {
      literal = literal.replace("\\", "\\\\");
    }

    return "'%s'".formatted(literal);
  }
}
