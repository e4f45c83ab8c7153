/*
 * Keeps the ordered list of hover rules and asks each rule in turn for hover text on a node; the
 * first non-null answer is returned, and null means that no rule applied.
 */
package com.cynerix.treesitter.lab.hover;

import com.cynerix.treesitter.csl.CslNode;
import com.cynerix.treesitter.lab.autocomplete.AcslContext;

import java.util.List;

public final class TsHoverAllRules {
    private TsHoverAllRules() {

    }

    /**
     * Order sets priority: an earlier rule that answers for a node hides every later rule. List.of
     * makes the shared list immutable.
     */
    public final static List<TsHoverRule> ALL_HOVER_RULES = List.of(
            new TsHoverRuleColumn(),
            new TsHoverRuleTable(),
            new TsHoverRuleCslImportedPackage(),
            new TsHoverRuleCslImportedBlock(),
            new TsHoverRuleCslImport(),
            new TsHoverRuleCslLlmParameter(),
            new TsHoverRuleCslLocalBlock()
    );

    public static String findHoverInfo(AcslContext context, CslNode node) {
        for (var rule: TsHoverAllRules.ALL_HOVER_RULES) {
            var info = rule.getHoverInfo(context, node);
            if (info != null) {
                return info;
            }
        }
        return null;
    }
}
