/*
 * Reports a from_item_join that has a JOIN keyword but no join-kind keyword, and offers to insert
 * INNER, spelled like the JOIN keyword, right before it.
 */
package com.cynerix.treesitter.lab.linter;

import com.cynerix.treesitter.csl.CslNode;

import java.util.List;

import lombok.NoArgsConstructor;
import lombok.experimental.SuperBuilder;

/**
 * A plain JOIN: write INNER JOIN.
 */
@SuperBuilder(toBuilder = true)
@NoArgsConstructor
public class TsLinterRule_AmbiguousUseFullyQualifiedInnerJoin extends TsLinterRule {

    @Override
    public List<TsLinterReport> getReports(CslNode node, String src) {
        CslNode join = node.getFirstChildByType("kw_join");
        if (!node.isType("from_item_join") || join == null
            || SqlLintUtils.hasChild(node, "kw_inner", "kw_left", "kw_right", "kw_full", "kw_cross", "kw_natural")) {
            return null;
        }
        return List.of(new TsLinterReport(this, "Use INNER JOIN instead of JOIN", join,
            new TsLinterFix("Use INNER JOIN", SqlLintUtils.before(join), SqlLintUtils.keywordLike(join, src, "inner") + " ")));
    }
}
