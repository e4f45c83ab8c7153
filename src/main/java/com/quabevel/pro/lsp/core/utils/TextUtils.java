/*
 * Converts between LSP positions and character offsets, and finds catalog paths, script directives
 * and identifiers in document text. getOffset and getPosition share lineEnd and the same
 * line-break rules, and every lookup by position first turns the position into an offset with
 * getOffset. All methods are static and read the content without changing it, except replaceRange.
 */
package com.quabevel.pro.lsp.core.utils;

import com.quabevel.pro.lsp.core.documentservice.CatalogFqnAtPos;
import com.quabevel.pro.lsp.core.documentservice.QuabevelScriptDirectiveAtPos;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.lsp4j.Position;
import org.eclipse.lsp4j.Range;

/**
 * Text lookups on document content by LSP position: zero-based lines and UTF-16 characters, lines ending in
 * {@code \n} or {@code \r\n}.
 */
public final class TextUtils {
    /**
     * Starts with an ASCII letter or underscore and may go on with digits and $; in 1abc only abc
     * matches.
     */
    private static final Pattern WORD = Pattern.compile("[A-Za-z_][A-Za-z0-9_$]*");
    /**
     * One of four root markers, one of which contains a space, followed by any number of slash
     * segments without quotes or blanks.
     */
    private static final Pattern CATALOG_FQN =
            Pattern.compile("(?:@Personal|@Shared|@Project Hub|@Legacy)(?:/[^\"'\\s]+)*");
    /**
     * With multiline mode, ^ matches at the start of every line, so a directive is #+ and letters
     * at the very start of a line.
     */
    private static final Pattern DIRECTIVE = Pattern.compile("(?m)^#\\+[A-Za-z_]+");

    private TextUtils() {
    }

    /** A position past the end of its line stays on that line; a line past the end gives the content length. */
    public static int getOffset(final CharSequence content, final Position position) {
        int offset = 0;
        // Each pass moves past one line break; content that runs out before the wanted line gives
        // its length.
        for (int line = 0; line < position.getLine(); line++) {
            final int next = lineEnd(content, offset);
            if (next >= content.length()) {
                return content.length();
            }
            // A line break is \r\n, \n or a lone \r. In ab\r\ncd the first break starts at 2 and
            // the next line at 4.
            offset = next + (content.charAt(next) == '\r' && next + 1 < content.length()
                    && content.charAt(next + 1) == '\n' ? 2 : 1);
        }
        // The column is clamped to the line end: in ab\r\ncd, position (1, 5) gives min(9, 6) = 6.
        return Math.min(offset + position.getCharacter(), lineEnd(content, offset));
    }

    public static Position getPosition(final CharSequence content, final int offset) {
        int line = 0;
        int lineStart = 0;
        final int end = Math.min(offset, content.length());
        for (int i = 0; i < end; i++) {
            final char c = content.charAt(i);
            if (c == '\n' || c == '\r' && (i + 1 >= content.length() || content.charAt(i + 1) != '\n')) {
                line++;
                lineStart = i + 1;
            }
        }
        return new Position(line, end - lineStart);
    }

    /** The character at the position, or an empty string at the end of a line or of the text. */
    public static String getCharAt(final CharSequence content, final Position position) {
        final int offset = getOffset(content, position);
        // An offset at a line break or at the end of the text is not below lineEnd, so it gives
        // the empty string.
        return offset < lineEnd(content, offset) ? String.valueOf(content.charAt(offset)) : "";
    }

    public static CharSequence getContentAt(final CharSequence content, final Range range) {
        // Both ends are clamped as getOffset clamps them.
        return content.subSequence(getOffset(content, range.getStart()), getOffset(content, range.getEnd()));
    }

    public static Optional<CatalogFqnAtPos> getCatalogFqnAt(final CharSequence content, final Position position) {
        final int offset = getOffset(content, position);
        return getCatalogFqns(content).stream()
                .filter(fqn -> getOffset(content, fqn.range().getStart()) <= offset
                        && offset <= getOffset(content, fqn.range().getEnd()))
                .findFirst();
    }

    public static Collection<CatalogFqnAtPos> getCatalogFqns(final CharSequence content) {
        final List<CatalogFqnAtPos> result = new ArrayList<>();
        final Matcher matcher = CATALOG_FQN.matcher(content);
        while (matcher.find()) {
            result.add(new CatalogFqnAtPos(matcher.group(), range(content, matcher)));
        }
        return result;
    }

    public static Optional<QuabevelScriptDirectiveAtPos> getQuabevelScriptDirectiveAt(final CharSequence content,
                                                                                     final Position position) {
        final int offset = getOffset(content, position);
        final Matcher matcher = DIRECTIVE.matcher(content);
        while (matcher.find()) {
            // Inclusive at the end as well, so a cursor right after a directive finds it.
            if (matcher.start() <= offset && offset <= matcher.end()) {
                return Optional.of(new QuabevelScriptDirectiveAtPos(matcher.group(), range(content, matcher)));
            }
        }
        return Optional.empty();
    }

    /** The identifier ending where the blanks to the left of the position begin. */
    public static Optional<String> getWordToLeft(final CharSequence content, final Position position) {
        int end = getOffset(content, position);
        // Blanks include line breaks, so the word may sit on an earlier line; a cursor inside a
        // word gives only the part before it, foo for foo|bar.
        while (end > 0 && Character.isWhitespace(content.charAt(end - 1))) {
            end--;
        }
        int start = end;
        // Unlike WORD, this accepts any Unicode letter or digit, and a word may begin with a
        // digit.
        while (start > 0 && isWordPart(content.charAt(start - 1))) {
            start--;
        }
        return start == end ? Optional.empty() : Optional.of(content.subSequence(start, end).toString());
    }

    public static Set<String> getWords(final CharSequence content, final Set<String> exclude) {
        // Keeps first-seen order and drops repeats; exclude is compared exactly, case included.
        final Set<String> words = new LinkedHashSet<>();
        final Matcher matcher = WORD.matcher(content);
        while (matcher.find()) {
            if (!exclude.contains(matcher.group())) {
                words.add(matcher.group());
            }
        }
        return words;
    }

    /** Returns the builder it was given, edited in place. */
    public static StringBuilder replaceRange(final StringBuilder content, final String newContent, final Range range) {
        // Both offsets are taken from the builder's content before the replacement.
        return content.replace(getOffset(content, range.getStart()), getOffset(content, range.getEnd()), newContent);
    }

    private static Range range(final CharSequence content, final Matcher matcher) {
        return new Range(getPosition(content, matcher.start()), getPosition(content, matcher.end()));
    }

    private static int lineEnd(final CharSequence content, final int from) {
        // Returns the index of the first \r or \n at or after from, or the length when there is
        // none.
        int i = from;
        while (i < content.length() && content.charAt(i) != '\n' && content.charAt(i) != '\r') {
            i++;
        }
        return i;
    }

    private static boolean isWordPart(final char c) {
        return Character.isLetterOrDigit(c) || c == '_' || c == '$';
    }
}
