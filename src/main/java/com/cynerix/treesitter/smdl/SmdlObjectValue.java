/*
 * Reads an SMDL object literal into key and value entries, recording how each key and value was
 * written and their quote-stripped text. read collects one entry per object_elem child; readEntry
 * uses keyType, valueType and semanticNode to classify and locate the key and value, falling back
 * to the element node. isStructurallyValid then demands valid, unique keys and scalar values.
 */
package com.cynerix.treesitter.smdl;

import com.cynerix.treesitter.csl.CslNode;
import com.cynerix.treesitter.csl.CslTextUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public record SmdlObjectValue(CslNode node, List<Entry> entries) {
  public static SmdlObjectValue read(CslNode expression, String src) {
    if (expression == null) {
      return null;
    }
    var collection = expression.getFirstChildByType("collection_value");
    var object = collection == null ? null : collection.getFirstChildByType("object");
    // Returns null for anything but an object collection, unlike SmdlListValue, which reports a
    // non-list shape.
    if (object == null) {
      return null;
    }
    List<Entry> entries = new ArrayList<>();
    for (CslNode child : object.getAllChildren()) {
      if (child.isType("object_elem")) {
        entries.add(readEntry(child, src));
      }
    }
    return new SmdlObjectValue(object, List.copyOf(entries));
  }

  public boolean isStructurallyValid() {
    Set<String> keys = new HashSet<>();
    for (var entry : entries) {
      // Stops at the first entry with an invalid key, a non-scalar value, or a key already seen;
      // keys compare after quote stripping, so a and "a" collide. An empty object is valid.
      if (entry.keyType() == KeyType.INVALID
          || !entry.hasScalarValue()
          || !keys.add(entry.key())) {
        return false;
      }
    }
    return true;
  }

  private static Entry readEntry(CslNode entry, String src) {
    // The key and value come from the element's key and val fields.
    var keyExpression = entry.getField("key");
    var valueExpression = entry.getField("val");
    var keyNode = semanticNode(keyExpression);
    var valueNode = semanticNode(valueExpression);
    var keyType = keyType(keyExpression);
    // Key text is only read for string or identifier keys.
    var key = keyType == KeyType.INVALID || keyNode == null
        ? null
        : CslTextUtils.stripQuotes(keyNode.getText(src));
    var lexicalValue = valueNode == null
        ? null
        : CslTextUtils.stripQuotes(valueNode.getText(src));
    return new Entry(
        key,
        keyType,
        valueType(valueExpression, src),
        lexicalValue,
        keyNode == null ? entry : keyNode,
        valueNode == null ? entry : valueNode);
  }

  private static KeyType keyType(CslNode expression) {
    var literal = child(expression, "literal_value");
    if (literal != null && literal.getFirstChildByType("string_lit") != null) {
      return KeyType.STRING;
    }
    var variable = child(expression, "variable_expr");
    if (variable != null && variable.getFirstChildByType("identifier") != null) {
      return KeyType.IDENTIFIER;
    }
    return KeyType.INVALID;
  }

  private static ValueType valueType(CslNode expression, String src) {
    var literal = child(expression, "literal_value");
    if (literal != null) {
      if (literal.getFirstChildByType("string_lit") != null) {
        return ValueType.STRING;
      }
      if (literal.getFirstChildByType("numeric_lit") != null) {
        return ValueType.NUMBER;
      }
      if (literal.getFirstChildByType("bool_lit") != null) {
        return ValueType.BOOLEAN;
      }
      if (literal.getFirstChildByType("null_lit") != null) {
        return ValueType.NULL;
      }
    }
    var collection = child(expression, "collection_value");
    if (collection != null) {
      if (collection.getFirstChildByType("tuple") != null) {
        return ValueType.LIST;
      }
      if (collection.getFirstChildByType("object") != null) {
        return ValueType.OBJECT;
      }
    }
    // Negative numbers parse as a unary operation around a numeric literal, so -3 counts as
    // NUMBER, while another prefix, or a minus before a non-number, gives OTHER.
    var operation = child(expression, "operation");
    var unary = child(operation, "unary_operation");
    var unaryLiteral = child(unary, "literal_value");
    if (unary != null
        && unary.getText(src).stripLeading().startsWith("-")
        && unaryLiteral != null
        && unaryLiteral.getFirstChildByType("numeric_lit") != null) {
      return ValueType.NUMBER;
    }
    return ValueType.OTHER;
  }

  /**
   * Unwraps a literal, variable or collection wrapper to its first child, such as the string_lit
   * inside literal_value; otherwise the expression itself is returned, which is null when it is
   * null.
   */
  private static CslNode semanticNode(CslNode expression) {
    var literal = child(expression, "literal_value");
    if (literal != null && !literal.getAllChildren().isEmpty()) {
      return literal.getAllChildren().get(0);
    }
    var variable = child(expression, "variable_expr");
    if (variable != null && !variable.getAllChildren().isEmpty()) {
      return variable.getAllChildren().get(0);
    }
    var collection = child(expression, "collection_value");
    if (collection != null && !collection.getAllChildren().isEmpty()) {
      return collection.getAllChildren().get(0);
    }
    return expression;
  }

  private static CslNode child(CslNode node, String type) {
    // Null-safe, so lookups can chain without checks between steps.
    return node == null ? null : node.getFirstChildByType(type);
  }

  public enum KeyType {
    IDENTIFIER,
    STRING,
    INVALID
  }

  public enum ValueType {
    STRING,
    NUMBER,
    BOOLEAN,
    LIST,
    OBJECT,
    NULL,
    OTHER
  }

  public record Entry(
      String key,
      KeyType keyType,
      ValueType valueType,
      String lexicalValue,
      CslNode keyNode,
      CslNode valueNode) {
    /**
     * Null, list, object and other values are not scalar.
     */
    public boolean hasScalarValue() {
      return valueType == ValueType.STRING
          || valueType == ValueType.NUMBER
          || valueType == ValueType.BOOLEAN;
    }
  }
}
