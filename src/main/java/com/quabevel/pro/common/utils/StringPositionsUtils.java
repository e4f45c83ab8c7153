/*
 * Converts a character offset in a text into a zero-based line and column by scanning from the
 * start of the text.
 */
package com.quabevel.pro.common.utils;

public final class StringPositionsUtils {

    private StringPositionsUtils() {
    }

    /**
     * The zero-based line and column, as {line, column}, of a character offset, with lines ended by
     * "\n", "\r\n" or "\r" as in LSP positions. An offset past the end is taken as the end.
     */
    public static int[] getLineAndColumn(String text, int offset) {
        // An offset past the end is clamped to the length; a negative offset skips the loop and
        // gives {0, 0}.
        int end = Math.min(offset, text.length());
        int line = 0;
        int column = 0;
        for (int i = 0; i < end; i++) {
            char c = text.charAt(i);
            boolean lineBreak = c == '\n' || c == '\r' && (i + 1 >= text.length() || text.charAt(i + 1) != '\n');
            if (lineBreak) {
                line++;
                column = 0;
            } else {
                column++;
            }
        }
        return new int[] {line, column};
    }
}
