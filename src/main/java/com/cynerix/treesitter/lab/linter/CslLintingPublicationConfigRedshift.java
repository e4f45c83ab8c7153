/*
 * Validates Redshift distribution and sort settings. It first checks each value's type or allowed
 * set, then applies two dependency rules between a style and its key.
 */
package com.cynerix.treesitter.lab.linter;

import com.cynerix.treesitter.csl.CslNode;

import java.util.List;
import java.util.Set;

final class CslLintingPublicationConfigRedshift {

    private CslLintingPublicationConfigRedshift() {
    }

    static void validate(
            CslNode config,
            String src,
            TsLinterRule rule,
            List<TsLinterReport> reports
    ) {
        var distKey = CslLintingPublicationConfigValidationUtils.string(
                config, "dist_key", false, false, config, src, rule, reports);
        var distStyle = CslLintingPublicationConfigValidationUtils.enumValue(
                config,
                "dist_style",
                Set.of("even", "key", "all", "auto"),
                src,
                rule,
                reports
        );
        var sortKey = CslLintingPublicationConfigValidationUtils.stringList(
                config, "sort_key", false, false, 0, config, src, rule, reports);
        var sortStyle = CslLintingPublicationConfigValidationUtils.enumValue(
                config,
                "sort_style",
                Set.of("compound", "interleaved"),
                src,
                rule,
                reports
        );
        // KEY style, compared ignoring case, needs a dist_key entry and is reported at dist_style.
        // Any other style with a dist_key value is reported at dist_key, e.g. dist_style even with
        // dist_key id. The else-if allows at most one distribution report.
        if ("key".equalsIgnoreCase(distStyle) && !CslLintingPublicationConfigValidationUtils.hasEntry(config, "dist_key", src)) {
            CslLintingPublicationConfigValidationUtils.report(
                    rule, reports,
                    "Redshift KEY distribution requires 'dist_key'",
                    CslLintingPublicationConfigValidationUtils.entryKey(config, "dist_style", src));
        } else if (distStyle != null && !"key".equalsIgnoreCase(distStyle) && distKey != null) {
            CslLintingPublicationConfigValidationUtils.report(
                    rule, reports,
                    "Redshift 'dist_key' requires KEY distribution",
                    CslLintingPublicationConfigValidationUtils.entryKey(config, "dist_key", src));
        }
        // && binds tighter than ||: this reports when sort_style is set and sort_key is either
        // absent or an empty list, e.g. sort_style compound with sort_key [].
        if (sortStyle != null
                && (!CslLintingPublicationConfigValidationUtils.hasEntry(config, "sort_key", src)
                || sortKey != null && sortKey.isEmpty())) {
            CslLintingPublicationConfigValidationUtils.report(
                    rule, reports,
                    "Redshift 'sort_style' requires a non-empty 'sort_key'",
                    CslLintingPublicationConfigValidationUtils.entryKey(config, "sort_style", src));
        }
    }
}
