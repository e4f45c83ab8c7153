/*
 * Acts on every node, not only the root, so each ERROR node and each MISSING token in the tree
 * gets its own report, nested ones included.
 */
package com.cynerix.treesitter.smdl.linter;

import com.cynerix.treesitter.csl.CslNode;
import com.cynerix.treesitter.lab.linter.TsLinterReport;
import com.cynerix.treesitter.lab.linter.TsLinterSeverity;

import java.util.List;

import lombok.experimental.SuperBuilder;

/**
 * Reports each ERROR node and each token the parser had to assume (MISSING).
 */
@SuperBuilder(toBuilder = true)
public final class TsSmdlLinterRule_SyntaxError extends TsSmdlLinterRule {

    public TsSmdlLinterRule_SyntaxError() {
        // Syntax problems carry ERROR severity, set once when the rule is constructed.
        setSeverity(TsLinterSeverity.ERROR);
    }

    @Override
    public List<TsLinterReport> getReports(final CslNode node, final String src, final TsSmdlLintContext context) {
        // ERROR is tested first, so such a node gets the plain message and no missing-token
        // message.
        if (node.isType("ERROR")) {
            return List.of(new TsLinterReport(this, "Syntax error", node, null));
        }
        if (node.isMissing()) {
            return List.of(new TsLinterReport(this, "Syntax error: missing " + node.getType(), node, null));
        }
        return List.of();
    }
}
