/*
 * Applies exactly the Snowflake publication checks, including the iceberg and dynamic sections,
 * with no rules of its own.
 */
package com.cynerix.treesitter.lab.linter;

import com.cynerix.treesitter.csl.CslNode;

import java.util.List;

final class CslLintingPublicationConfigIcebergSnowflake {

    private CslLintingPublicationConfigIcebergSnowflake() {
    }

    static void validate(
            CslNode config,
            String src,
            TsLinterRule rule,
            List<TsLinterReport> reports
    ) {
        CslLintingPublicationConfigSnowflake.validate(config, src, rule, reports);
    }
}
