/*
 * Record of two string rewrites; the shared default leaves the query unchanged and strips only
 * leading whitespace, e.g. "  select 1" becomes "select 1".
 */
package com.quabevel.script.api;

import java.util.function.UnaryOperator;

/** The platform's treatment of SQL text a code block produces, before it runs. */
public record LanguageQueryProcessor(UnaryOperator<String> processQueryForExecuting, UnaryOperator<String> stripLeading) {

    private static final LanguageQueryProcessor DEFAULT = new LanguageQueryProcessor(q -> q, String::stripLeading);

    public static LanguageQueryProcessor getDefaultQueryProcessor() {
        return DEFAULT;
    }
}
