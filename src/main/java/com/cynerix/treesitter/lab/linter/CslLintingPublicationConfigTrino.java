/*
 * Validates only the optional iceberg map of a Trino publication config: location, a format of
 * parquet, orc or avro, and the partitioning and sorted_by string lists.
 */
package com.cynerix.treesitter.lab.linter;

import com.cynerix.treesitter.csl.CslNode;

import java.util.List;
import java.util.Set;

final class CslLintingPublicationConfigTrino {

    private CslLintingPublicationConfigTrino() {
    }

    static void validate(
            CslNode config,
            String src,
            TsLinterRule rule,
            List<TsLinterReport> reports
    ) {
        // Unlike Athena, no key is captured, and location gets false for its first flag and the
        // iceberg map itself rather than the 'iceberg' key.
        var iceberg = CslLintingPublicationConfigValidationUtils.map(
                config, "iceberg", false, config, src, rule, reports);
        if (iceberg == null) {
            return;
        }

        CslLintingPublicationConfigValidationUtils.string(
                iceberg, "location", false, false, iceberg, src, rule, reports);
        CslLintingPublicationConfigValidationUtils.enumValue(
                iceberg,
                "format",
                Set.of("parquet", "orc", "avro"),
                src,
                rule,
                reports
        );
        CslLintingPublicationConfigValidationUtils.stringList(
                iceberg, "partitioning", false, false, 0, iceberg, src, rule, reports);
        CslLintingPublicationConfigValidationUtils.stringList(
                iceberg, "sorted_by", false, false, 0, iceberg, src, rule, reports);
    }
}
