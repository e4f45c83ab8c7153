/*
 * Helpers for comparing and escaping SQL identifiers that may be wrapped in back quotes or double
 * quotes.
 */
package com.cynerix.treesitter.lab;

public final class SemanticUtils
{
    private SemanticUtils() {}

    /**
     * Strips one pair of surrounding back quotes or double quotes, if present.
     */
    public static String openBackQuotes(String tableName)
    {
        // The length check keeps a lone quote from being stripped; for example `orders` becomes
        // orders, while a single back quote is returned unchanged.
        if (tableName.length() >= 2 && (isWrappedIn(tableName, "`") || isWrappedIn(tableName, "\""))) {
            return tableName.substring(1, tableName.length() - 1);
        }
        return tableName;
    }

    public static boolean isQuotedIdentifier(String name)
    {
        return name != null && (isWrappedIn(name, "`") || isWrappedIn(name, "\""));
    }

    private static boolean isWrappedIn(String text, String delimiter) {
        return text.startsWith(delimiter) && text.endsWith(delimiter);
    }

    /**
     * Ignores case after stripping one quote layer, so `Orders` and orders match; a null on either
     * side gives false.
     */
    public static boolean sameIdentifier(String a, String b) {
        if (a == null || b == null) {
            return false;
        }

        return openBackQuotes(a).equalsIgnoreCase(openBackQuotes(b));
    }

    /**
     * Like sameIdentifier, but case-sensitive, so `Orders` and orders do not match.
     */
    public static boolean sameTableIdentifier(String a, String b) {
        if (a == null || b == null) {
            return false;
        }

        return openBackQuotes(a).equals(openBackQuotes(b));
    }

    public static String escapeBackQuotes(String name)
    {
        if (name == null) {
            throw new IllegalArgumentException("name cannot be null");
        }
        return name.replace("`", "\\`");
    }
}
