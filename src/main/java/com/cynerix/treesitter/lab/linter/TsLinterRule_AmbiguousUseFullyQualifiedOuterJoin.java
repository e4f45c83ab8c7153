/*
 * Reports a from_item_join that has LEFT, RIGHT or FULL but no OUTER, with a fix that inserts
 * OUTER right after that keyword.
 */
package com.cynerix.treesitter.lab.linter;

import com.cynerix.treesitter.csl.CslNode;

import java.util.List;
import java.util.Locale;

import lombok.NoArgsConstructor;
import lombok.experimental.SuperBuilder;

/**
 * LEFT, RIGHT or FULL JOIN without OUTER: write LEFT OUTER JOIN and so on.
 */
@SuperBuilder(toBuilder = true)
@NoArgsConstructor
public class TsLinterRule_AmbiguousUseFullyQualifiedOuterJoin extends TsLinterRule {

    @Override
    public List<TsLinterReport> getReports(CslNode node, String src) {
        if (!node.isType("from_item_join") || node.getFirstChildByType("kw_outer") != null) {
            return null;
        }
        // The checks run in the order LEFT, RIGHT, FULL, and the first keyword present is the side
        // reported.
        CslNode side = node.getFirstChildByType("kw_left");
        side = side != null ? side : node.getFirstChildByType("kw_right");
        side = side != null ? side : node.getFirstChildByType("kw_full");
        if (side == null) {
            return null;
        }
        String sideText = side.getText(src);
        // The message upper-cases the side as written, with Locale.ROOT keeping that independent
        // of the default locale, so "left" gives "Use LEFT OUTER JOIN instead of LEFT JOIN". The
        // inserted text takes its spelling from keywordLike.
        return List.of(new TsLinterReport(this, "Use " + sideText.toUpperCase(Locale.ROOT) + " OUTER JOIN instead of "
            + sideText.toUpperCase(Locale.ROOT) + " JOIN", side,
            new TsLinterFix("Add OUTER", SqlLintUtils.after(side), " " + SqlLintUtils.keywordLike(side, src, "outer"))));
    }
}
