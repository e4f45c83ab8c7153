/*
 * Escapes text for markdown hover content by putting a backslash before each punctuation character
 * that markdown treats as markup.
 */
package com.quabevel.pro.lsp.core.utils;

/** Helpers for the markdown the language server sends in hovers. */
public final class MarkupContentUtils {
    private static final String SPECIAL = "\\`*_{}[]()<>#+-.!|~";

    private MarkupContentUtils() {
    }

    /** Backslash-escapes markdown punctuation, so names and types show as written; null gives an empty text. */
    public static String escapeMarkdownSpecialCharacters(final String text) {
        if (text == null) {
            return "";
        }
        final StringBuilder result = new StringBuilder(text.length());
        for (final char c : text.toCharArray()) {
            // Each listed character gets one backslash: a_b becomes a\_b, and a backslash itself
            // is doubled.
            if (SPECIAL.indexOf(c) >= 0) {
                result.append('\\');
            }
            result.append(c);
        }
        return result.toString();
    }
}
