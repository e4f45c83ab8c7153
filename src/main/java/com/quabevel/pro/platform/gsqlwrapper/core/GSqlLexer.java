/*
 * Marks, once at construction, which characters belong to identifiers, passing over string
 * literals and comments so that words inside them are never marked. atOffset then grows the marked
 * run around a caret position into the whole word, with its start and end offsets. The vendor
 * decides the quote characters and whether # starts a comment.
 */
package com.quabevel.pro.platform.gsqlwrapper.core;

import com.quabevel.pro.platform.commonapi.sql.parsing.Lexer;

import gudusoft.gsqlparser.EDbVendor;

import java.util.Optional;

/**
 * Finds identifiers in SQL text by the quoting and comment rules of the vendor's dialect.
 */
public class GSqlLexer implements Lexer {
    private final String sql;
    private final String identifierQuotes;
    private final boolean hashComments;
    // For each character: true when it is part of an identifier (plain, quoted, or a dot between qualifiers).
    private final boolean[] identifierChars;

    public GSqlLexer(EDbVendor vendor, String sql) {
        this.sql = sql;
        this.identifierQuotes = switch (vendor) {
            case dbvmysql, dbvhive -> "`\"";
            case dbvmssql -> "\"[";
            default -> "\"";
        };
        this.hashComments = vendor == EDbVendor.dbvmysql;
        this.identifierChars = scan();
    }

    @Override
    public Optional<Word> atOffset(int offset) {
        // A caret may sit just after a word: with "SELECT a" and offset 8, the end of the text,
        // the character before it (index 7) is used; with no marked character on either side the
        // result is empty.
        int at = offset < sql.length() && identifierChars[offset] ? offset
                : offset > 0 && offset <= sql.length() && identifierChars[offset - 1] ? offset - 1 : -1;
        if (at < 0) {
            return Optional.empty();
        }
        int start = at;
        // Dots are marked too, so expanding both ways returns a qualified name such as "s.t" as
        // one word; end is exclusive.
        while (start > 0 && identifierChars[start - 1]) {
            start--;
        }
        int end = at;
        while (end < sql.length() && identifierChars[end]) {
            end++;
        }
        return Optional.of(new Word(sql.substring(start, end), start, end));
    }

    private boolean[] scan() {
        boolean[] marks = new boolean[sql.length()];
        int i = 0;
        while (i < sql.length()) {
            char c = sql.charAt(i);
            if (c == '\'') {
                i = skipQuoted(i, '\'');
            } else if (c == '-' && sql.startsWith("--", i) || c == '#' && hashComments) {
                i = skipLine(i);
            } else if (c == '/' && sql.startsWith("/*", i)) {
                int close = sql.indexOf("*/", i + 2);
                i = close < 0 ? sql.length() : close + 2;
            } else if (identifierQuotes.indexOf(c) >= 0) {
                // A bracket closes on ']'; the quotes themselves are marked, and end may equal the
                // text length when the quote never closes.
                int end = skipQuoted(i, c == '[' ? ']' : c);
                mark(marks, i, end);
                i = end;
            } else if (Character.isLetterOrDigit(c) || c == '_' || c == '$' || c == '.') {
                marks[i] = true;
                i++;
            } else {
                i++;
            }
        }
        return marks;
    }

    private int skipQuoted(int start, char closingQuote) {
        int i = start + 1;
        while (i < sql.length()) {
            char c = sql.charAt(i);
            // Only single-quoted strings take backslash escapes; the escaped character is skipped,
            // and i may pass the end, which ends the loop.
            if (c == '\\' && closingQuote == '\'') {
                i += 2;
            } else if (c == closingQuote) {
                // A doubled quote stays inside the quoted text.
                if (i + 1 < sql.length() && sql.charAt(i + 1) == closingQuote) {
                    i += 2;
                } else {
                    return i + 1;
                }
            } else {
                i++;
            }
        }
        return sql.length();
    }

    private int skipLine(int start) {
        int end = sql.indexOf('\n', start);
        return end < 0 ? sql.length() : end;
    }

    private static void mark(boolean[] marks, int from, int to) {
        for (int i = from; i < Math.min(to, marks.length); i++) {
            marks[i] = true;
        }
    }
}
