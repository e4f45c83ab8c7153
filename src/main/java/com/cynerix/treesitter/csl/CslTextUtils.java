/*
 * String helpers for quoted text: removing a matching outer pair of quotes, and wrapping a
 * completion option in the quote style the user typed.
 */
package com.cynerix.treesitter.csl;

public final class CslTextUtils
{
    private CslTextUtils()
    {
    }

    /**
     * Drops one pair of matching surrounding quotes (double, single or backtick); other text is returned as is.
     */
    public static String stripQuotes(String text)
    {
        // 'ab' and `ab` both give ab; mismatched ends or a lone quote char come back unchanged, as
        // does null.
        if(text != null && text.length() >= 2 && isQuote(text.charAt(0)) && text.charAt(0) == text.charAt(text.length() - 1)) {
            return text.substring(1, text.length() - 1);
        }
        return text;
    }

    /**
     * Quotes option with the quote that the text at the cursor opens with, double quotes by default.
     */
    public static String applyQuotes(String option, String txt)
    {
        // An empty txt falls back to double quotes.
        char quote = !txt.isEmpty() && isQuote(txt.charAt(0)) ? txt.charAt(0) : '"';
        return quote + option + quote;
    }

    private static boolean isQuote(char c)
    {
        return c == '"' || c == '\'' || c == '`';
    }
}
