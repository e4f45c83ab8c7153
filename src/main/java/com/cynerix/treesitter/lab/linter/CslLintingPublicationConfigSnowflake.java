/*
 * Validates the Snowflake publication config: table_type, secure and cluster_by at top level, then
 * two independent optional sections, an iceberg map and a dynamic map. Each section is checked
 * only when map() returns it, and no rule relates the sections to each other or to the top-level
 * keys.
 */
package com.cynerix.treesitter.lab.linter;

import com.cynerix.treesitter.csl.CslNode;

import java.util.List;
import java.util.Set;

final class CslLintingPublicationConfigSnowflake {

    private CslLintingPublicationConfigSnowflake() {
    }

    static void validate(
            CslNode config,
            String src,
            TsLinterRule rule,
            List<TsLinterReport> reports
    ) {
        CslLintingPublicationConfigValidationUtils.enumValue(
                config, "table_type", Set.of("permanent", "transient"), src, rule, reports);
        CslLintingPublicationConfigValidationUtils.bool(config, "secure", src, rule, reports);
        CslLintingPublicationConfigValidationUtils.stringList(
                config, "cluster_by", false, false, 0, config, src, rule, reports);

        // The key is read before descending, so base_location is tied to the 'iceberg' key while
        // external_volume is tied to the map itself.
        var icebergKey = CslLintingPublicationConfigValidationUtils.entryKey(config, "iceberg", src);
        var iceberg = CslLintingPublicationConfigValidationUtils.map(
                config, "iceberg", false, config, src, rule, reports);
        if (iceberg != null) {
            CslLintingPublicationConfigValidationUtils.string(
                    iceberg, "base_location", true, false, icebergKey, src, rule, reports);
            CslLintingPublicationConfigValidationUtils.string(
                    iceberg, "external_volume", false, false, iceberg, src, rule, reports);
        }

        // Same pattern for dynamic: target_lag and warehouse are tied to the 'dynamic' key, and
        // refresh_mode and initialize must come from their fixed sets.
        var dynamicKey = CslLintingPublicationConfigValidationUtils.entryKey(config, "dynamic", src);
        var dynamic = CslLintingPublicationConfigValidationUtils.map(
                config, "dynamic", false, config, src, rule, reports);
        if (dynamic != null) {
            CslLintingPublicationConfigValidationUtils.string(
                    dynamic, "target_lag", true, false, dynamicKey, src, rule, reports);
            CslLintingPublicationConfigValidationUtils.string(
                    dynamic, "warehouse", true, false, dynamicKey, src, rule, reports);
            CslLintingPublicationConfigValidationUtils.enumValue(
                    dynamic, "refresh_mode", Set.of("auto", "full", "incremental"), src, rule, reports);
            CslLintingPublicationConfigValidationUtils.enumValue(
                    dynamic, "initialize", Set.of("on_create", "on_schedule"), src, rule, reports);
        }
    }
}
