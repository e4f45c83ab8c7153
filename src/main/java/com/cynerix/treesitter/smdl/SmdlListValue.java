/*
 * Reads an SMDL expression as a list literal and classifies each element, decoding double-quoted
 * strings without interpolation into their literal value. read is the entry point; readItem picks
 * an item kind, and decodeQuotedString with readHex turn escapes into characters, failing with
 * null rather than throwing. isStructurallyValid then accepts only lists made wholly of static
 * strings.
 */
package com.cynerix.treesitter.smdl;

import com.cynerix.treesitter.csl.CslNode;

import java.util.ArrayList;
import java.util.List;

public record SmdlListValue(
    CslNode node,
    Shape shape,
    List<Item> items) {
  private static final int QUOTED_STRING_BOUNDARY_LENGTH = 2;
  private static final int SHORT_UNICODE_ESCAPE_HEX_DIGITS = 4;
  private static final int LONG_UNICODE_ESCAPE_HEX_DIGITS = 8;
  private static final int HEX_RADIX = 16;
  private static final int BITS_PER_HEX_DIGIT = 4;

  /**
   * List.copyOf makes the items unmodifiable and rejects null elements.
   */
  public SmdlListValue {
    items = List.copyOf(items);
  }

  /**
   * A null expression gives null; an expression without a tuple gives NON_LIST with no items and
   * holds the expression itself, while a list holds the tuple node.
   */
  public static SmdlListValue read(CslNode expression, String src) {
    if (expression == null) {
      return null;
    }
    var collection = expression.getFirstChildByType("collection_value");
    var tuple = collection == null ? null : collection.getFirstChildByType("tuple");
    if (tuple == null) {
      return new SmdlListValue(expression, Shape.NON_LIST, List.of());
    }
    List<Item> items = new ArrayList<>();
    for (CslNode child : tuple.getChildrenByType("expression")) {
      items.add(readItem(child, src));
    }
    return new SmdlListValue(tuple, Shape.LIST, items);
  }

  public boolean isList() {
    return shape == Shape.LIST;
  }

  public boolean isStructurallyValid() {
    // An empty list passes, since allMatch holds when there are no elements.
    return isList() && items.stream().allMatch(Item::isStaticString);
  }

  private static Item readItem(CslNode expression, String src) {
    // Literal kinds are checked first, then template, variable and collection expressions;
    // anything left is OTHER.
    var literal = expression.getFirstChildByType("literal_value");
    if (literal != null) {
      var string = literal.getFirstChildByType("string_lit");
      if (string != null) {
        var text = string.getText(src);
        // Strings containing $${ or %%{ are not decoded, and a string that fails to decode also
        // counts as a template string rather than a static one.
        var decoded = isTemplateEscape(text) ? null : decodeQuotedString(text);
        return new Item(
            decoded == null ? ItemKind.TEMPLATE_STRING : ItemKind.STATIC_STRING,
            decoded,
            expression);
      }
      if (literal.getFirstChildByType("numeric_lit") != null) {
        return new Item(ItemKind.NUMBER, null, expression);
      }
      if (literal.getFirstChildByType("bool_lit") != null) {
        return new Item(ItemKind.BOOLEAN, null, expression);
      }
      if (literal.getFirstChildByType("null_lit") != null) {
        return new Item(ItemKind.NULL, null, expression);
      }
    }
    if (expression.getFirstChildByType("template_expr") != null) {
      return new Item(ItemKind.TEMPLATE_STRING, null, expression);
    }
    if (expression.getFirstChildByType("variable_expr") != null) {
      return new Item(ItemKind.IDENTIFIER, null, expression);
    }
    var collection = expression.getFirstChildByType("collection_value");
    if (collection != null) {
      // A collection without a tuple is taken to be an object.
      var kind = collection.getFirstChildByType("tuple") == null ? ItemKind.OBJECT : ItemKind.LIST;
      return new Item(kind, null, expression);
    }
    return new Item(ItemKind.OTHER, null, expression);
  }

  private static boolean isTemplateEscape(String text) {
    return text.contains("$${") || text.contains("%%{");
  }

  private static String decodeQuotedString(String text) {
    if (text.length() < QUOTED_STRING_BOUNDARY_LENGTH
        || text.charAt(0) != '"'
        || text.charAt(text.length() - 1) != '"') {
      return null;
    }
    // Walks the text between the quotes; for example "a\tb" decodes to a, a tab, b.
    var decoded = new StringBuilder(text.length() - QUOTED_STRING_BOUNDARY_LENGTH);
    for (int i = 1; i < text.length() - 1; i++) {
      char c = text.charAt(i);
      if (c != '\\') {
        decoded.append(c);
        continue;
      }
      i++;
      // A backslash right before the closing quote leaves no escape letter, so decoding fails.
      if (i >= text.length() - 1) {
        return null;
      }
      char escape = text.charAt(i);
      switch (escape) {
        case '"' -> decoded.append('"');
        case '\\' -> decoded.append('\\');
        case 'n' -> decoded.append('\n');
        case 'r' -> decoded.append('\r');
        case 't' -> decoded.append('\t');
        case 'u' -> {
          int codePoint = readHex(text, i + 1, SHORT_UNICODE_ESCAPE_HEX_DIGITS);
          if (codePoint < 0) {
            return null;
          }
          decoded.append((char) codePoint);
          // Skips the digits just read; the loop's own increment then moves past the last one.
          i += SHORT_UNICODE_ESCAPE_HEX_DIGITS;
        }
        case 'U' -> {
          int codePoint = readHex(text, i + 1, LONG_UNICODE_ESCAPE_HEX_DIGITS);
          // Eight digits starting above 7 overflow to a negative int and fail, as do values past
          // the highest code point; valid ones may append two chars.
          if (codePoint < 0 || !Character.isValidCodePoint(codePoint)) {
            return null;
          }
          decoded.appendCodePoint(codePoint);
          i += LONG_UNICODE_ESCAPE_HEX_DIGITS;
        }
        default -> {
          return null;
        }
      }
    }
    return decoded.toString();
  }

  private static int readHex(String text, int start, int length) {
    // All digits must sit before the closing quote.
    if (start + length > text.length() - 1) {
      return -1;
    }
    int result = 0;
    for (int i = start; i < start + length; i++) {
      int digit = Character.digit(text.charAt(i), HEX_RADIX);
      if (digit < 0) {
        return -1;
      }
      // Shifts in one digit at a time: 1F gives (1 << 4) | 15 = 31.
      result = (result << BITS_PER_HEX_DIGIT) | digit;
    }
    return result;
  }

  public enum Shape {
    LIST,
    NON_LIST
  }

  public enum ItemKind {
    STATIC_STRING,
    TEMPLATE_STRING,
    IDENTIFIER,
    NUMBER,
    BOOLEAN,
    NULL,
    OBJECT,
    LIST,
    OTHER
  }

  public record Item(ItemKind kind, String decodedValue, CslNode node) {
    public boolean isStaticString() {
      return kind == ItemKind.STATIC_STRING;
    }
  }
}
