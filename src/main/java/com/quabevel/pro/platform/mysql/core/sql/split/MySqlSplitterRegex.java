/*
 * Regex fragments and small string builders that the block scanner and the statement splitter join
 * into their patterns, plus a character test matching the identifier class. The builders only
 * concatenate text and add no escaping, so callers pass ready regex syntax.
 */
package com.quabevel.pro.platform.mysql.core.sql.split;

public final class MySqlSplitterRegex {
    public static final String SPACE = "\\s";
    public static final String IDENTIFIER = "[A-Z0-9_$\\u0080-\\uffff]";
    public static final String NON_IDENTIFIER = "[^A-Z0-9_$\\u0080-\\uffff]";
    /**
     * Consumes the character before a keyword, or matches at the start of the text, so the whole
     * match can start one position before the keyword.
     */
    public static final String NON_IDENTIFIER_BEFORE =
            requiredNonCapturingGroup(NON_IDENTIFIER, "\\A");
    public static final String NON_IDENTIFIER_AFTER = "(?![A-Z0-9_$\\u0080-\\uffff])";
    public static final String CLEANED_QUOTED_LABEL = "``";
    public static final String BEGIN = "BEGIN";
    public static final String CASE = "CASE";
    public static final String END = "END";
    public static final String NO_FLOW_KEYWORD_AHEAD =
            "(?!"
                    + requiredNonCapturingGroup("IF", "CASE", "LOOP", "WHILE", "REPEAT")
                    + "(?![A-Z0-9_$\\u0080-\\uffff]))";

    private MySqlSplitterRegex() {}

    /**
     * True for ("END IF", "END") and for ("end", "END"), but false for ("ENDING", "END"), because
     * 'I' is an identifier character.
     */
    public static boolean startsWithKeyword(String group, String keyword) {
        if (!group.regionMatches(true, 0, keyword, 0, keyword.length())) {
            return false;
        }
        return group.length() == keyword.length()
                || !isIdentifierCharacter(group.charAt(keyword.length()));
    }

    public static boolean isIdentifierCharacter(char ch) {
        return Character.isLetterOrDigit(ch) || ch == '_' || ch == '$' || ch >= 0x80;
    }

    private static String or(String... patterns) {
        return String.join("|", patterns);
    }

    public static String requiredCapturingGroup(String... items) {
        return "(" + or(items) + ")";
    }

    public static String requiredNonCapturingGroup(String... items) {
        return "(?:" + or(items) + ")";
    }

    public static String optionalNonCapturingGroup(String... items) {
        return "(?:" + or(items) + ")?";
    }

    public static String zeroOrMore(String item) {
        return item + "*";
    }

    public static String oneOrMore(String item) {
        return item + "+";
    }

    public static String lazyZeroOrMore(String item) {
        return item + "*?";
    }

    public static String possessiveZeroOrMore(String item) {
        return item + "*+";
    }
}
