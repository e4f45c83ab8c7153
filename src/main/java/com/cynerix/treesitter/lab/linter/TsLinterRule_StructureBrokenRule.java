/*
 * Throws an IllegalStateException on every node it is given, so it never produces a report.
 */
package com.cynerix.treesitter.lab.linter;

import com.cynerix.treesitter.csl.CslNode;

import java.util.List;

import lombok.NoArgsConstructor;
import lombok.experimental.SuperBuilder;

/**
 * A rule that always fails. It is left out of the configuration schema; enabling it by hand shows that one failing
 * rule does not stop the others ({@link TsLinter} drops it for the rest of the run).
 */
@SuperBuilder(toBuilder = true)
@NoArgsConstructor
public class TsLinterRule_StructureBrokenRule extends TsLinterRule {

    @Override
    public List<TsLinterReport> getReports(CslNode node, String src) {
        // The throw comes before any node check, so the very first node visited fails.
        throw new IllegalStateException("structure.broken_rule always fails");
    }
}
