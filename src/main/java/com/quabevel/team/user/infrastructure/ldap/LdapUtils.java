/*
 * Static helpers for reading mapped attributes from directory entries and translating the API's
 * search scope. An attribute name that is null or blank counts as not mapped, so the entry is
 * never asked for it.
 */
package com.quabevel.team.user.infrastructure.ldap;

import com.unboundid.ldap.sdk.Entry;
import com.unboundid.ldap.sdk.SearchScope;

import java.util.Arrays;
import java.util.stream.Stream;

import javax.annotation.Nullable;

public final class LdapUtils {

    private LdapUtils() {
    }

    /** The first value of the attribute; null when the attribute is not mapped or the entry lacks it. */
    @Nullable
    public static String getMappedValue(Entry entry, @Nullable String attribute) {
        return attribute == null || attribute.isBlank() ? null : entry.getAttributeValue(attribute);
    }

    /**
     * All values of the attribute, or an empty stream when it is not mapped or the entry lacks it.
     */
    public static Stream<String> getMappedValues(Entry entry, @Nullable String attribute) {
        if (attribute == null || attribute.isBlank()) {
            return Stream.empty();
        }
        String[] values = entry.getAttributeValues(attribute);
        return values == null ? Stream.empty() : Arrays.stream(values);
    }

    /** An unset scope searches the whole subtree. */
    public static SearchScope toScope(@Nullable com.quabevel.team.user.api.SearchScope scope) {
        if (scope == null) {
            return SearchScope.SUB;
        }
        // There is no default branch: a new API scope constant stops this switch from compiling
        // until it is mapped.
        return switch (scope) {
            case SUB_TREE -> SearchScope.SUB;
            case ONE -> SearchScope.ONE;
            case BASE -> SearchScope.BASE;
        };
    }
}
