package com.quabevel.pro.platform.foundry.core.identifier;

import com.quabevel.pro.common.utils.CommonStringUtils;
import com.quabevel.pro.platform.commonapi.identifier.DbObjectName;

/**
 * Foundry-specific identifier handling.
 *
 * <p>{@link #normalizeFoundryIdentifierToCompare} produces an unquoted identifier value for
 * comparison.
 */
public final class FoundryIdentifierUtil {

    private FoundryIdentifierUtil() {
    }

    /**
     * Unquotes a Foundry object name for comparison.
     *
     * @param name the object name, may be {@code null}.
     * @return normalized name to compare, empty for {@code null}.
     */
    public static String normalizeFoundryIdentifierToCompare(DbObjectName name) {
        // A null name normalizes to "", so two null names compare equal.
        return (name == null) ? "" : normalizeFoundryIdentifierToCompare(name.getName());
    }

    /**
     * Unquotes a Foundry identifier quoted with back-ticks or double quotes, or returns it
     * unchanged when it is not quoted. A blank input yields an empty string.
     *
     * @param name the identifier.
     * @return normalized name to compare.
     */
    public static String normalizeFoundryIdentifierToCompare(String name) {
        // Blank input, including whitespace-only, yields "" rather than the original text.
        // Back-tick quoting is checked before double quotes.
        return CommonStringUtils.isBlank(name) ? "" : FoundrySqlQuoter.unquoteFoundryIdentifierIfQuoted(name);
    }

}
