/*
 * Checks StringPositionsUtils.getLineAndColumn, which turns a character offset into a zero-based
 * line and column.
 */
package com.quabevel.pro.common.utils;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import org.junit.jupiter.api.Test;

class StringPositionsUtilsTest {

    @Test
    void countsEveryKindOfLineBreakOnce() {
        // Lines break at "\n", "\r\n" and "\r"; each is one break.
        String text = "ab\ncd\r\nef\rgh";
        assertArrayEquals(new int[] {0, 1}, StringPositionsUtils.getLineAndColumn(text, 1));
        assertArrayEquals(new int[] {1, 0}, StringPositionsUtils.getLineAndColumn(text, 3));
        assertArrayEquals(new int[] {2, 1}, StringPositionsUtils.getLineAndColumn(text, text.indexOf('f')));
        assertArrayEquals(new int[] {3, 2}, StringPositionsUtils.getLineAndColumn(text, 100));
    }
}
