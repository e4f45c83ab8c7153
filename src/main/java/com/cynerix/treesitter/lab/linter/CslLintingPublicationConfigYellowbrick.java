/*
 * Checks a Yellowbrick publication config map: optional non-blank distribute_on and sort_on
 * strings, an optional cluster_on list of at most four strings, the rule that sort_on and
 * cluster_on exclude each other, and an optional partition_by list whose maps are dispatched by
 * their type. All lookups and reports go through the shared validation helpers, which match keys
 * ignoring case and append to the caller's report list.
 */
package com.cynerix.treesitter.lab.linter;

import static com.cynerix.treesitter.lab.linter.CslLintingPublicationConfigValidationUtils.bool;
import static com.cynerix.treesitter.lab.linter.CslLintingPublicationConfigValidationUtils.entryKey;
import static com.cynerix.treesitter.lab.linter.CslLintingPublicationConfigValidationUtils.enumValue;
import static com.cynerix.treesitter.lab.linter.CslLintingPublicationConfigValidationUtils.hasEntry;
import static com.cynerix.treesitter.lab.linter.CslLintingPublicationConfigValidationUtils.mapList;
import static com.cynerix.treesitter.lab.linter.CslLintingPublicationConfigValidationUtils.number;
import static com.cynerix.treesitter.lab.linter.CslLintingPublicationConfigValidationUtils.report;
import static com.cynerix.treesitter.lab.linter.CslLintingPublicationConfigValidationUtils.reportMissingProperty;
import static com.cynerix.treesitter.lab.linter.CslLintingPublicationConfigValidationUtils.string;
import static com.cynerix.treesitter.lab.linter.CslLintingPublicationConfigValidationUtils.stringList;

import com.cynerix.treesitter.csl.CslNode;

import java.util.List;
import java.util.Set;

final class CslLintingPublicationConfigYellowbrick {

    /**
     * The fifth and any later cluster_on entries are each reported.
     */
    private static final int MAX_CLUSTER_COLUMNS = 4;

    private CslLintingPublicationConfigYellowbrick() {
    }

    static void validate(
        final CslNode config,
        final String src,
        final TsLinterRule rule,
        final List<TsLinterReport> reports
    ) {
        // Only the reports matter here; the value is not needed later.
        string(config, "distribute_on", false, true, config, src, rule, reports);
        final String sortOn = string(config, "sort_on", false, true, config, src, rule, reports);
        final List<CslNode> clusterOn = stringList(
            config,
            "cluster_on",
            false,
            true,
            MAX_CLUSTER_COLUMNS,
            config,
            src,
            rule,
            reports
        );
        // The conflict is reported only when both values parsed: a blank sort_on or a cluster_on
        // with any non-string item gives null and suppresses it. The report sits on the cluster_on
        // key.
        if (sortOn != null && clusterOn != null) {
            report(
                rule,
                reports,
                "Yellowbrick 'sort_on' and 'cluster_on' cannot be used together",
                entryKey(config, "cluster_on", src)
            );
        }

        final List<CslNode> partitions = mapList(config, "partition_by", false, config, src, rule, reports);
        // Null means partition_by is absent or not a list literal; non-map items were already
        // reported or dropped by mapList.
        if (partitions == null) {
            return;
        }
        for (final CslNode partition : partitions) {
            validatePartition(partition, src, rule, reports);
        }
    }

    private static void validatePartition(
        final CslNode partition,
        final String src,
        final TsLinterRule rule,
        final List<TsLinterReport> reports
    ) {
        // A missing type stops all further checks for this partition.
        if (!hasEntry(partition, "type", src)) {
            reportMissingProperty(
                rule,
                reports,
                "Yellowbrick partition property 'type' must be present",
                partition
            );
            return;
        }

        // enumValue gives null for an unsupported, non-string or dynamic type, so such partitions
        // get no further checks; a case variant such as "HASH" still dispatches.
        final String type = enumValue(partition, "type", Set.of("range", "hash"), src, rule, reports);
        if ("range".equalsIgnoreCase(type)) {
            validateRangePartition(partition, src, rule, reports);
        } else if ("hash".equalsIgnoreCase(type)) {
            validateHashPartition(partition, src, rule, reports);
        }
    }

    private static void validateRangePartition(
        final CslNode partition,
        final String src,
        final TsLinterRule rule,
        final List<TsLinterReport> reports
    ) {
        // Range partitions need four non-blank strings, each reported on the partition map when
        // missing; the two flags are optional booleans.
        string(partition, "column", true, true, partition, src, rule, reports);
        string(partition, "start", true, true, partition, src, rule, reports);
        string(partition, "end", true, true, partition, src, rule, reports);
        string(partition, "interval", true, true, partition, src, rule, reports);
        bool(partition, "outside_range", src, rule, reports);
        bool(partition, "is_null", src, rule, reports);
    }

    private static void validateHashPartition(
        final CslNode partition,
        final String src,
        final TsLinterRule rule,
        final List<TsLinterReport> reports
    ) {
        string(partition, "column", true, true, partition, src, rule, reports);
        // number_partitions must be a number literal or unary expression; its value is not
        // range-checked.
        number(partition, "number_partitions", true, partition, src, rule, reports);
        bool(partition, "is_null", src, rule, reports);
    }
}
