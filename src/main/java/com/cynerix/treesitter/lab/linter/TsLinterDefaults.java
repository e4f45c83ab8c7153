/*
 * Keeps the ordered list of CSL linter rules enabled by default and renders it as configuration
 * text with one section per rule group.
 */
package com.cynerix.treesitter.lab.linter;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class TsLinterDefaults {

    /**
     * Names take the form group.rule; cslConfig splits at the first dot, so every entry needs one.
     */
    private static final List<String> DEFAULT_ENABLED_CSL_RULES = List.of(
        "imports.missing_import",
        "calls.arity",
        "calls.invalid_hook",
        "calls.invalid_context",
        "calls.return_type_context",
        "declarations.duplicate_parameter",
        "declarations.duplicate_name",
        "meta.block_metadata",
        "meta.publication_schema",
        "platform.publication_config",
        "references.ambiguous",
        "references.private_access",
        "references.self_reference",
        "sql.selectable_body",
        "std.publication_run",
        "std.test_run",
        "syntax.error"
    );

    private TsLinterDefaults() {
    }

    static List<String> enabledCslRules() {
        // List.of is immutable, so callers cannot change the defaults through the returned list.
        return DEFAULT_ENABLED_CSL_RULES;
    }

    static String cslConfig() {
        // Insertion order keeps groups in the order their first rule appears.
        final Map<String, List<String>> rulesByGroup = new LinkedHashMap<>();
        for (final String ruleName : DEFAULT_ENABLED_CSL_RULES) {
            // For calls.arity the separator is 5, giving group calls and rule arity; a name
            // without a dot would make indexOf return -1 and substring throw.
            final int separator = ruleName.indexOf('.');
            rulesByGroup
                .computeIfAbsent(ruleName.substring(0, separator), ignored -> new ArrayList<>())
                .add(ruleName.substring(separator + 1));
        }

        final StringBuilder result = new StringBuilder();
        for (final Map.Entry<String, List<String>> group : rulesByGroup.entrySet()) {
            // Each group becomes a section such as [linter.csl.calls], followed by lines like
            // arity.enabled = true and a blank line.
            result.append("[linter.csl.").append(group.getKey()).append("]\n");
            for (final String ruleName : group.getValue()) {
                result.append(ruleName).append(".enabled = true\n");
            }
            result.append('\n');
        }
        return result.toString();
    }
}
