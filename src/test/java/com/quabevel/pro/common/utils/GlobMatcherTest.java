/*
 * Checks that GlobMatcher matches the whole text, where * is any run of characters including none
 * and line breaks, ? is exactly one character, and matching is case-sensitive.
 */
package com.quabevel.pro.common.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

class GlobMatcherTest {

    @ParameterizedTest
    @CsvSource(delimiter = '|', value = {
            "*|''|true",
            "*|'select 1\nfrom t'|true",
            "execute_*|execute_sql|true",
            "execute_*|run_execute_sql|false",
            "*_sql|execute_sql|true",
            "ask_question|ask_question|true",
            "ask_question|ask_questions|false",
            "Task|task|false",
            "t?sk|task|true",
            "t?sk|tsk|false",
            "a*b*c|aXbYbZc|true",
            "a*b*c|aXbYbZ|false",
    })
    void matchesTheWholeText(String glob, String text, boolean expected) {
        // Turns any literal backslash-n left in the CSV text into a real line break before
        // matching.
        assertEquals(expected, GlobMatcher.matches(glob, text.replace("\\n", "\n")));
    }
}
