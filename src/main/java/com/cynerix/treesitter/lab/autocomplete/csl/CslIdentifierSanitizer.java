package com.cynerix.treesitter.lab.autocomplete.csl;

/**
 * Turns a folder or project name into a CSL identifier usable as an import alias.
 */
public final class CslIdentifierSanitizer {

    private CslIdentifierSanitizer() {
    }

    /**
     * Every character other than an ASCII letter, digit or underscore becomes an underscore, and a name that
     * would start with a digit (or is empty) gets a leading underscore: "my lib" gives "my_lib", "2024" gives "_2024".
     */
    public static String sanitize(String name) {
        StringBuilder result = new StringBuilder(name.length() + 1);
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            boolean allowed = (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == '_';
            result.append(allowed ? c : '_');
        }
        if (result.isEmpty() || Character.isDigit(result.charAt(0))) {
            result.insert(0, '_');
        }
        return result.toString();
    }
}
