/*
 * Validates Postgres partitioning only when partition_type is present and enumValue returns one of
 * hash, range or list; otherwise nothing else is checked. Next come partition_by and a partitions
 * list of maps, each needing name and definition strings.
 */
package com.cynerix.treesitter.lab.linter;

import com.cynerix.treesitter.csl.CslNode;
import com.cynerix.treesitter.lab.autocomplete.TreeNavigator;

import java.util.List;
import java.util.Set;

final class CslLintingPublicationConfigPostgres {

    private CslLintingPublicationConfigPostgres() {
    }

    static void validate(
            CslNode config,
            String src,
            TsLinterRule rule,
            List<TsLinterReport> reports
    ) {
        if (!CslLintingPublicationConfigValidationUtils.hasEntry(config, "partition_type", src)) {
            return;
        }
        var partitionType = CslLintingPublicationConfigValidationUtils.enumValue(
                config,
                "partition_type",
                Set.of("hash", "range", "list"),
                src,
                rule,
                reports
        );
        if (partitionType == null) {
            return;
        }

        // Finds the key under which this config sits in its parent map, so top-level problems
        // point at that key. When config is not a map value, config itself is used.
        var postgresKey = TreeNavigator.navigate(
                config,
                TreeNavigator.Words.UP,
                TreeNavigator.Words.assertType("csl_MapLiteralKeyValue"),
                TreeNavigator.Words.childAtField("key")
        );
        if (postgresKey == null) {
            postgresKey = config;
        }
        CslLintingPublicationConfigValidationUtils.stringList(
                config, "partition_by", true, false, 0, postgresKey, src, rule, reports);

        var partitions = CslLintingPublicationConfigValidationUtils.mapList(
                config, "partitions", true, postgresKey, src, rule, reports);
        if (partitions == null) {
            return;
        }
        // Each partition's name and definition problems are tied to that partition node.
        for (var partition : partitions) {
            CslLintingPublicationConfigValidationUtils.string(
                    partition, "name", true, false, partition, src, rule, reports);
            CslLintingPublicationConfigValidationUtils.string(
                    partition, "definition", true, false, partition, src, rule, reports);
        }
    }
}
