/*
 * Validates a BigQuery publication config in three parts: top-level cluster_by and partition_by,
 * an optional iceberg map, and an optional options map. Results of the checks feed two
 * cross-rules. An iceberg map may not be combined with partition_by, and partition_expiration_days
 * or require_partition_filter need partition_by. Problems go into reports through the shared
 * validation helpers.
 */
package com.cynerix.treesitter.lab.linter;

import com.cynerix.treesitter.csl.CslNode;

import java.util.List;
import java.util.Set;

final class CslLintingPublicationConfigBigQuery {

    /**
     * Passed as the content limit for the cluster_by list.
     */
    private static final int MAX_CLUSTER_COLUMNS = 4;

    private CslLintingPublicationConfigBigQuery() {
    }

    static void validate(
            CslNode config,
            String src,
            TsLinterRule rule,
            List<TsLinterReport> reports
    ) {
        CslLintingPublicationConfigValidationUtils.stringListWithContentLimit(
                config,
                "cluster_by",
                false,
                false,
                MAX_CLUSTER_COLUMNS,
                config,
                src,
                rule,
                reports
        );
        // Kept for the iceberg conflict below, which fires on the value returned here.
        var partitionBy = CslLintingPublicationConfigValidationUtils.string(
                config, "partition_by", false, false, config, src, rule, reports);
        // Captured before descending so the connection and storage_uri checks point at the
        // 'iceberg' key.
        var icebergKey = CslLintingPublicationConfigValidationUtils.entryKey(config, "iceberg", src);
        var iceberg = CslLintingPublicationConfigValidationUtils.map(
                config, "iceberg", false, config, src, rule, reports);
        if (iceberg != null) {
            CslLintingPublicationConfigValidationUtils.string(iceberg, "connection", true, false, icebergKey, src, rule, reports);
            CslLintingPublicationConfigValidationUtils.string(iceberg, "storage_uri", true, false, icebergKey, src, rule, reports);
            // Only parquet is accepted as file_format.
            CslLintingPublicationConfigValidationUtils.enumValue(iceberg, "file_format", Set.of("parquet"), src, rule, reports);
            // partition_by together with an iceberg map is reported at the partition_by key.
            if (partitionBy != null) {
                CslLintingPublicationConfigValidationUtils.report(
                        rule, reports,
                        "BigQuery Iceberg publication cannot use 'partition_by'",
                        CslLintingPublicationConfigValidationUtils.entryKey(config, "partition_by", src));
            }
        }

        var options = CslLintingPublicationConfigValidationUtils.map(
                config, "options", false, config, src, rule, reports);
        // Without an options map, the partition-dependent checks at the end are skipped too.
        if (options == null) {
            return;
        }

        // This result and the one below feed the partition_by dependency check at the end.
        var partitionExpiration = CslLintingPublicationConfigValidationUtils.number(
                options, "partition_expiration_days", false, options, src, rule, reports);
        var requirePartitionFilter = CslLintingPublicationConfigValidationUtils.bool(
                options, "require_partition_filter", src, rule, reports);
        CslLintingPublicationConfigValidationUtils.string(
                options, "expiration_timestamp", false, false, options, src, rule, reports);
        CslLintingPublicationConfigValidationUtils.string(
                options, "kms_key_name", false, false, options, src, rule, reports);
        CslLintingPublicationConfigValidationUtils.string(
                options, "friendly_name", false, false, options, src, rule, reports);
        CslLintingPublicationConfigValidationUtils.string(
                options, "description", false, false, options, src, rule, reports);
        CslLintingPublicationConfigValidationUtils.mapStringValues(
                options, "labels", src, rule, reports);
        CslLintingPublicationConfigValidationUtils.string(
                options, "default_rounding_mode", false, false, options, src, rule, reports);
        CslLintingPublicationConfigValidationUtils.bool(
                options, "enable_change_history", src, rule, reports);
        CslLintingPublicationConfigValidationUtils.string(
                options, "max_staleness", false, false, options, src, rule, reports);

        // Unlike the iceberg conflict, this tests whether a partition_by entry is present, not the
        // value string() returned. E.g. options with partition_expiration_days = 30 and no
        // partition_by give a report at that option's key.
        if (!CslLintingPublicationConfigValidationUtils.hasEntry(config, "partition_by", src)) {
            if (partitionExpiration != null) {
                CslLintingPublicationConfigValidationUtils.report(
                        rule, reports,
                        "'partition_expiration_days' requires BigQuery 'partition_by'",
                        CslLintingPublicationConfigValidationUtils.entryKey(
                                options, "partition_expiration_days", src));
            }
            if (requirePartitionFilter != null) {
                CslLintingPublicationConfigValidationUtils.report(
                        rule, reports,
                        "'require_partition_filter' requires BigQuery 'partition_by'",
                        CslLintingPublicationConfigValidationUtils.entryKey(
                                options, "require_partition_filter", src));
            }
        }
    }
}
