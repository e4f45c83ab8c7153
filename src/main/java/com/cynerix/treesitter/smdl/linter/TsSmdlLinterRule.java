/*
 * TsSmdlLinter only calls the three-argument getReports, which each subclass implements. The
 * inherited two-argument form answers null here, and TsSmdlLinter treats null as no reports.
 */
package com.cynerix.treesitter.smdl.linter;

import com.cynerix.treesitter.csl.CslNode;
import com.cynerix.treesitter.lab.linter.TsLinterReport;
import com.cynerix.treesitter.lab.linter.TsLinterRule;

import java.util.List;

import lombok.NoArgsConstructor;
import lombok.experimental.SuperBuilder;

/**
 * An SMDL lint rule. TsSmdlLinter asks it about every node of a file, handing in the file's lint
 * context.
 */
@SuperBuilder(toBuilder = true)
@NoArgsConstructor
public abstract class TsSmdlLinterRule extends TsLinterRule {

    /**
     * Called once for every node of the file, so each rule decides for itself which nodes it acts
     * on.
     */
    public abstract List<TsLinterReport> getReports(CslNode node, String src, TsSmdlLintContext context);

    /**
     * Without the SMDL lint context a rule has nothing to say.
     */
    @Override
    public List<TsLinterReport> getReports(CslNode node, String src) {
        return null;
    }
}
