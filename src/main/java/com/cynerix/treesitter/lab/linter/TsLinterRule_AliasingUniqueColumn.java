/*
 * Collects the alias names of a select list's elements and hands them to duplicates, which the
 * table-alias rule also calls, so both rules share one comparison. duplicates walks the names in
 * source order, keeps a set of normalized keys and reports every name whose key was already seen.
 */
package com.cynerix.treesitter.lab.linter;

import com.cynerix.treesitter.csl.CslNode;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import lombok.NoArgsConstructor;
import lombok.experimental.SuperBuilder;

/**
 * Two columns of one select list have the same alias.
 */
@SuperBuilder(toBuilder = true)
@NoArgsConstructor
public class TsLinterRule_AliasingUniqueColumn extends TsLinterRule {

    @Override
    public List<TsLinterReport> getReports(CslNode node, String src) {
        if (!node.isType("select_list")) {
            return null;
        }
        List<CslNode> aliases = new ArrayList<>();
        for (CslNode element : node.getChildrenByType("select_list_element")) {
            CslNode alias = element.getFirstChildByType("as_alias");
            // Elements with no alias, or with an alias node lacking alias_name, take no part in
            // the comparison.
            if (alias != null && alias.getField("alias_name") != null) {
                aliases.add(alias.getField("alias_name"));
            }
        }
        return duplicates(this, aliases, src, "column");
    }

    /**
     * A report for each name that repeats an earlier one (compared without quotes, ignoring case).
     */
    static List<TsLinterReport> duplicates(TsLinterRule rule, List<CslNode> names, String src, String what) {
        Set<String> seen = new HashSet<>();
        List<TsLinterReport> result = new ArrayList<>();
        for (CslNode name : names) {
            String key = SqlLintUtils.identifierKey(name, src);
            // Set.add returns false for a key already present, so the first occurrence is never
            // reported and each later repeat is. For names a, b, A only A is reported, given the
            // case-blind key. Empty keys are skipped entirely.
            if (!key.isEmpty() && !seen.add(key)) {
                result.add(new TsLinterReport(rule, "Duplicate " + what + " alias '" + name.getText(src) + "'", name, null));
            }
        }
        return result;
    }
}
