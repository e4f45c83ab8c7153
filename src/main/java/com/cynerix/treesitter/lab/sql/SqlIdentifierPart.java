/*
 * Splits raw identifier text into its inner text and whether matching double quotes or backticks
 * enclosed it, so `Foo` gives Foo, quoted.
 */
package com.cynerix.treesitter.lab.sql;

public record SqlIdentifierPart(String text, boolean quoted) {
  public static SqlIdentifierPart of(String raw) {
    // Null, empty, or text containing the CGNT_CRSR marker yields an empty, unquoted part.
    if (raw == null || raw.isEmpty() || raw.contains("CGNT_CRSR")) {
      return new SqlIdentifierPart("", false);
    }
    // A single character cannot serve as both quotes, so a lone " stays bare text.
    if (raw.length() < 2) {
      return new SqlIdentifierPart(raw, false);
    }

    var first = raw.charAt(0);
    var last = raw.charAt(raw.length() - 1);
    if ((first == '"' && last == '"') || (first == '`' && last == '`')) {
      return new SqlIdentifierPart(raw.substring(1, raw.length() - 1), true);
    }
    return new SqlIdentifierPart(raw, false);
  }
}
