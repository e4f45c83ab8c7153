/*
 * Checks the Athena publication config, where only an optional iceberg map is validated: its
 * location, a format and a compression from fixed sets, and a partitioning string list.
 */
package com.cynerix.treesitter.lab.linter;

import com.cynerix.treesitter.csl.CslNode;

import java.util.List;
import java.util.Set;

final class CslLintingPublicationConfigAthena {

    private CslLintingPublicationConfigAthena() {
    }

    static void validate(
            CslNode config,
            String src,
            TsLinterRule rule,
            List<TsLinterReport> reports
    ) {
        // The key is read from config before descending, so the location check can be tied to the
        // 'iceberg' key rather than to the map.
        var icebergKey = CslLintingPublicationConfigValidationUtils.entryKey(config, "iceberg", src);
        var iceberg = CslLintingPublicationConfigValidationUtils.map(
                config, "iceberg", false, config, src, rule, reports);
        // When map() yields no iceberg map, nothing else is checked.
        if (iceberg == null) {
            return;
        }

        CslLintingPublicationConfigValidationUtils.string(
                iceberg, "location", true, false, icebergKey, src, rule, reports);
        CslLintingPublicationConfigValidationUtils.enumValue(
                iceberg, "format", Set.of("parquet", "orc", "avro"), src, rule, reports);
        CslLintingPublicationConfigValidationUtils.enumValue(
                iceberg,
                "compression",
                Set.of("gzip", "lz4", "snappy", "zlib", "zstd", "none"),
                src,
                rule,
                reports
        );
        CslLintingPublicationConfigValidationUtils.stringList(
                iceberg, "partitioning", false, false, 0, iceberg, src, rule, reports);
    }
}
