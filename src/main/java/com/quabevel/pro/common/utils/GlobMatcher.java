/*
 * Walks the glob and the text together, backing up only to the latest '*' on a mismatch, without
 * recursion.
 */
package com.quabevel.pro.common.utils;

public final class GlobMatcher {

    private GlobMatcher() {
    }

    /**
     * Whether the whole text matches the glob: '*' stands for any run of characters, line breaks
     * included, '?' for exactly one character, and every other character for itself, case
     * sensitively. "execute_*" matches "execute_sql"; "*" matches everything, even "".
     */
    public static boolean matches(String glob, String text) {
        int g = 0;
        int t = 0;
        // Where the last '*' was seen, and the text position it is currently made to cover up to.
        int starGlob = -1;
        int starText = 0;
        while (t < text.length()) {
            // A '*' in the text is an ordinary character, while a '*' in the glob is never matched
            // literally.
            if (g < glob.length() && (glob.charAt(g) == '?' || glob.charAt(g) != '*' && glob.charAt(g) == text.charAt(t))) {
                g++;
                t++;
            } else if (g < glob.length() && glob.charAt(g) == '*') {
                starGlob = g++;
                starText = t;
            } else if (starGlob >= 0) {
                // Let the last '*' take one more character and retry from there.
                g = starGlob + 1;
                // Example: for glob "a*c" and text "abc", the star first covers nothing and 'b'
                // fails against 'c', so the star takes "b" and 'c' then matches.
                t = ++starText;
            } else {
                return false;
            }
        }
        // Trailing stars may match nothing, so "ab*" matches "ab".
        while (g < glob.length() && glob.charAt(g) == '*') {
            g++;
        }
        return g == glob.length();
    }
}
